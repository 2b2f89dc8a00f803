// Stand-in for the system WebView's cookie store (CookieManager): Robolectric's cookie store, which also answers
// no cookies for URLs that are not on the network (data:, blob:) instead of failing on them, and keeps the
// third-party cookie setting of each WebView.
package org.robolectric.webviewengine;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;

@Implements(CookieManager.class)
public class ShadowWebViewCookieManager extends ShadowCookieManager {
  private static WebViewCookieManager cookieManager;

  @Implementation
  protected static CookieManager getInstance() {
    if (cookieManager == null) {
      cookieManager = new WebViewCookieManager();
    }
    return cookieManager;
  }

  @Resetter
  public static void reset() {
    cookieManager = null;
  }

  private static class WebViewCookieManager extends RoboCookieManager {
    private final Map<WebView, Boolean> thirdPartyCookies = new WeakHashMap<>();

    @Override
    public String getCookie(String url) {
      return url.startsWith("http:") || url.startsWith("https:") ? super.getCookie(url) : null;
    }

    @Override
    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
      thirdPartyCookies.put(webView, accept);
    }

    @Override
    public boolean acceptThirdPartyCookies(WebView webView) {
      return Boolean.TRUE.equals(thirdPartyCookies.get(webView));
    }
  }
}
