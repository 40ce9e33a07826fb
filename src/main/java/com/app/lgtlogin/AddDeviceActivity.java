package com.app.lgtlogin;

import android.app.Activity;
import android.content.Intent;

/**
 * The device step after login or registration (only for tracker apps, see Activity_LoginForm): in this
 * viewer it opens the screen that adds a tracker to the account, which reads the stored login itself.
 */
public class AddDeviceActivity {

    public static void startActivityForResult(Activity activity, String imei, boolean hosting, int serverId, int requestCode, String login, String password) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.app.rtt.deivcefragments.AddTrackerActivity"), requestCode);
    }
}
