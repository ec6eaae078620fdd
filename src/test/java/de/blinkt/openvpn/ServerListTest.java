/*
 * Robolectric test that the main screen's country grid follows writes under the Data path: one
 * tile for each country, tiles removed when their only server goes, and the connected tile's
 * position kept in preferences. The tile labels are read in adapter order.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.OpenVPNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Each server is a numbered child of this path; the test writes keys 0, 2, 4 and 5.
     */
    private static final String DATA = "VersionOne/Android/Data/";

    private static String tiles(MainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.mCleaniness);
        StringBuilder countries = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Every tile must be laid out, or findViewHolderForAdapterPosition gives null here.
            TextView country = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.countryNameText);
            countries.append(country.getText()).append(' ');
        }
        // trim() removes the space left after the last country.
        return countries.toString().trim();
    }

    @Test
    public void theGridFollowsTheDatabase() {
        OpenVPNService service = Host.prepare();
        // A closed main screen hears no more of the database.
        Host.startMain();
        Host.closeAll();
        MainActivity main = Host.startMain();
        // Nothing has been written yet, so these four tiles come from what the database held
        // before the test, such as the file that the firebase.database.json property names.
        assertEquals("Australia Belgium Brazil Germany", tiles(main));

        // One tile a country: the second Belgian server is left out.
        Host.write(DATA + "4", Host.server("Belgium", ""));
        Host.write(DATA + "5", Host.server("Japan", ""));
        assertEquals("Australia Belgium Brazil Germany Japan", tiles(main));

        // Tile 2 of "Australia Belgium Brazil Germany Japan" is Brazil; runService then lets the
        // VPN start with the service.
        Host.tap(main, 2);
        Host.runService(main, service);
        Host.write(DATA + "0", null);
        // Removing key 0 drops Australia's tile.
        assertEquals("Belgium Brazil Germany Japan", tiles(main));
        // Brazil's tile moves from index 2 to 1 once the tile before it is removed, and the stored
        // position is expected to follow it.
        assertEquals(1, main.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("positionVpn", -1));
        assertTrue(Host.texts(main.getWindow().getDecorView(), "").contains("Connected to Brazil"));

        // Neither the second Belgian server nor the connected one takes a tile away.
        Host.write(DATA + "4", null);
        Host.write(DATA + "2", null);
        assertEquals("Belgium Brazil Germany Japan", tiles(main));
        assertTrue(Host.texts(main.getWindow().getDecorView(), "").contains("Connected to Brazil"));
        // There is no @After in this class, so the test closes its own screens.
        Host.closeAll();
    }
}
