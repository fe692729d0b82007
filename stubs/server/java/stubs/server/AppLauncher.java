/*
 * Stand-in for starting the app on a device (README's start command): starts the stand-in API
 * (ParkingApiServer), launches the launcher activity (LoginActivity) under Robolectric as a fresh
 * install does, follows the activities it starts and prints what the screen shows. Named outside
 * surefire's default includes, so it runs only when asked:
 *   mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavo.consumer.mpsconsumer.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ParkingApiServer.start();
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next;
            // A started activity of the app is opened in turn, as the system would.
            for (int hops = 0; hops < 10 && (next = waitForStart(activity)) != null; hops++) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            }
            System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView(), "[dialog] ");
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        } finally {
            ParkingApiServer.stop();
        }
    }

    /** Runs the main looper for up to 2 s (Volley answers arrive through it); the app activity started meanwhile, or null. */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Unlike a device, which opens an activity of any package, only the app's own
            // activities are followed here; an intent for another package is left unopened.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                return next;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String kind = view instanceof EditText ? "[field] "
                    : view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[on] " : "[off] ")
                    : view instanceof Button ? "[button] " : "";
            if (shown != null && shown.length() > 0) System.out.println(indent + kind + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
