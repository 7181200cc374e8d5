/*
 * Stores a per-user passcode as a salted PBKDF2-HMAC-SHA256 hash in private preferences, along
 * with a wrong-entry count and biometric and setup-offered flags. setPasscode and verify write the
 * salt, hash and count. needsUnlock decides whether to lock from three things: a stored hash, a
 * WebView session cookie, and the static unlocked/backgroundAt pair. markBackground starts the
 * re-lock timer, and markUnlocked or setPasscode reset it.
 */
package ge.interpay.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.biometric.BiometricManager;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Per-user local security: a PBKDF2-hashed passcode and optional biometric.
 *  Everything is on-device only — the passcode is never sent anywhere. */
public final class AppLock {
    private static final String PREFS = "ip_lock";
    private static final int ITERATIONS = 120_000;
    public static final int LENGTH = 4;

    // Re-lock after this long in the background.
    private static final long RELOCK_MS = 60_000;

    private AppLock() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasPasscode(Context c) {
        return prefs(c).contains("hash");
    }

    public static void setPasscode(Context c, String pin) {
        // A fresh random salt on each call gives the same pin a different stored hash, and the
        // wrong-entry count restarts at zero.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs(c).edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
            .putInt("fails", 0)
            .apply();
        unlocked = true; // creating the code counts as entering it
    }

    public static boolean verify(Context c, String pin) {
        SharedPreferences sp = prefs(c);
        String s = sp.getString("salt", null), h = sp.getString("hash", null);
        if (s == null || h == null) return false;
        // isEqual compares without exiting early on the first differing byte; a match resets the
        // count to 0 and each miss adds 1.
        boolean ok = MessageDigest.isEqual(
            hash(pin, Base64.decode(s, Base64.NO_WRAP)),
            Base64.decode(h, Base64.NO_WRAP));
        sp.edit().putInt("fails", ok ? 0 : sp.getInt("fails", 0) + 1).apply();
        return ok;
    }

    public static int attemptsLeft(Context c) {
        // Three failures give 5 - 3 = 2; seven give -2, which max turns into 0.
        return Math.max(0, MAX_FAILS - prefs(c).getInt("fails", 0));
    }

    private static byte[] hash(String pin, byte[] salt) {
        try {
            // The 256-bit output comes from 120,000 iterations; any provider failure is rethrown
            // unchecked.
            PBEKeySpec spec =
                new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final int MAX_FAILS = 5;

    public static void clear(Context c, boolean keepOffer) {
        // Full reset: passcode, wrong-entry count and biometric flag are all
        // dropped; only the setup-offered flag is written back.
        prefs(c).edit().clear().putBoolean("offered", keepOffer).apply();
    }

    public static boolean biometricAvailable(Context c) {
        return BiometricManager.from(c).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean biometricEnabled(Context c) {
        // The stored flag alone is not enough; hardware must still report an enrolled strong
        // biometric.
        return hasPasscode(c) && prefs(c).getBoolean("bio", false) && biometricAvailable(c);
    }

    public static void setBiometric(Context c, boolean on) {
        prefs(c).edit().putBoolean("bio", on).apply();
    }

    public static boolean setupOffered(Context c) { return prefs(c).getBoolean("offered", false); }
    public static void markSetupOffered(Context c) { prefs(c).edit().putBoolean("offered", true).apply(); }

    /** True when the WebView holds a NextAuth session cookie. */
    public static boolean signedIn(String base) {
        String cookies = CookieManager.getInstance().getCookie(base);
        return cookies != null && cookies.contains("next-auth.session-token");
    }

    /**
     * These are static rather than stored, so a new process starts locked.
     */
    private static boolean unlocked = false;
    private static long backgroundAt = 0L;

    /** Call when the app leaves the foreground; starts the re-lock timer. */
    public static void markBackground() {
        // While locked the timer is left alone, and needsUnlock keeps returning true through the
        // unlocked check.
        if (unlocked) backgroundAt = SystemClock.elapsedRealtime();
    }

    /** True when the app must show the lock screen. */
    public static boolean needsUnlock(Context c, String base) {
        // With no passcode or no session cookie, the lock screen is never required.
        if (!hasPasscode(c) || !signedIn(base)) return false;
        if (!unlocked) return true;
        // Backgrounded at 10,000 ms and resumed at 75,000 ms gives 65,000 > 60,000, so it
        // re-locks; resuming at 50,000 ms instead clears the timer below.
        if (backgroundAt > 0 && SystemClock.elapsedRealtime() - backgroundAt > RELOCK_MS) {
            unlocked = false;
            return true;
        }
        backgroundAt = 0;
        return false;
    }

    public static void markUnlocked() {
        unlocked = true;
        backgroundAt = 0;
    }
}
