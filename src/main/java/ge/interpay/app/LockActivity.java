/*
 * Full-screen passcode pad that, depending on the mode extra, unlocks the app, creates a new code,
 * changes the current one or removes it. The layout is built in code, and each key press appends
 * to an in-memory entry. When AppLock.LENGTH digits are in, complete() checks the entry according
 * to the current step. CREATE rejects simple codes and moves on to REPEAT, while REPEAT and VERIFY
 * compare or hash on a worker thread and pass the result to checked() on the UI thread. The busy
 * flag blocks input from the moment the entry fills until the next step or the failure animation
 * clears it. Successful flows end in done(), which marks the app unlocked and returns RESULT_OK;
 * running out of attempts or confirming a reset returns RESULT_RESET.
 */
package ge.interpay.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Passcode pad screen. Depending on {@link #MODE} it unlocks the app, sets up a new
 * 4-digit code, changes the existing one or removes it. Hashing, attempt counting and
 * storage live in {@link AppLock}.
 */
public class LockActivity extends AppCompatActivity {

    /**
     * Key of the string extra that picks the mode; a missing extra is treated as UNLOCK.
     */
    public static final String MODE = "mode";
    /**
     * Mode values. SETUP starts at the CREATE step; the other modes start by verifying the stored
     * code, and CHANGE then continues to CREATE.
     */
    public static final String SETUP = "setup";
    public static final String CHANGE = "change";
    public static final String REMOVE = "remove";
    public static final String UNLOCK = "unlock";
    /** Returned when the code was wiped (too many wrong attempts or "forgot code"). */
    public static final int RESULT_RESET = 7;

    /**
     * Explicit launch intent for a given mode; the caller reads the outcome from the activity
     * result, which is RESULT_OK, RESULT_CANCELED or RESULT_RESET.
     */
    public static Intent intent(Context ctx, String mode) {
        return new Intent(ctx, LockActivity.class).putExtra(MODE, mode);
    }

    /**
     * Fully opaque ARGB palette shared by the keypad screen and the biometric offer screen.
     */
    static final int INK = 0xFF0B1530;
    static final int TEXT = 0xFF1F242E;
    static final int MUTED = 0xFF4A5262;
    static final int ROYAL = 0xFF1E4FD8;
    static final int DANGER = 0xFFD92D20;
    static final int BORDER = 0xFFC9D0DD;
    static final int ACCENT = 0xFFEEF2FD;
    static final int SURFACE = 0xFFF3F5F9;
    static final int PRESSED = 0xFFE3E8F1;

    /**
     * CREATE takes a new code, REPEAT confirms it against the first entry, and VERIFY checks it
     * against the stored code.
     */
    private enum Step { CREATE, REPEAT, VERIFY }

    private String mode;
    private Step step;
    /**
     * First entry of a new code, held between CREATE and REPEAT and set to null when the repeat
     * doesn't match.
     */
    private String firstEntry;
    /**
     * Digits typed in the current step; press() keeps it at or below AppLock.LENGTH characters.
     */
    private final StringBuilder entry = new StringBuilder();
    /**
     * One dot per digit, recreated by fillPad and recoloured by paintDots.
     */
    private final View[] dots = new View[AppLock.LENGTH];
    private TextView title, subtitle;
    private View dotsRow;
    private LinearLayout content;
    /**
     * True from the moment the entry is full until next() or the delayed reset in fail(); press
     * and backspace ignore input while it is set.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the pad out of recents thumbnails and screenshots.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // Dark status and navigation bar icons, so they stay visible on the white bars set above.
        WindowInsetsControllerCompat ic =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(true);
        ic.setAppearanceLightNavigationBars(true);

        mode = getIntent().getStringExtra(MODE);
        if (mode == null) mode = UNLOCK;
        // An unrecognised mode value also starts at VERIFY.
        step = SETUP.equals(mode) ? Step.CREATE : Step.VERIFY;

        // The unlock gate can't be backed out of: back sends the task to the background.
        // Other modes cancel back to the caller, unless setup has already stored the code.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (UNLOCK.equals(mode)) {
                    moveTaskToBack(true);
                } else {
                    // A setup that has already stored its code counts as a success, so leaving the
                    // biometric offer with back still reports RESULT_OK.
                    setResult(SETUP.equals(mode) && AppLock.hasPasscode(LockActivity.this)
                            ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }
            }
        });

        buildPad();
        render();

        // Auto-present the biometric prompt on a fresh unlock, deferred until the view is laid out.
        if (UNLOCK.equals(mode) && AppLock.biometricEnabled(this) && savedInstanceState == null) {
            // Not run when the activity is recreated from saved state, so a rotation doesn't bring
            // the prompt up again by itself.
            content.post(this::promptBiometric);
        }
    }

    /**
     * Converts density-independent pixels to rounded whole pixels for this display; for example,
     * 14 dp at density 2.0 gives 28 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Rounded background shape. A strokeColor of 0 means no border; any other value adds a 1.5 dp
     * stroke.
     */
    private GradientDrawable box(int fill, float radiusDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) d.setStroke(dp(1.5f), strokeColor);
        return d;
    }

    private TextView text(float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(true);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Icon centered in a 56 dp square on the accent background, centered horizontally in the
     * column.
     */
    private ImageView tile(int iconRes) {
        ImageView tile = new ImageView(this);
        tile.setImageResource(iconRes);
        tile.setScaleType(ImageView.ScaleType.CENTER);
        tile.setBackground(box(ACCENT, 12, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(56));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        tile.setLayoutParams(lp);
        return tile;
    }

    /**
     * Creates the root frame once and sets it as the content view; fillPad fills the inner column,
     * and showBiometricOffer later replaces it.
     */
    private void buildPad() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(48), dp(24), dp(20));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        fillPad();
    }

    /**
     * Rebuilds the column from top to bottom. It also reassigns title, subtitle, dots and dotsRow,
     * which render, paintDots and fail rely on, so it must run before any of them.
     */
    private void fillPad() {
        content.removeAllViews();
        // Unlock shows the app mark; the other modes show a lock tile.
        if (UNLOCK.equals(mode)) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.ic_ip_mark);
            LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(dp(62), dp(56));
            lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
            content.addView(logo, lpLogo);
        } else {
            content.addView(tile(R.drawable.ic_ip_lock));
        }

        title = text(20, INK, true);
        LinearLayout.LayoutParams lpTitle = wrap();
        lpTitle.topMargin = dp(20);
        content.addView(title, lpTitle);

        subtitle = text(14, MUTED, false);
        subtitle.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams lpSub = wrap();
        lpSub.topMargin = dp(6);
        content.addView(subtitle, lpSub);

        LinearLayout dotLine = new LinearLayout(this);
        dotLine.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < AppLock.LENGTH; i++) {
            View d = new View(this);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(14), dp(14));
            dlp.setMargins(dp(9), 0, dp(9), 0);
            dotLine.addView(d, dlp);
            dots[i] = d;
        }
        LinearLayout.LayoutParams lpDots = wrap();
        lpDots.topMargin = dp(28);
        content.addView(dotLine, lpDots);
        dotsRow = dotLine;

        // Spacer takes the free height, pushing the keypad and links to the bottom.
        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        // The bottom row holds two word keys. key() tells them apart from digits by label length,
        // so each digit label must stay a single character.
        String[][] rows = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"bio","0","del"}};
        for (String[] r : rows) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (String k : r) row.addView(key(k), keyParams());
            pad.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The keypad has a fixed width of 312 dp, and keyParams gives each key an equal share of
        // its row.
        LinearLayout.LayoutParams lpPad = new LinearLayout.LayoutParams(dp(312), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPad.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(pad, lpPad);

        TextView link = text(14, ROYAL, true);
        link.setPadding(dp(12), dp(12), dp(12), dp(12));
        if (UNLOCK.equals(mode)) {
            link.setText("დაგავიწყდათ კოდი?");
            // Resetting is destructive, so it goes through a confirmation dialog.
            link.setOnClickListener(v -> confirmReset());
        } else {
            // The setup mode and the change and remove modes share one link with different labels;
            // it always finishes with RESULT_CANCELED.
            link.setText(SETUP.equals(mode) ? "მოგვიანებით" : "გაუქმება");
            link.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        }
        LinearLayout.LayoutParams lpLink = wrap();
        lpLink.topMargin = dp(8);
        content.addView(link, lpLink);

        TextView version = text(12, MUTED, false);
        version.setText("InterPay 1.3.0");
        content.addView(version, wrap());
    }

    private LinearLayout.LayoutParams keyParams() {
        // Zero width with weight 1 splits the row into equal columns. A new params object is built
        // for each key so that no views share one.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(64), 1f);
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        return lp;
    }

    /**
     * Builds one key. One-character labels are digits, "bio" gives the fingerprint key, and any
     * other label gives backspace.
     */
    private View key(String k) {
        boolean digit = k.length() == 1;
        boolean bio = "bio".equals(k);
        if (bio && (!UNLOCK.equals(mode) || !AppLock.biometricEnabled(this))) {
            // The fingerprint slot becomes an empty placeholder outside unlock mode or when
            // biometrics are off. This keeps the 0 key in the middle column.
            return new View(this);
        }
        View v;
        if (digit) {
            TextView t = text(26, INK, false);
            t.setText(k);
            v = t;
        } else {
            ImageView img = new ImageView(this);
            img.setImageResource(bio ? R.drawable.ic_ip_fingerprint : R.drawable.ic_ip_backspace);
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setContentDescription(bio ? "თითის ანაბეჭდი" : "წაშლა");
            v = img;
        }
        // Pressed-colour ripple over a rounded fill, with digits on the grey surface and icons on
        // white; the rounded white mask keeps the ripple inside the corners.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(PRESSED),
                box(digit ? SURFACE : Color.WHITE, 12, 0), box(Color.WHITE, 12, 0)));
        v.setClickable(true);
        v.setOnClickListener(x -> {
            x.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            if (digit) press(k);
            else if (bio) promptBiometric();
            else backspace();
        });
        if ("del".equals(k)) {
            // Long-press on delete clears the whole entry.
            v.setOnLongClickListener(x -> { entry.setLength(0); paintDots(false); return true; });
        }
        return v;
    }

    /**
     * Sets the title and subtitle for the current step and mode, turns the subtitle back to muted
     * after an error, and repaints the dots from the current entry.
     */
    private void render() {
        switch (step) {
            case CREATE:
                title.setText(CHANGE.equals(mode) ? "ახალი კოდი" : "შექმენით კოდი");
                subtitle.setText("4 ციფრი — აპლიკაციაში შესასვლელად");
                break;
            case REPEAT:
                title.setText("გაიმეორეთ კოდი");
                subtitle.setText("შეიყვანეთ იგივე 4 ციფრი");
                break;
            case VERIFY:
                title.setText(UNLOCK.equals(mode) ? "კეთილი იყოს თქვენი დაბრუნება" : "მიმდინარე კოდი");
                subtitle.setText(UNLOCK.equals(mode)
                        ? (AppLock.biometricEnabled(this) ? "შეიყვანეთ კოდი ან გამოიყენეთ თითის ანაბეჭდი" : "შეიყვანეთ 4-ნიშნა კოდი")
                        : "დაადასტურეთ, რომ ეს თქვენ ხართ");
                break;
        }
        subtitle.setTextColor(MUTED);
        paintDots(false);
    }

    /**
     * Typed positions are filled blue and the rest are outlined; with error set, every dot is
     * filled red whatever the length. For example, with an entry of "12" and error false, the
     * first two dots are blue and the rest are outlined.
     */
    private void paintDots(boolean error) {
        for (int i = 0; i < AppLock.LENGTH; i++) {
            boolean filled = i < entry.length();
            int fill = error ? DANGER : ROYAL;
            dots[i].setBackground(filled || error ? box(fill, 4, 0) : box(Color.WHITE, 4, BORDER));
        }
    }

    private void press(String digit) {
        // Taps are dropped once the entry is full, so a fast extra tap before complete() runs
        // cannot add a digit.
        if (busy || entry.length() >= AppLock.LENGTH) return;
        entry.append(digit);
        paintDots(false);
        if (entry.length() == AppLock.LENGTH) {
            // busy stays set through the check; next() or the delayed reset in fail() clears it.
            busy = true;
            // Short delay so the last dot is visible before checking.
            dotsRow.postDelayed(this::complete, 90);
        }
    }

    private void backspace() {
        // An empty entry is left alone, so the length never goes negative.
        if (busy || entry.length() == 0) return;
        entry.setLength(entry.length() - 1);
        paintDots(false);
    }

    /**
     * Evaluates a full entry for the current step. CREATE is handled on the UI thread. For REPEAT
     * and VERIFY the step is captured first, so the result is applied to the step that was checked
     * even if the step changes later.
     */
    private void complete() {
        final String pin = entry.toString();
        if (step == Step.CREATE) {
            // When a code is rejected, busy stays set and fail() clears it after the shake.
            if (weak(pin)) { fail("ძალიან მარტივი კოდია — აირჩიეთ სხვა"); return; }
            // Held in memory only until the repeat entry matches.
            firstEntry = pin;
            next(Step.REPEAT);
            return;
        }
        final Step checkedStep = step;
        // Verification and storing hash the code, so they run off the main thread.
        new Thread(() -> {
            // VERIFY asks AppLock against the stored code; REPEAT only compares with the first
            // entry in memory and stores the code on a match.
            boolean ok = checkedStep == Step.VERIFY
                    ? AppLock.verify(this, pin)
                    : pin.equals(firstEntry);
            if (checkedStep == Step.REPEAT && ok) AppLock.setPasscode(this, pin);
            // The remaining count is read only after a failed verify. The 0 passed in other cases
            // is never read, because checked() uses the count only for a failed VERIFY.
            final int attemptsLeft = (checkedStep == Step.VERIFY && !ok)
                    ? AppLock.attemptsLeft(this) : 0;
            runOnUiThread(() -> {
                // The result is discarded if the activity is already closing, for example when the
                // user left with back while the check was running.
                if (isFinishing()) return;
                checked(checkedStep, ok, attemptsLeft);
            });
        }, "ip-lock-hash").start();
    }

    /** True for codes made of one repeated digit or a run of ascending or descending digits. */
    private static boolean weak(String pin) {
        // Each flag starts true and is cleared at the first neighbouring pair that breaks its
        // pattern. "2345" keeps asc, "9876" keeps desc and "7777" keeps sameRun, so all three are
        // rejected; "1357" clears all three at the first pair. The character codes of '0' to '9'
        // are consecutive, so ±1 on a char means the next digit.
        boolean sameRun = true, asc = true, desc = true;
        for (int i = 1; i < pin.length(); i++) {
            sameRun &= pin.charAt(i) == pin.charAt(i - 1);
            asc &= pin.charAt(i) == pin.charAt(i - 1) + 1;
            desc &= pin.charAt(i) == pin.charAt(i - 1) - 1;
        }
        return sameRun || asc || desc;
    }

    /**
     * Runs on the UI thread with a finished check. A successful VERIFY unlocks, removes the code,
     * or moves CHANGE on to CREATE. A failed VERIFY wipes the code when no attempts remain and
     * otherwise shows how many are left. A REPEAT result either completes the flow or restarts
     * creation.
     */
    private void checked(Step s, boolean ok, int attemptsLeft) {
        if (s == Step.VERIFY) {
            if (ok) {
                if (UNLOCK.equals(mode)) { done(); }
                else if (REMOVE.equals(mode)) {
                    // Removal happens only after the current code has been verified.
                    AppLock.clear(this, true);
                    Toast.makeText(this, "კოდით დაცვა გამორთულია", Toast.LENGTH_SHORT).show();
                    done();
                } else { next(Step.CREATE); }
                return;
            }
            // No attempts left: the code is wiped and the caller is told to reset.
            if (attemptsLeft <= 0) {
                AppLock.clear(this, false);
                Toast.makeText(this, "კოდი 5-ჯერ არასწორად შეიყვანეთ. გთხოვთ, შეხვიდეთ თავიდან.", Toast.LENGTH_LONG).show();
                setResult(RESULT_RESET);
                finish();
                return;
            }
            fail("არასწორი კოდი. დარჩა " + attemptsLeft + " მცდელობა");
            return;
        }
        if (ok) {
            // The code was already stored on the worker thread; marking the app unlocked here
            // covers the biometric offer path, which reaches done() only later.
            AppLock.markUnlocked();
            // After first setup, offer biometrics once if the device supports it.
            if (SETUP.equals(mode) && AppLock.biometricAvailable(this)) {
                showBiometricOffer();
            } else {
                Toast.makeText(this, CHANGE.equals(mode) ? "კოდი შეიცვალა" : "კოდი დაყენებულია", Toast.LENGTH_SHORT).show();
                done();
            }
        } else {
            // On a mismatch the first entry is dropped and creation restarts. The title is reset
            // by hand because render() is not called on this path.
            firstEntry = null;
            step = Step.CREATE;
            fail("კოდები არ ემთხვევა — სცადეთ თავიდან");
            title.setText(CHANGE.equals(mode) ? "ახალი კოდი" : "შექმენით კოდი");
        }
    }

    /**
     * Moves to a step with an empty entry and input enabled again. It is used for CREATE to REPEAT
     * and, in change mode, for VERIFY to CREATE.
     */
    private void next(Step n) {
        step = n;
        entry.setLength(0);
        busy = false;
        render();
    }

    private void fail(String msg) {
        // The entry and busy stay unchanged until the delayed reset below, so taps during the
        // shake are ignored.
        subtitle.setText(msg);
        subtitle.setTextColor(DANGER);
        paintDots(true);
        dotsRow.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Shake the dots, then clear the entry.
        ObjectAnimator shake = ObjectAnimator.ofFloat(dotsRow, "translationX",
                0, dp(12), -dp(12), dp(8), -dp(8), dp(4), 0);
        // The keyframes swing about ±12, ±8 and ±4 dp and come back to 0 within these 380 ms.
        shake.setDuration(380);
        shake.start();
        // This runs 420 ms after the 380 ms shake starts, so the dots stay red for the whole
        // animation. Input re-opens only after that.
        dotsRow.postDelayed(() -> { entry.setLength(0); busy = false; paintDots(false); }, 420);
    }

    /**
     * Finishes with RESULT_OK. The 0 passed as the enter animation means no enter animation, so
     * the screen underneath appears without one while this screen fades out.
     */
    private void done() {
        AppLock.markUnlocked();
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Only the positive button wipes the code and returns RESULT_RESET; the negative button just
     * closes the dialog and leaves the pad as it was.
     */
    private void confirmReset() {
        new AlertDialog.Builder(this)
                .setTitle("დაგავიწყდათ კოდი?")
                .setMessage("გამოხვალთ ანგარიშიდან. შედით ხელახლა ტელეფონის ნომრით ან ელფოსტით და დააყენეთ ახალი კოდი.")
                .setPositiveButton("გასვლა", (d, w) -> { AppLock.clear(this, false); setResult(RESULT_RESET); finish(); })
                .setNegativeButton("გაუქმება", null)
                .show();
    }

    private void promptBiometric() {
        // Covers the post from onCreate, which may run after the activity has started finishing.
        if (isFinishing()) return;
        // Only success is handled, and it calls done(). The negative button and errors close the
        // prompt and leave the pad ready for code entry.
        BiometricPrompt prompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) { done(); }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("შესვლა InterPay-ში")
                .setSubtitle("დაადასტურეთ თითის ანაბეჭდით")
                .setNegativeButtonText("კოდით შესვლა")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        prompt.authenticate(info);
    }

    /** Optional offer to enable biometric unlock, shown after the code is set up. */
    private void showBiometricOffer() {
        // Replaces the pad with the offer. The spacers with weights 1 and 1.4 split the free
        // height, placing the text a little above the center and pushing the buttons to the
        // bottom.
        content.removeAllViews();
        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        content.addView(tile(R.drawable.ic_ip_fingerprint));
        TextView t = text(20, INK, true);
        t.setText("თითის ანაბეჭდით შესვლა");
        LinearLayout.LayoutParams lpT = wrap();
        lpT.topMargin = dp(20);
        content.addView(t, lpT);
        TextView body = text(14, MUTED, false);
        body.setText("კოდი დაყენებულია. ჩართეთ თითის ანაბეჭდი — აპლიკაციაში შეხვალთ ერთი შეხებით.");
        body.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpB.topMargin = dp(6);
        content.addView(body, lpB);
        content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.4f));

        TextView turnOn = text(15, Color.WHITE, true);
        turnOn.setText("ჩართვა");
        turnOn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), box(ROYAL, 10, 0), null));
        turnOn.setOnClickListener(v -> {
            // Biometrics are only enabled after a successful scan.
            BiometricPrompt p = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult r) {
                            // The flag is written only inside the success callback; cancelling the
                            // scan leaves the offer on screen with biometrics still off.
                            AppLock.setBiometric(LockActivity.this, true);
                            Toast.makeText(LockActivity.this,
                                    "თითის ანაბეჭდით შესვლა ჩართულია",
                                    Toast.LENGTH_SHORT).show();
                            done();
                        }
                    });
            p.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("თითის ანაბეჭდის ჩართვა")
                    .setSubtitle("შეეხეთ სენსორს")
                    .setNegativeButtonText("გაუქმება")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build());
        });
        content.addView(turnOn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        TextView skip = text(15, TEXT, true);
        skip.setText("ახლა არა");
        skip.setBackground(new RippleDrawable(ColorStateList.valueOf(PRESSED), box(Color.WHITE, 10, 0xFFE3E7EF), null));
        // Skipping keeps the code that is already stored and closes with RESULT_OK through done().
        skip.setOnClickListener(v -> {
            Toast.makeText(this, "კოდი დაყენებულია", Toast.LENGTH_SHORT).show();
            done();
        });
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lpS.topMargin = dp(10);
        content.addView(skip, lpS);
    }
}
