@file:JvmName("E2EAuthActivityKt")

package com.shopify.reactnative.shopify_identity.webview

import android.net.Uri

internal fun isIdentityHost(url: String?): Boolean {
  // Null or empty URLs never count as the identity host.
  if (url.isNullOrEmpty()) return false
  return try {
    // Exact host comparison: a subdomain does not match, and the scheme is not checked.
    Uri.parse(url).host == "accounts.shopify.com"
  } catch (e: Exception) {
    false
  }
}

/**
 * JavaScript injected after the sign-in page loads; fills in the password and submits the form.
 */
internal fun autofillScript(password: String): String {
  // Backslashes are escaped first so the ones added for quotes and newlines are not doubled; e.g.
  // a'b becomes a\'b inside the single-quoted JS string.
  val escaped = password
    .replace("\\", "\\\\")
    .replace("'", "\\'")
    .replace("\n", "\\n")
    .replace("\r", "\\r")

  // If the password field is not yet visible, the script submits a filled email step, then watches
  // DOM changes for up to 30 seconds to fill and submit the password once.
  return """
    (function() {
      var PASSWORD = '$escaped';
      var done = false;
      function fill() {
        if (done) return true;
        var pw = document.getElementById('account_password');
        var submit = document.querySelector('button.login-button, button[type="submit"][name="commit"]');
        if (!pw || !submit) return false;
        var wrapper = pw.closest('.next-input-wrapper');
        var visible = wrapper ? wrapper.offsetParent !== null : pw.offsetParent !== null;
        if (!visible) return false;
        if (pw.value !== PASSWORD) {
          pw.value = PASSWORD;
          pw.dispatchEvent(new Event('input', {bubbles: true}));
          pw.dispatchEvent(new Event('change', {bubbles: true}));
        }
        done = true;
        submit.click();
        return true;
      }
      if (fill()) return;
      var emailSubmit = document.querySelector('button.login-button, button[type="submit"][name="commit"]');
      if (emailSubmit && document.getElementById('account_email') && document.getElementById('account_email').value) {
        emailSubmit.click();
      }
      var observer = new MutationObserver(function() { if (fill()) observer.disconnect(); });
      observer.observe(document.body, {childList: true, subtree: true, attributes: true});
      setTimeout(function() { observer.disconnect(); }, 30000);
    })();
    """.trimIndent()
}
