/*
 * Robolectric tests of LockerService's broadcast handling. Each broadcast is sent through the
 * application, the main looper is idled so that the receivers run, and the next started activity
 * shows whether the lock screen was launched. The lock must appear on screen off only while the
 * service runs and the locker preference is on, and it must appear after boot even when no service
 * was started.
 */
package com.telbetra.android.kittylock.animate.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telbetra.android.kittylock.animate.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {

	private static Intent broadcast(String action) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(action));
		// Receivers are delivered on the main looper, so it must be idled before checking what
		// they started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void screenOffShowsTheLockOnlyWhileTheServiceRunsAndTheLockerIsOn() {
		// Before the service is created, screen off starts nothing.
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF));

		ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
		Intent lock = broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(LockerActivity.class.getName(), lock.getComponent().getClassName());
		// The lock is started from a receiver and not from an activity, so its intent must carry
		// FLAG_ACTIVITY_NEW_TASK; the mask isolates that flag from any others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(broadcast(Intent.ACTION_SCREEN_ON));

		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(SettingsFragment.KEY_ENABLE_LOCKER, false).commit();
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF));

		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(SettingsFragment.KEY_ENABLE_LOCKER, true).commit();
		// The preference is turned back on, so only the destroyed service can explain the silence
		// that follows.
		service.destroy();
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF));
	}

	@Test
	public void bootShowsTheLock() {
		Intent lock = broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(LockerActivity.class.getName(), lock.getComponent().getClassName());
	}
}
