/*
 * Stand-in for the permissions library that no registry here serves: only the members this
 * app calls. Checks permissions and, from an Activity, asks for the missing ones.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class b {

    private b() {
    }

    /**
     * Calls the handler when every permission is granted. Otherwise an Activity asks for them,
     * and the user repeats the action once they are granted.
     *
     * @param context     the caller
     * @param permissions the permissions needed
     * @param rationale   unused by this stand-in
     * @param options     unused by this stand-in
     * @param handler     run when every permission is granted
     */
    public static void a(Context context, String[] permissions, String rationale, Object options, a handler) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                // A context that is not an Activity returns here without asking anything, unlike
                // the library, which asks from any context through its own Activity.
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(permissions, 1);
                }
                return;
            }
        }
        handler.a();
    }
}
