// Host stand-in: Robolectric installs no WebView package, so this shadow of WebView reports one
// for Capacitor's version check. Everything else stays with Robolectric's ShadowWebView.
package ge.interpay.host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewPackageShadow extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Fixed values here, whereas Android returns the installed provider's info, or null
        // without one.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }
}
