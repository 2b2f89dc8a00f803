package com.shopify.banking.screens;

public final class R {
  private R() {}

  public static final class string {
    public static int document_capture_close;
    public static int document_capture_error_camera_not_ready;
    public static int document_capture_error_camera_permission_denied;
    public static int document_capture_error_camera_permission_unknown;
    public static int document_capture_error_camera_unavailable;
    public static int document_capture_error_capture_encoding_failed;
    public static int document_capture_error_no_camera;
    public static int document_capture_error_torch_unavailable;
    public static int document_capture_flash;
    public static int document_capture_flip_instruction;
    public static int document_capture_help_text;
    public static int document_capture_help_text_check_back;
    public static int document_capture_image_preview_check_back;
    public static int document_capture_image_preview_check_front;
    public static int document_capture_retake;
    public static int document_capture_shutter;
    public static int document_capture_title_check_back;
    public static int document_capture_title_check_front;
    public static int document_capture_title_id_document;
    public static int document_capture_use_photo;
    public static int earningsrate_close;
    public static int earningsrate_disclaimer;
    public static int earningsrate_see_terms;
    public static int earningsrate_terms_title;
    public static int earningsrate_title;

    static {
      document_capture_close = 0x7f130070;
      document_capture_error_camera_not_ready = 0x7f130071;
      document_capture_error_camera_permission_denied = 0x7f130072;
      document_capture_error_camera_permission_unknown = 0x7f130073;
      document_capture_error_camera_unavailable = 0x7f130074;
      document_capture_error_capture_encoding_failed = 0x7f130075;
      document_capture_error_no_camera = 0x7f130076;
      document_capture_error_torch_unavailable = 0x7f130077;
      document_capture_flash = 0x7f130078;
      document_capture_flip_instruction = 0x7f130079;
      document_capture_help_text = 0x7f13007a;
      document_capture_help_text_check_back = 0x7f13007b;
      document_capture_image_preview_check_back = 0x7f13007c;
      document_capture_image_preview_check_front = 0x7f13007d;
      document_capture_retake = 0x7f13007e;
      document_capture_shutter = 0x7f13007f;
      document_capture_title_check_back = 0x7f130080;
      document_capture_title_check_front = 0x7f130081;
      document_capture_title_id_document = 0x7f130082;
      document_capture_use_photo = 0x7f130083;
      earningsrate_close = 0x7f130085;
      earningsrate_disclaimer = 0x7f130086;
      earningsrate_see_terms = 0x7f130087;
      earningsrate_terms_title = 0x7f130088;
      earningsrate_title = 0x7f130089;
    }

    private string() {}
  }
}
