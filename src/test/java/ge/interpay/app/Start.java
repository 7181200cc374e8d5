/*
 * Launches the app as Android would: it reads the package's launcher intent, builds whatever
 * activity that intent names through Robolectric's full setup, and then prints the URL that
 * activity's Capacitor WebView last loaded and whether the InterPayApp interface is installed. It
 * asserts nothing; the printed line is its whole output.
 */
package ge.interpay.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, run only when named (mvn test -Dtest=Start): launches the app in Robolectric, its host here. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is resolved by name from the launcher intent, so this keeps working
        // if the launch activity changes.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
            .setup().get();
        // The cast fails unless the launch activity is a Capacitor BridgeActivity.
        WebView web = ((BridgeActivity) activity).getBridge().getWebView();
        System.out.println("Launched " + activity.getClass().getName()
            + "; its WebView loaded " + shadowOf(web).getLastLoadedUrl()
            + "; InterPayApp interface installed: " + (shadowOf(web).getJavascriptInterface("InterPayApp") != null));
    }
}
