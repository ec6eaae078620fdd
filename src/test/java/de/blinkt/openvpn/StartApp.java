/*
 * Runs the app the way a user would under Robolectric, as a JUnit test or through main(). The
 * launcher activity is found from the manifest rather than named, sign-in fields are filled in and
 * submitted, and each screen's visible texts are printed with Host.texts(). NATIVE graphics mode
 * makes drawing produce real pixels, so the main screen can be saved as an image.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (the host): its launcher activity, then a sign-in as a user
 * would, printing what each screen shows and saving the main screen as the PNG that
 * -Dscreen.png names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // The exit status is 0 only when the test passed, so a script can check it.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Readies the device and service before the launcher activity starts.
        Host.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent; get(0) throws when there is
        // none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Built directly rather than through Host.start, so it is not in Host's list and
        // closeAll() does not close it.
        Activity signIn = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("== " + type.getName() + "\n" + Host.texts(signIn.getWindow().getDecorView(), ""));

        ((EditText) signIn.findViewById(R.id.signInName)).setText("Ada");
        ((EditText) signIn.findViewById(R.id.signInEmail)).setText("ada@example.com");
        signIn.findViewById(R.id.signInGmail).performClick();
        MainActivity main = Host.startNext(MainActivity.class);
        ShadowLooper.idleMainLooper();
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getName() + "\n" + Host.texts(screen, ""));

        // With no such property, nothing is saved.
        String png = System.getProperty("screen.png");
        if (png != null) {
            // Sized to the decor view's laid-out width and height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png);
        }
    }
}
