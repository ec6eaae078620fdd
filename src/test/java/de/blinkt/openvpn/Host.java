/*
 * Test helpers that the Robolectric tests share. prepare() must run before any activity starts,
 * because it sets the device id and permission and registers the service binder that later binds
 * receive. start, startMain and startNext open activities and record each controller in one static
 * list, which closeAll() empties. write, read, tap, runService and start all end by idling the
 * main looper, so database events and UI work posted during the call have run before the caller
 * asserts. read() depends on a new value listener hearing the current value at once.
 */
package de.blinkt.openvpn;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does under Robolectric what Android does on a device: gives the device its id, grants what the
 * user grants, creates the VPN service and hands its binder and start requests to it.
 */
public class Host {
    /**
     * prepare() stores this as the ANDROID_ID, and tests build database paths with it, such as the
     * MainScreen statistics path in MainScreenTest.
     */
    public static final String DEVICE_ID = "device-1";
    /**
     * Static, so it outlives a single test; only closeAll() removes entries, and an activity left
     * out of it keeps running and hearing database writes.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static OpenVPNService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Done before any activity is built, so code that reads ANDROID_ID gets DEVICE_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Granted by default; storagePermissionLoadsServersOrIsDenied revokes it itself to reach
        // the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built through Robolectric so that onCreate has run before the service is bound or
        // started.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // onBind is called once here, with START_SERVICE as the action, and Robolectric hands that
        // same binder to every later bindService for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        return service;
    }

    /**
     * Opens the main screen as SignInActivity does.
     */
    public static MainActivity startMain() {
        // MainScreenTest expects the Name and email extras in the main screen's database record,
        // and expects Name to survive a crash restart.
        Intent signedIn = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Key_SignOut", "Gmail").putExtra("Name", "Ada").putExtra("email", "ada@example.com");
        return start(MainActivity.class, signedIn);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before the looper is
        // idled.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so closeAll() can take it down after the test.
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Closes what a test opened, so that its listeners hear nothing of the next test.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : started) {
            // Pause, stop and destroy are called in the lifecycle's own order, so the activity
            // reaches onDestroy.
            controller.pause().stop().destroy();
        }
        // Cleared so that a later closeAll() does not drive the same controllers again.
        started.clear();
    }

    /**
     * A server as the database holds it.
     */
    public static Map<String, String> server(String country, String config) {
        Map<String, String> server = new HashMap<>();
        // Fields the test does not care about are present but empty, so each server has six
        // entries; the database drops only nulls, not empty strings.
        for (String field : new String[]{"HostName", "IP", "background_Image_960x640", "background_Image_1280x1920"}) {
            server.put(field, "");
        }
        server.put("CountryLong", country);
        server.put("OpenVPN_ConfigData_Base64", config);
        return server;
    }

    /**
     * Writes to the database and lets every listener hear it.
     */
    public static void write(String path, Object value) {
        // A null value deletes the path; listeners' events are posted to the main thread, which
        // the idle then runs.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the grid's tile at that position.
     */
    public static void tap(MainActivity main, int tile) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.mCleaniness);
        // findViewHolderForAdapterPosition gives null for a tile that is not laid out, so the tile
        // must be on screen or this throws.
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * What the database holds at that path.
     */
    public static Object read(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener's first event is posted, not run at once, so the value is only set after
        // this idle.
        ShadowLooper.idleMainLooper();
        // Null when nothing is stored at the path.
        return value[0];
    }

    /**
     * Starts the activity that the app last asked for.
     */
    public static <T extends Activity> T startNext(Class<T> type) {
        // Takes a start request from Robolectric's list of started activities; it is consumed, so
        // the next call will not return it again.
        return start(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The user allows the VPN where the app asks, and Android hands the service what the app
     * started it with; then the main thread runs.
     */
    public static void runService(Activity activity, OpenVPNService service) {
        // Only one pending result request is answered, with RESULT_OK and no data; when the app
        // made none, this step is skipped.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        Intent started;
        // Drains every queued start request in turn, all with flags 0 and start id 1.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts the view tree shows, one a line, indented by depth.
     */
    public static String texts(View view, String indent) {
        StringBuilder out = new StringBuilder();
        // Both INVISIBLE and GONE end the walk here, so none of a hidden view's children are
        // listed either.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and EditTexts are TextViews too; for a text view two levels below the root this
        // appends, for example, four spaces, then its simple class name, a colon and its text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
