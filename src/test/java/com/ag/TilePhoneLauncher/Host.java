package com.ag.TilePhoneLauncher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Does what Android and the user do around the launcher: grants, runs the Watcher, taps. */
class Host {

	/**
	 * Index order used by tile(). Index 14 is the last tile, which shows options in 11 and the
	 * dialer in 111.
	 */
	static final int[] TILES = {R.id.btnContact1, R.id.btnContact2, R.id.btnContact3, R.id.btnContact11,
			R.id.btnContact22, R.id.btnContact33, R.id.btnContact111, R.id.btnContact222, R.id.btnContact333,
			R.id.btnContact1111, R.id.btnContact2222, R.id.btnContact3333, R.id.btnContact11111,
			R.id.btnContact22222, R.id.btnContact33333};

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void grantAll() {
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_CALL_LOG);
	}

	/** Creates the real Watcher, hands its binder to bindService and starts its polling. */
	static ServiceController<Watcher> startWatcher() {
		final ServiceController<Watcher> watcher = Robolectric.buildService(Watcher.class).create();
		// The Watcher's own binder is registered, so bindService from MainActivity reaches the
		// real service.
		bindWatcher(watcher.get().onBind(null));
		return watcher.startCommand(0, 1);
	}

	static void bindWatcher(IBinder binder) {
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), Watcher.class), binder);
	}

	/** A first start of the app with the permissions granted, after the Watcher's messages. */
	static ActivityController<MainActivity> launch() {
		grantAll();
		startWatcher();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Three seconds give the Watcher's messages time to move the mode on; SetupTest sees 5
		// turn into 11 in this time.
		run(3);
		return main;
	}

	static void run(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Field modeField() throws Exception {
		final Field mode = MainActivity.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return mode;
	}

	static int mode() throws Exception {
		// null as the target because mode is a static field.
		return modeField().getInt(null);
	}

	/** mode is static and outlives an activity, as it does in one app process; so is the last call time. */
	static void newProcess() throws Exception {
		modeField().setInt(null, 0);
		// Call log rows dated before now count as already seen.
		CallLogObserver.setLastCallTime(System.currentTimeMillis());
	}

	/** A contact as the app saved it before. */
	static void saveContact(int slot, String name, String number) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("contactName_" + slot, name)
				.putString("contactNumber_" + slot, number).commit();
	}

	static ButtonWrapper tile(MainActivity main, int index) {
		return (ButtonWrapper) main.findViewById(TILES[index]);
	}

	static void tap(View view, float x, float y) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// 50 ms between down and up keeps this a tap, well below the long-press timeout.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view) {
		// The centre, so the tap misses the corner that opens the SMS dialog.
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** The text of the last toast, the launcher's own layout or a plain one. */
	static String toast() {
		final Toast toast = ShadowToast.getLatestToast();
		// Custom toasts carry their text in the view's R.id.text; plain ones do not.
		return toast.getView() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	static Notification notification() {
		// Reads the notification posted with id 0.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** What the notification's tap hands to the running launcher. */
	static Intent notificationTap() {
		return shadowOf(notification().contentIntent).getSavedIntent();
	}
}
