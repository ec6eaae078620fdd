/*
 * Keeps the last state, message, resource id and level, plus the last byte totals, in static
 * fields behind the class lock. updateStateString and updateByteCount store the new values, log
 * the state and call copies of the listener lists. isVPNActive and getLastCleanLogMessage answer
 * from the stored state.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The VPN's current state and traffic, handed to every listener; state lines also go to the log
 * file in the cache folder once initLogCache has named it.
 */
public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();
    /**
     * Before any update the state is NOPROCESS and not connected, which is what an early listener
     * hears.
     */
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn, mLastOut;
    private static File mLogFile;

    public static synchronized void initLogCache(File cacheDir) {
        mLogFile = new File(cacheDir, "vpnlog.txt");
    }

    /**
     * A new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is kept once and not called again.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            // This runs on the caller's thread while holding the class lock.
            listener.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
        }
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized boolean isVPNActive() {
        // Connecting and paused count as active; only LEVEL_NOTCONNECTED does not.
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized String getLastCleanLogMessage(Context context) {
        return context.getString(mLastStateResId);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = message;
        mLastStateResId = resId;
        mLastLevel = level;
        log(state + " " + message);
        // Iterating over a copy lets a listener remove itself from inside its callback; calls come
        // on the updating thread.
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        // Diffs are taken against the previous call: totals of 1000 and 200 followed by 1500 and
        // 260 give 500 and 60. The first call's diffs equal its totals, since both fields start at
        // 0.
        long diffIn = in - mLastIn, diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : new ArrayList<>(byteCountListeners)) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    private static void log(String line) {
        Log.i("VpnStatus", line);
        if (mLogFile != null) {
            // Each line reopens the file in append mode, and a write error is logged and dropped.
            // Until initLogCache runs, only logcat gets the line.
            try (FileWriter writer = new FileWriter(mLogFile, true)) {
                writer.write(System.currentTimeMillis() + " " + line + "\n");
            } catch (IOException e) {
                Log.e("VpnStatus", "log cache", e);
            }
        }
    }
}
