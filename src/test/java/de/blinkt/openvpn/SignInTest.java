/*
 * Robolectric tests of SignInActivity: a completed sign-in opens the main screen and stores how
 * the user signed in, signing out from the drawer comes back to sign-in, and an empty email is
 * refused without leaving the screen.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.adyog.truevpn.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void start() {
        Host.prepare();
    }

    @After
    public void close() {
        Host.closeAll();
    }

    @Test
    public void signInOpensTheMainScreenAndSignOutComesBack() {
        // A null intent lets Robolectric build a default one.
        SignInActivity signIn = Host.start(SignInActivity.class, null);
        ((EditText) signIn.findViewById(R.id.signInName)).setText("Ada");
        ((EditText) signIn.findViewById(R.id.signInEmail)).setText("ada@example.com");
        signIn.findViewById(R.id.signInOauth).performClick();
        assertTrue(signIn.isFinishing());
        // The sign-in method is expected to be saved under AuthName.
        assertEquals("Oauth", signIn.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("AuthName", null));

        MainActivity main = Host.startNext(MainActivity.class);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer's userName menu item is expected to show the name that was typed.
        assertEquals("Ada", drawer.getMenu().findItem(R.id.userName).getTitle());

        drawer.getMenu().performIdentifierAction(R.id.nav_manage, 0);
        assertTrue(main.isFinishing());
        // peek leaves the intent in place, so startNext below can still start it.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), back.getComponent().getClassName());
        // The main screen is expected to pass the saved sign-in method back under sign_Out.
        assertEquals("Oauth", back.getStringExtra("sign_Out"));
        SignInActivity again = Host.startNext(SignInActivity.class);
        // isShown() holds only when the view and all its ancestors are visible.
        assertTrue(again.findViewById(R.id.signInGmail).isShown());
    }

    @Test
    public void anEmptyEmailIsRefused() {
        SignInActivity signIn = Host.start(SignInActivity.class, null);
        signIn.findViewById(R.id.signInGmail).performClick();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // Null means that no activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
