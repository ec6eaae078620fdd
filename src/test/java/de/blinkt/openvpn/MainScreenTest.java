/*
 * Robolectric tests of the main screen: its statistics record, the forced-update dialog, the
 * no-network dialog, the storage permission callback and the crash handler. Each test starts from
 * Host.prepare() and ends with Host.closeAll(), so a screen from one test does not react to
 * another's database writes. Outcomes are read back from Robolectric's shadows: the latest dialog
 * or toast and the next started activity.
 */
package de.blinkt.openvpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void start() {
        Host.prepare();
    }

    @After
    public void close() {
        Host.closeAll();
    }

    private static AlertDialog dialog() {
        // Returns the last dialog shown anywhere in the test, not only by the current activity.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title() {
        // The title is read through the shadow, because AlertDialog offers no getter for it.
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Android's network becomes info (null: none) and the app hears of the change.
     */
    private static void networkBecomes(Activity activity, NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info means that there is no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // Sent through the activity's context so that receivers the app registered hear it; the
        // idle then runs them.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openingWritesTheMainScreenRecord() {
        Host.startMain();
        Map<?, ?> opens = (Map<?, ?>) Host.read("VersionOne/Android/Statistics/MainScreen/" + Host.DEVICE_ID);
        // Takes the first stored open; each open is a child of the device's node.
        Map<?, ?> record = (Map<?, ?>) opens.values().iterator().next();
        assertEquals("ada@example.com", record.get("email"));
        assertEquals("Ada", record.get("username"));
        // The key each open is stored under is expected to equal its date field.
        assertEquals(opens.keySet().iterator().next(), record.get("date"));
    }

    @Test
    public void forceUpdateOffersUpgradeOrExit() {
        // Written before the screen starts, so its listener hears true as soon as it registers.
        Host.write("VersionOne/Android/Settings/force_update", true);
        MainActivity upgrade = Host.startMain();
        assertEquals("Update  available", title());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.adyog.truevpn", store.getDataString());
        // Choosing to upgrade is expected to open the store page and finish the screen.
        assertTrue(upgrade.isFinishing());

        MainActivity exit = Host.startMain();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(exit.isFinishing());
        // Set back to false because the database instance is static, so a later main screen in the
        // same process would otherwise be asked to update.
        Host.write("VersionOne/Android/Settings/force_update", false);
    }

    @Test
    public void noNetworkShowsTheDialogAtStartAndWhenLostUntilItReturns() {
        MainActivity main = Host.startMain();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps Robolectric's default connected network so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        networkBecomes(main, null);
        assertEquals("No Internet Connection", title());
        // While offline the progress layout is expected to show in place of the server profile.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressLayout).getVisibility());
        networkBecomes(main, online);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vpnProfileLayout).getVisibility());

        dialog().dismiss();
        // Set before the second screen starts, so it finds no network at start without any
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = Host.startMain();
        assertEquals("No Internet Connection", title());
        assertEquals(View.GONE, offline.findViewById(R.id.vpnProfileLayout).getVisibility());
        networkBecomes(offline, online);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.vpnProfileLayout).getVisibility());
        assertNotNull(offline.findViewById(R.id.mCleaniness));
    }

    @Test
    public void storagePermissionLoadsServersOrIsDenied() {
        // Revoked here because Host.prepare() granted it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity denied = Host.startMain();
        // Calls the callback directly with request code 1, as the system would after the user
        // answers the prompt.
        denied.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, denied.findViewById(R.id.progressLayout).getVisibility());

        MainActivity granted = Host.startMain();
        granted.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idled so that the work started by the grant has run before the grid is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(granted.findViewById(R.id.mCleaniness));
    }

    @Test
    public void aCrashRestartsTheMainScreen() {
        MainActivity main = Host.startMain();
        // Calls the handler the app installed, without throwing, so the test thread carries on and
        // can inspect the result.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent is expected to carry the same Name extra that the crashed screen was
        // opened with.
        assertEquals("Ada", restart.getStringExtra("Name"));
    }
}
