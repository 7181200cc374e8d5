package ge.interpay.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /** Origin that first-party bridge methods/events are trusted for. */
    private String base;
    private volatile String currentUrl = "";
    private View progress;
    private boolean lockShowing;
    /** Set by resetSession. The sign-in page clears the history once it is the current entry. */
    private boolean clearHistoryOnLoad;

    /**
     * Registered as a field so it exists before the activity starts; registering it later is not
     * allowed.
     */
    private final ActivityResultLauncher<Intent> lockLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            lockShowing = false;
            if (r.getResultCode() == LockActivity.RESULT_RESET) {
                // Lock screen asked for a full reset: drop local session state
                // and the WebView's stored data, then land on the sign-in page.
                resetSession();
            }
            // Runs for every result, cancelled ones included, so the page always re-reads its
            // security state.
            notifySite();
        });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private surface: no screenshots/recents thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        WindowInsetsControllerCompat ic =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(true);
        ic.setAppearanceLightNavigationBars(true);

        // base keeps only scheme and host:port. It is what cookies and bridge trust are checked
        // against.
        Uri server = Uri.parse(bridge.getServerUrl() != null ? bridge.getServerUrl() : "https://interpay.ge");
        base = server.getScheme() + "://" + server.getAuthority();
        WebView web = bridge.getWebView();
        web.addJavascriptInterface(new SiteBridge(), "InterPayApp");
        nativeFeel(web);

        // Thin brand-colored progress bar at the top.
        web.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                showProgress(newProgress);
            }
        });

        // Route tracking without overriding Capacitor's local-asset loading.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Written here and read by the bridge on another thread, hence volatile.
                currentUrl = url;
                // clearHistory keeps the current entry, so it waits until the sign-in page is it.
                if (clearHistoryOnLoad) { clearHistoryOnLoad = false; view.clearHistory(); }
                onRoute(url);
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Backgrounding instead of finishing keeps the WebView and its page alive.
                if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
            }
        });
    }

    /** Strip the browser feel — no text zoom, overscroll, long-press menus,
     *  haptics, or pinch — and add a slim brand-colored loading bar. */
    private void nativeFeel(WebView web) {
        WebSettings s = web.getSettings();
        s.setTextZoom(100);
        s.setOffscreenPreRaster(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setHapticFeedbackEnabled(false);
        // Consume long presses everywhere except in editable text fields,
        // so text editing keeps its selection menu.
        web.setOnLongClickListener(v -> web.getHitTestResult().getType()
            != WebView.HitTestResult.EDIT_TEXT_TYPE);

        progress = new View(this);
        progress.setBackgroundColor(LockActivity.ROYAL);
        progress.setPivotX(0f);
        progress.setScaleX(0f);
        progress.setAlpha(0f);
        // The height is 2.5 dp, so at density 3 it is 7.5, rounded to 8 px.
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Math.round(2.5f * getResources().getDisplayMetrics().density),
                Gravity.TOP);
        ((FrameLayout) findViewById(android.R.id.content)).addView(progress, lp);
    }

    private void showProgress(int p) {
        if (progress == null) return;
        // Stops a pending fade-out from hiding the bar for a load that has just started.
        progress.animate().cancel();
        if (p >= 100) {
            progress.animate().scaleX(1f).setDuration(120)
                .withEndAction(() -> progress.animate().alpha(0f).setDuration(200)).start();
        } else {
            // Alpha 0 means the last load finished, so grow again from the left edge.
            if (progress.getAlpha() == 0f) progress.setScaleX(0f);
            progress.setAlpha(1f);
            // Keep at least 8% width so very early progress is still visible.
            progress.animate().scaleX(Math.max(0.08f, p / 100f)).setDuration(180).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        maybeLock();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persist cookies before the process may be killed.
        CookieManager.getInstance().flush();
        // The lock screen itself and rotation also stop this activity. Starting the re-lock timer
        // then would re-lock without the user having left.
        if (!lockShowing && !isChangingConfigurations()) {
            AppLock.markBackground();
        }
    }

    private void maybeLock() {
        if (!lockShowing && AppLock.needsUnlock(this, base)) {
            openLock(LockActivity.UNLOCK);
        }
    }

    private void openLock(String mode) {
        // Prevents a second lock screen when several triggers fire together.
        if (lockShowing) return;
        lockShowing = true;
        lockLauncher.launch(LockActivity.intent(this, mode));
        overridePendingTransition(0, 0);
    }

    /** On account pages while signed in, offer the security setup once. */
    private void onRoute(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        // Matches "/account", "/ka/account/x" and "/en/account". It does not match "/accounts" or
        // "/de/account".
        if (path == null || !path.matches("^(/(ka|en))?/account(/.*)?$")) return;
        runOnUiThread(() -> {
            if (lockShowing || AppLock.hasPasscode(this) || AppLock.setupOffered(this)) return;
            if (!AppLock.signedIn(base)) return;
            // Marked before opening, so dismissing the setup screen still counts as the one offer.
            AppLock.markSetupOffered(this);
            openLock(LockActivity.SETUP);
        });
    }

    private void resetSession() {
        // Clear local lock state, then all cookies and web storage, and land
        // the user on the sign-in page.
        AppLock.clear(this, false);
        // Storage is wiped and sign-in loaded only after cookie removal completes, so the new page
        // never sends the old session cookie.
        CookieManager.getInstance().removeAllCookies(ok -> {
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            clearHistoryOnLoad = true;
            bridge.getWebView().loadUrl(base + "/ka/login");
        });
    }

    private void notifySite() {
        bridge.getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('ip-app-security'))", null);
    }

    private String infoJson() {
        try {
            return new JSONObject()
                .put("app", true)
                .put("version", BuildConfig.VERSION_NAME)
                .put("passcode", AppLock.hasPasscode(this))
                .put("biometricAvailable", AppLock.biometricAvailable(this))
                .put("biometric", AppLock.biometricEnabled(this))
                .toString();
        } catch (Exception e) { return "{\"app\":true}"; }
    }

    private void enableBiometric() {
        BiometricPrompt bp = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            new BiometricPrompt.AuthenticationCallback() {
                // Only a successful strong-biometric prompt sets the flag. Cancel or error leaves
                // it unchanged.
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    AppLock.setBiometric(MainActivity.this, true);
                    notifySite();
                }
            });
        bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
            .setTitle("თითის ანაბეჭდის ჩართვა")
            .setSubtitle("შეეხეთ სენსორს")
            .setNegativeButtonText("გაუქმება")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build());
    }

    /** Local-security methods the site may call. Trusted for the configured origin only. */
    private class SiteBridge {
        /**
         * The current page's scheme and host:port must equal base's, ignoring case. An empty or
         * unparsable URL gives false.
         */
        private boolean trusted() {
            try {
                Uri u = Uri.parse(currentUrl);
                return u.getHost() != null
                    && (u.getScheme() + "://" + u.getAuthority()).equalsIgnoreCase(base);
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public String info() {
            return trusted() ? infoJson() : "{}";
        }
        /**
         * JavaScript interface calls arrive off the UI thread, so lock screens are opened through
         * runOnUiThread.
         */
        @JavascriptInterface public void passcode() {
            if (!trusted()) return;
            runOnUiThread(() -> openLock(AppLock.hasPasscode(MainActivity.this)
                ? LockActivity.CHANGE : LockActivity.SETUP));
        }
        @JavascriptInterface public void removePasscode() {
            if (!trusted()) return;
            runOnUiThread(() -> {
                // Removal goes through the lock screen and only when a passcode exists.
                if (AppLock.hasPasscode(MainActivity.this)) openLock(LockActivity.REMOVE);
            });
        }
        @JavascriptInterface public void biometric(boolean on) {
            if (!trusted()) return;
            runOnUiThread(() -> {
                // Turning biometrics off needs no check. Turning it on needs a passcode, available
                // hardware and a passing prompt.
                if (!on) { AppLock.setBiometric(MainActivity.this, false); notifySite(); }
                else if (AppLock.hasPasscode(MainActivity.this)
                    && AppLock.biometricAvailable(MainActivity.this)) enableBiometric();
            });
        }
        @JavascriptInterface public void signedOut() {
            if (!trusted()) return;
            // Logout clears the per-user passcode from this device.
            AppLock.clear(MainActivity.this, false);
        }
    }
}
