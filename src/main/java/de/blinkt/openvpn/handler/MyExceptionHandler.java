/*
 * Installed as a thread's uncaught exception handler, it starts restartClass with the crashed
 * activity's extras in a fresh task, finishes that activity and kills the process.
 */
package de.blinkt.openvpn.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * After an uncaught exception, opens the given activity afresh and ends the crashed process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Class<?> restartClass;

    public MyExceptionHandler(Activity activity, Class<?> restartClass) {
        this.activity = activity;
        this.restartClass = restartClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("MyExceptionHandler", "restarting " + restartClass.getSimpleName(), exception);
        Intent intent = new Intent(activity, restartClass);
        intent.putExtras(activity.getIntent());
        // CLEAR_TASK together with NEW_TASK empties the existing task, so the restarted activity
        // stands alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The start request is already with the system, so the activity comes back in a new
        // process.
        Process.killProcess(Process.myPid());
    }
}
