/*
 * Robolectric tests that drive the app from MainActivity through Host helpers. Tapping a server
 * tile opens ConnectionFragment, and Host.runService lets the service run the profile. Assertions
 * check the screen text, the tile color, stored preferences, the session records Host.read returns
 * under SESSIONS, the log file and notifications. Each test starts from Host.prepare and ends by
 * stopping any active VPN and closing everything, since VpnStatus and ProfileManager keep their
 * state in static fields.
 */
package de.blinkt.openvpn;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import de.blinkt.openvpn.activity.DisconnectVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragment.ConnectionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Session records live under this prefix, in Connected and Disconnected children keyed by the
     * key string in Prefss.
     */
    private static final String SESSIONS = "VersionOne/Android/Statistics/ConnectionStatus/" + Host.DEVICE_ID;
    private OpenVPNService service;
    private MainActivity main;

    @Before
    public void start() {
        service = Host.prepare();
    }

    @After
    public void stop() {
        // A test that ends connected has its daemon stopped, with no replacement following, before
        // Host.closeAll.
        if (VpnStatus.isVPNActive()) {
            service.getManagement().stopVPN(false);
        }
        Host.closeAll();
    }

    private String screen() {
        return Host.texts(main.getWindow().getDecorView(), "");
    }

    /**
     * Taps the tile, lets Android start the service and waits for the first byte count.
     */
    private void connect(int tile) {
        Host.tap(main, tile);
        Host.runService(main, service);
        // idleFor advances the main looper's simulated clock, running the tasks due in the next
        // two seconds without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The country of the Disconnected record for the session saved in "Prefss".
     */
    private Object disconnectedFrom() {
        String key = main.getSharedPreferences("Prefss", Context.MODE_PRIVATE).getString("key", null);
        return ((Map<?, ?>) Host.read(SESSIONS + "/Disconnected/" + key)).get("disconnectedfrom");
    }

    @Test
    public void tapConnectsAndRecordsTheSession() throws IOException {
        main = Host.startMain();
        // Position 2 is the Brazil tile in the data Host provides.
        Host.tap(main, 2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.l3) instanceof ConnectionFragment);
        assertTrue(screen().contains("Brazil"));
        Host.runService(main, service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The screen text is the failure message, showing what was displayed instead.
        assertTrue(screen(), screen().contains("VPN is ON"));
        assertTrue(screen().contains("Connected to Brazil"));
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.mCleaniness);
        GradientDrawable tile = (GradientDrawable) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.floatButton).getBackground();
        // The connected tile's round background takes colorSelectedVpn.
        assertEquals(main.getResources().getColor(R.color.colorSelectedVpn), tile.getColor().getDefaultColor());
        SharedPreferences saved = main.getSharedPreferences("Prefss", Context.MODE_PRIVATE);
        // The stored unique_id is the same id that ends SESSIONS.
        assertEquals(Host.DEVICE_ID, saved.getString("unique_id", null));
        Map<?, ?> session = (Map<?, ?>) Host.read(SESSIONS + "/Connected/" + saved.getString("key", null));
        assertEquals("Brazil", session.get("connectedto"));
        assertEquals("ada@example.com", session.get("email"));
        // ICSOpenVPNApplication gave VpnStatus its log cache folder.
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vpnlog.txt");
        // CONNECTED is the state string VpnStatus.log writes into each line.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("CONNECTED"));
    }

    @Test
    public void statusCardConnectsALocation() {
        main = Host.startMain();
        // Tapping the status card opens the connection screen by itself, for Germany here.
        main.findViewById(R.id.cardAnim).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.l3) instanceof ConnectionFragment);
        assertTrue(screen().contains("Germany"));
    }

    @Test
    public void disconnectFromTheDialogTurnsTheVpnOff() {
        main = Host.startMain();
        connect(1);
        // Tapping the connected tile again asks to disconnect; the positive button confirms.
        Host.tap(main, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(screen().contains("VPN is OFF"));
        // The daemon's last byte count comes while not connected.
        assertEquals("Belgium", disconnectedFrom());
    }

    @Test
    public void switchingServerConnectsTheOther() {
        main = Host.startMain();
        connect(0);
        // Tapping another tile while connected also asks first; after confirming, the new start
        // has to run through the service again.
        Host.tap(main, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.runService(main, service);
        assertTrue(screen().contains("Connected to Germany"));
    }

    @Test
    public void disconnectScreenFromTheNotification() {
        main = Host.startMain();
        connect(0);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's tap intent is kept so that DisconnectVPN can later be opened exactly
        // as a tap would open it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The app is closed: only the disconnect screen writes the Disconnected record.
        Host.closeAll();

        DisconnectVPN no = Host.start(DisconnectVPN.class, open);
        // The negative button only closes the screen and leaves the VPN running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(no.isFinishing());
        assertTrue(VpnStatus.isVPNActive());

        // The same intent opens a second screen, which is confirmed this time.
        DisconnectVPN yes = Host.start(DisconnectVPN.class, open);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.isFinishing());
        assertFalse(VpnStatus.isVPNActive());
        // The notification is gone, which shows the daemon stopped and called endVpnService.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("Australia", disconnectedFrom());
    }

    @Test
    public void signOutWhileConnectedAsksAndStops() {
        main = Host.startMain();
        connect(0);
        // Clearing earlier starts means the next started activity read below is the one sign-out
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(VpnStatus.isVPNActive());
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.adyog.truevpn.SignInActivity", signIn.getComponent().getClassName());
        // sign_Out carries the way stored under AuthName at sign-in, Gmail here.
        assertEquals("Gmail", signIn.getStringExtra("sign_Out"));
    }

    @Test
    public void configThatIsNotBase64StartsNothing() {
        // Written before MainActivity starts so that the grid shows it; abcde is not valid base64,
        // so decoding fails.
        Host.write("VersionOne/Android/Data/4", Host.server("Japan", "abcde"));
        main = Host.startMain();
        Host.tap(main, 4);
        assertTrue(screen(), screen().contains("can't be read"));
        Intent started;
        // Every started service intent is drained, and none may carry a profile UUID.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        }
    }
}
