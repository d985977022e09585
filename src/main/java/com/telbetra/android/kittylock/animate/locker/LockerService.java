/*
 * Registers one LockerReceiver in onCreate and unregisters it in onDestroy, so the receiver lives
 * exactly as long as this service instance.
 */
package com.telbetra.android.kittylock.animate.locker;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps LockerReceiver registered for screen off and on, which reach no manifest receiver, while
 * it runs.
 */
public class LockerService extends Service {
	private LockerReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		receiver = new LockerReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. That runs
		// onCreate again and re-registers the receiver. The start intent itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
