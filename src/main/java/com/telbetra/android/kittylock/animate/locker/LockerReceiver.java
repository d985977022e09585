/*
 * Launches LockerActivity in a new task on screen-off and boot broadcasts when the enable-locker
 * preference is true, which is the default. Screen-on and screen-off also record the last screen
 * state in the static wasScreenOn flag. Other actions are ignored.
 */
package com.telbetra.android.kittylock.animate.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telbetra.android.kittylock.animate.SettingsFragment;

public class LockerReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "LockerReceiver";
	private static final boolean IS_DEBUG = false;

	public static boolean wasScreenOn = true;

	private SharedPreferences settings;
	private boolean enableLocker;

	@Override
	public void onReceive(Context context, Intent intent) {
		String receive = intent.getAction();
		settings = context.getSharedPreferences(SettingsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);
		// Read on every broadcast, so a changed preference applies at the next screen-off or boot.
		enableLocker = settings.getBoolean(SettingsFragment.KEY_ENABLE_LOCKER, true);

		if (receive.equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;

			startLocker(context);

		} else if (receive.equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;

		} else if (receive.equals(Intent.ACTION_BOOT_COMPLETED)) {
			startLocker(context);
		}
	}

	private void startLocker(Context context) {
		if (enableLocker) {
			Intent lockerIntent = new Intent(context, LockerActivity.class);
			// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP clears
			// activities above an existing LockerActivity in that task.
			lockerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(lockerIntent);
		}
	}
}
