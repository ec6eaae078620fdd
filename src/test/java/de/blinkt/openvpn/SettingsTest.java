/*
 * Robolectric test of the settings screen, opened from the main screen's drawer. It checks that
 * the chosen server's background image is shown blurred and scaled down, that the reconnect entry
 * opens the ReconnectStart fragment, and that flags switched there show in the summaries when
 * settings is opened again. Helpers idle the looper before looking up the shown fragment, and
 * click list rows through the adapter.
 */
package de.blinkt.openvpn;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import de.blinkt.openvpn.activity.SettingsActivity;
import de.blinkt.openvpn.fragment.ReconnectStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() {
        Host.closeAll();
    }

    private static PreferenceFragment shown(SettingsActivity settings) {
        // Idled first, so that a pending fragment transaction has been committed before the
        // lookup.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.containerSettingsFragment);
    }

    private static void click(PreferenceFragment screen, int position) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        // The row view comes from the adapter, so the list's item click handling runs as it would
        // for a real tap; the id passed is simply the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void settingsShowTheServerBackgroundAndSwitchFlags() throws Exception {
        File image = folder.newFile("background.png");
        // A 50×30 PNG, so that the scaled size can be checked.
        ImageIO.write(new BufferedImage(50, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        Host.prepare();
        // The value is a file: URI; tile 0 is then tapped so that this server is the chosen one.
        Host.write("VersionOne/Android/Data/0/background_Image_960x640", image.toURI().toString());
        MainActivity main = Host.startMain();
        Host.tap(main, 0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Settings, 0);
        SettingsActivity settings = Host.startNext(SettingsActivity.class);
        Drawable background = settings.findViewById(R.id.containerSettings).getBackground();
        // Waits up to 100 × 20 ms, about 2 seconds, since the image arrives later; each round
        // idles the looper so that a posted result can be applied.
        for (int wait = 0; wait < 100 && !(background instanceof BitmapDrawable); wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            background = settings.findViewById(R.id.containerSettings).getBackground();
        }
        // Blurred on a copy at 0.4 of the size.
        assertEquals(20, ((BitmapDrawable) background).getBitmap().getWidth());

        // The list's first row is its category: the reconnect entry is the second.
        click(shown(settings), 1);
        PreferenceFragment reconnect = shown(settings);
        assertTrue(reconnect instanceof ReconnectStart);
        // Clicking the first row of the reconnect screen is expected to switch reconnectVpn on.
        click(reconnect, 0);
        // The home button is expected to finish the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Reusing the old intent opens a fresh screen, whose summaries must come from the saved
        // preferences.
        SettingsActivity again = Host.start(SettingsActivity.class, settings.getIntent());
        PreferenceFragment list = shown(again);
        assertEquals("On", list.findPreference("reconnectVpn").getSummary());
        // bootVPn keeps its spelling as the preference key and is expected to stay off.
        assertEquals("Off", list.findPreference("bootVPn").getSummary());
    }
}
