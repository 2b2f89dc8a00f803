/*
 * Checks DocumentCaptureCheckImageEncoder.encode on JPEGs written with the JDK's ImageIO into a
 * temporary folder. A small file must stay byte for byte and report its real width, height, size
 * and type. A file above MAX_BYTE_SIZE must be rewritten in place as a JPEG under the limit that
 * still shows its picture. The capture handed in claims a 1 x 1 size, so the reported dimensions
 * have to come from the file itself.
 */
package com.shopify.banking.domains.documentCapture

import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCameraCapture
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.shopify.banking.robolectric.ShadowFileImageDecoder

@RunWith(RobolectricTestRunner::class)
class DocumentCaptureCheckImageEncoderTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * A JPEG of random pixels at the highest quality, so its size grows with its area, with a solid red top-left
   * quarter to find again after re-encoding.
   */
  private fun jpeg(width: Int, height: Int): File {
    // A fixed seed makes every run write the same pixels and so the same file size.
    val random = Random(7)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) {
      // Random noise compresses poorly, which keeps the file large; pixels with x < width/4 and y
      // < height/4 are solid red.
      image.setRGB(x, y, if (x < width / 4 && y < height / 4) 0xFF0000 else random.nextInt())
    }
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    // Quality 1 keeps the file as large as possible for its area.
    val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = 1f }
    return folder.newFile().apply {
      ImageIO.createImageOutputStream(this).use { writer.output = it; writer.write(null, IIOImage(image, null, null), param) }
    }
  }

  /**
   * Claims 1 x 1 px, so the 64 x 48 expected below can only come from reading the file.
   */
  private fun capture(file: File) = DocumentCaptureCameraCapture(file.path, 1, 1, file.length().toInt(), "image/jpeg")

  @Test
  @Config(shadows = [ShadowFileImageDecoder::class])
  fun smallJpegIsKeptByteForByteWithItsRealSize() {
    val file = jpeg(64, 48)
    val before = file.readBytes()
    val result = DocumentCaptureCheckImageEncoder.encode(capture(file))
    assertArrayEquals(before, file.readBytes())
    assertEquals(listOf(64, 48, before.size, "image/jpeg"), listOf(result.width, result.height, result.fileSize, result.fileType))
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun jpegOverTheLimitIsReencodedUnderIt() {
    val file = jpeg(1200, 1000)
    // Precondition: the 1200 x 1000 noise image must exceed the limit, or re-encoding would not be
    // exercised.
    assertTrue(file.length() > DocumentCaptureCheckImageEncoder.MAX_BYTE_SIZE)
    val result = DocumentCaptureCheckImageEncoder.encode(capture(file))
    val bytes = file.readBytes()
    assertTrue(bytes.size <= DocumentCaptureCheckImageEncoder.MAX_BYTE_SIZE)
    assertEquals(bytes.size, result.fileSize)
    // 0xFF 0xD8 is the JPEG start-of-image marker, so the rewritten file is still a JPEG.
    assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    assertTrue(result.width in 1..1200 && result.height in 1..1000)
    // The picture survives: the middle of the red quarter is still red, within JPEG's tolerance.
    val red = ImageIO.read(file).getRGB(result.width / 8, result.height / 8)
    // Red above 200 with green and blue below 60 counts as red; the pixel's hex value is the
    // failure message.
    assertTrue(Integer.toHexString(red), red shr 16 and 0xFF > 200 && red shr 8 and 0xFF < 60 && red and 0xFF < 60)
  }
}
