/*
 * Drives MainActivity and LockActivity in Robolectric to check the app's lock, passcode, biometric
 * and site-bridge behaviour. Tests act as the page would: navigate fires the WebViewClient history
 * callback, and site calls the InterPayApp interface by reflection. Each LockActivity that
 * MainActivity starts is caught with lock, driven by clicks on its pad, and its result is handed
 * back with close. Shared state is AppLock's static fields (reset by freshProcess), its stored
 * settings, the CookieManager session and the biometric shadow. A test must call start before
 * navigate, site or lock, and must call lock before close.
 */
package ge.interpay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

/** The jobs of ../shared/JOBS.md, run through MainActivity, its site bridge and LockActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The only origin the bridge answers: the last test shows that another host, or http on this
     * host, gets "{}" from info, while a different letter case in the host is accepted.
     */
    private static final String SITE = "https://interpay.ge";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Kept from lock so that close can deliver the result for the same intent that MainActivity
     * started.
     */
    private Intent lockIntent;

    @Before
    public void noSensor() {
        // Tests that need biometrics call sensor(true) themselves, after this default has been
        // set.
        sensor(false);
        freshProcess();
    }

    private static void freshProcess() {
        // Sets the static fields unlocked and backgroundAt to false and 0, as a new process would
        // have them, so a test does not inherit the unlock state left by an earlier test or step.
        ReflectionHelpers.setStaticField(AppLock.class, "unlocked", false);
        ReflectionHelpers.setStaticField(AppLock.class, "backgroundAt", 0L);
    }

    /** A signed-in user with a passcode starts the app anew. */
    private LockActivity gate() {
        // The order matters: the code is stored first, static state is then reset, and the session
        // cookie is set before start. That way MainActivity launches with both a code and a
        // session, and asks for UNLOCK; without the cookie no gate appears, as the settings test
        // shows.
        AppLock.setPasscode(ctx, "2580");
        freshProcess();
        signIn();
        start();
        return lock(LockActivity.UNLOCK);
    }

    private void start() {
        // setup() runs create, start, resume and visible, so the launch-time gate check has
        // already run when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private static void signIn() {
        // Only the presence of this session cookie is used. The far expiry keeps it from lapsing
        // during a test, and the forgot-code test expects it to be gone afterwards.
        CookieManager.getInstance().setCookie(SITE,
            "next-auth.session-token=t; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    private static void sensor(boolean available) {
        ShadowBiometricManager s = Shadow.extract(
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        s.setCanAuthenticate(available);
    }

    private WebView web() { return main.getBridge().getWebView(); }

    private void navigate(String url) {
        // MainActivity learns the current URL from this callback, which decides both the
        // account-page setup offer and whether the bridge answers. idle(0) runs whatever the
        // callback posted, such as starting LockActivity.
        shadowOf(web()).getWebViewClient().doUpdateVisitedHistory(web(), url, false);
        idle(0);
    }

    /** Calls the InterPayApp interface as the page would. */
    private Object site(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("InterPayApp");
        // Takes the first declared method with a matching name and ignores parameter types. If a
        // name were overloaded, the args would have to fit whichever method comes first.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Needed because the interface object's class or method may not be public to this
                // test.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Moves the main looper's clock ahead by ms and runs every task due in that span. The absence
     * tests rely on this to stand in for time spent in the background.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the LockActivity that MainActivity started, in the mode it asked for. */
    private LockActivity lock(String mode) {
        // This call consumes the queued intent, so a second call returns null. The tests use that
        // null to assert that no further lock screen was started.
        lockIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull("no lock screen", lockIntent);
        assertEquals(mode, lockIntent.getStringExtra(LockActivity.MODE));
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();
        idle(0);
        return lock;
    }

    /** Hands the lock screen's result back to MainActivity. */
    private int close(LockActivity lock) {
        // LockActivity must finish itself before its result is read. Its result code is then
        // passed to MainActivity as the result for lockIntent.
        assertTrue(lock.isFinishing());
        int code = shadowOf(lock).getResultCode();
        shadowOf(main).receiveResult(lockIntent, code, null);
        idle(0);
        return code;
    }

    /** The view whose text or description is the label, or with part, whose text holds it. */
    private static View find(View v, String label, boolean part) {
        // Buttons are TextViews, so they match on their text; other views, such as icon keys,
        // match on their content description. The search is depth-first and returns the first
        // match in child order.
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (t != null && (part ? t.toString().contains(label) : t.toString().equals(label))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label, part);
            if (f != null) return f;
        }
        return null;
    }

    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, true) != null;
    }

    private static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label, false);
        assertNotNull(label, v);
        v.performClick();
    }

    /** Types four digits on the pad and waits for the check and its error animation. */
    private static void enter(Activity a, String code) throws InterruptedException {
        // Each digit key must carry exactly that digit as its text or description, or click fails
        // its assertion.
        for (char c : code.toCharArray()) click(a, String.valueOf(c));
        idle(100);
        // The code check runs on a thread named ip-lock-hash, which idle(100) lets start. Joining
        // it waits for the result, and idle(500) then runs the posted outcome and its animation. A
        // thread that has already ended is not listed and needs no join.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ip-lock-hash")) t.join();
        }
        idle(500);
    }

    @Test
    public void launchLoadsTheSiteInASecureStrippedWebView() {
        start();
        assertEquals(SITE, shadowOf(web()).getLastLoadedUrl());
        assertNotNull(shadowOf(web()).getJavascriptInterface("InterPayApp"));
        // FLAG_SECURE must be set among the window flags.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(100, web().getSettings().getTextZoom());
        assertFalse(web().getSettings().supportZoom());
        ViewGroup content = main.findViewById(android.R.id.content);
        // The progress bar is the last child of the content view, and it stays invisible (alpha 0)
        // until the page reports progress.
        View bar = content.getChildAt(content.getChildCount() - 1);
        assertEquals(0f, bar.getAlpha(), 0f);
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals("the progress bar follows the page", 1f, bar.getAlpha(), 0f);
    }

    @Test
    public void setupIsOfferedOnceOnAccountPagesAndStoresAStrongRepeatedCode() throws Exception {
        start();
        navigate(SITE + "/ka/account");
        assertNull("signed out", shadowOf(main).getNextStartedActivity());
        signIn();
        // /accounts is not treated as an account page, while a locale-prefixed /ka/account/cards
        // is.
        navigate(SITE + "/accounts");
        assertNull(shadowOf(main).getNextStartedActivity());
        navigate(SITE + "/ka/account/cards");
        LockActivity lock = lock(LockActivity.SETUP);
        click(lock, "მოგვიანებით");
        assertEquals(Activity.RESULT_CANCELED, close(lock));
        navigate(SITE + "/en/account");
        // After one cancelled offer, a later account page in another locale starts nothing.
        assertNull("offered once", shadowOf(main).getNextStartedActivity());

        site("passcode");
        lock = lock(LockActivity.SETUP);
        // A repeated digit, an ascending run and a descending run are each rejected with the same
        // message.
        for (String weak : new String[] {"1111", "3456", "9876"}) {
            enter(lock, weak);
            assertTrue(weak, shows(lock, "ძალიან მარტივი კოდია"));
        }
        enter(lock, "2580");
        assertTrue(shows(lock, "გაიმეორეთ კოდი"));
        enter(lock, "2581");
        assertTrue(shows(lock, "კოდები არ ემთხვევა"));
        // A mismatched repeat stores nothing; the next two entries start the new code and its
        // repeat afresh.
        assertFalse(AppLock.hasPasscode(ctx));
        enter(lock, "2580");
        enter(lock, "2580");
        assertEquals(Activity.RESULT_OK, close(lock));
        assertTrue(AppLock.verify(ctx, "2580"));
        // After a successful setup, MainActivity evaluates a script that mentions ip-app-security,
        // which tells the page.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("ip-app-security"));
    }

    @Test
    public void biometricIsOfferedAfterSetupAndSwitchedFromTheSite() throws Exception {
        sensor(true);
        start();
        navigate(SITE + "/ka");
        site("biometric", true);
        // Turning biometrics on needs an existing passcode, so no prompt opens here.
        assertNull("no prompt without a passcode", ShadowBiometricPrompt.getCurrentPrompt());

        site("passcode");
        LockActivity lock = lock(LockActivity.SETUP);
        enter(lock, "2580");
        enter(lock, "2580");
        click(lock, "ახლა არა");
        close(lock);
        assertTrue(AppLock.hasPasscode(ctx));
        assertFalse(AppLock.biometricEnabled(ctx));

        site("passcode");
        // With a code already stored, the same bridge call opens CHANGE, which asks for the
        // current code, then the new code, then its repeat.
        lock = lock(LockActivity.CHANGE);
        enter(lock, "2580");
        enter(lock, "1397");
        enter(lock, "1397");
        assertEquals("no offer after a change", Activity.RESULT_OK, close(lock));

        // Clears the stored code, so the next passcode call opens SETUP again.
        AppLock.clear(ctx, true);
        site("passcode");
        lock = lock(LockActivity.SETUP);
        enter(lock, "2580");
        enter(lock, "2580");
        click(lock, "ჩართვა");
        idle(0);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertEquals(Activity.RESULT_OK, close(lock));
        assertTrue(AppLock.biometricEnabled(ctx));

        // Turning biometrics off takes effect at once. Turning it on, below, needs a successful
        // prompt first.
        site("biometric", false);
        assertFalse(AppLock.biometricEnabled(ctx));
        site("biometric", true);
        idle(0);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertTrue(AppLock.biometricEnabled(ctx));
        assertTrue(new JSONObject((String) site("info")).getBoolean("biometric"));
    }

    @Test
    public void unlockGateGuardsAFreshStartAndALongAbsence() throws Exception {
        LockActivity lock = gate();
        assertFalse("no biometric key while it is off", shows(lock, "თითის ანაბეჭდი"));
        // Back cannot dismiss the gate: the task goes to the background and the lock stays open.
        lock.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(lock).isTaskMovedToBack());
        assertFalse(lock.isFinishing());
        enter(lock, "1234");
        // One wrong code leaves four tries, so five are allowed in all.
        assertTrue(shows(lock, "დარჩა 4 მცდელობა"));
        enter(lock, "2580");
        assertEquals(Activity.RESULT_OK, close(lock));

        controller.pause().stop();
        idle(59_000);
        controller.restart().start().resume();
        // 59 s in the background is under the 60 s limit, so no lock appears.
        assertNull("back within 60 s", shadowOf(main).getNextStartedActivity());
        idle(2_000);
        // A pause without a stop starts no new absence; the earlier one, now over 60 s in total,
        // has already been counted.
        controller.pause().resume();
        assertNull("that absence counts once", shadowOf(main).getNextStartedActivity());
        controller.pause().stop();
        idle(61_000);
        controller.restart().start().resume();
        lock = lock(LockActivity.UNLOCK);
        // Four wrong codes leave one try because the correct code at 260 reset the count. The
        // fifth wrong code wipes the passcode and ends with RESULT_RESET.
        for (int i = 0; i < 4; i++) enter(lock, "0852");
        assertTrue("a success reset the count", shows(lock, "დარჩა 1 მცდელობა") && !lock.isFinishing());
        enter(lock, "0852");
        assertEquals(LockActivity.RESULT_RESET, close(lock));
        assertFalse(AppLock.hasPasscode(ctx));
    }

    @Test
    public void unlockGateOpensTheBiometricPromptByItself() {
        sensor(true);
        AppLock.setBiometric(ctx, true);
        LockActivity lock = gate();
        assertTrue(shows(lock, "თითის ანაბეჭდი"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertEquals(Activity.RESULT_OK, close(lock));
    }

    @Test
    public void forgotCodeWipesItAndResetsTheSession() {
        LockActivity lock = gate();
        click(lock, "დაგავიწყდათ კოდი?");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(AppLock.hasPasscode(ctx));
        assertEquals(LockActivity.RESULT_RESET, close(lock));
        // getCookie returns null here, meaning no cookie is left for the site.
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(SITE + "/ka/login", shadowOf(web()).getLastLoadedUrl());
        navigate(SITE + "/ka/login");
        // The web history is cleared once the login page is reached after the reset.
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }

    @Test
    public void changeAndRemoveCheckTheCurrentCodeFirst() throws Exception {
        AppLock.setPasscode(ctx, "2580");
        freshProcess();
        start();
        // A stored code without a session cookie starts no gate.
        assertNull("no gate while signed out", shadowOf(main).getNextStartedActivity());
        navigate(SITE + "/ka/settings");
        site("passcode");
        LockActivity lock = lock(LockActivity.CHANGE);
        enter(lock, "1397");
        assertTrue(shows(lock, "არასწორი კოდი"));
        enter(lock, "2580");
        assertTrue(shows(lock, "ახალი კოდი"));
        enter(lock, "1397");
        enter(lock, "1397");
        assertEquals(Activity.RESULT_OK, close(lock));
        assertFalse(AppLock.verify(ctx, "2580"));
        assertTrue(AppLock.verify(ctx, "1397"));

        site("removePasscode");
        lock = lock(LockActivity.REMOVE);
        enter(lock, "1397");
        assertEquals(Activity.RESULT_OK, close(lock));
        assertFalse(AppLock.hasPasscode(ctx));
        // After removal the setup offer counts as already made, so account pages will not offer
        // setup again.
        assertTrue(AppLock.setupOffered(ctx));
        site("removePasscode");
        assertNull("nothing to remove", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void siteBridgeServesOnlyTheSitesOwnPagesAndSignOutDropsTheCode() throws Exception {
        AppLock.setPasscode(ctx, "2580");
        AppLock.setBiometric(ctx, true);
        sensor(true);
        start();
        navigate("https://evil.example/ka/account");
        // On a foreign host, info returns "{}" and the other calls do nothing: no lock starts and
        // biometrics stay on.
        assertEquals("{}", site("info"));
        site("passcode");
        site("removePasscode");
        site("biometric", false);
        site("signedOut");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AppLock.biometricEnabled(ctx));
        navigate("http://interpay.ge/ka");
        assertEquals("same host, other scheme", "{}", site("info"));

        navigate("https://INTERPAY.ge/en");
        JSONObject info = new JSONObject((String) site("info"));
        assertEquals("1.3.0", info.getString("version"));
        assertTrue(info.getBoolean("app") && info.getBoolean("passcode") && info.getBoolean("biometricAvailable"));
        site("signedOut");
        assertFalse(AppLock.hasPasscode(ctx));
    }

    @Test
    public void backGoesBackInTheWebHistoryElseToTheBackground() {
        start();
        shadowOf(web()).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        // When the WebView can go back, Back calls goBack once and keeps the app in front;
        // otherwise the task moves to the background.
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        shadowOf(web()).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
