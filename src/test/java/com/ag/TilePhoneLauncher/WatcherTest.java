/*
 * Runs the real Watcher service through Host and checks what it posts and starts: the
 * notification's texts and tap intent, and how often it brings MainActivity back while other
 * packages are on top. Foreground apps are faked through the shadow task list and usage events.
 * Starts are counted by draining the queue of started activities after idling the looper.
 * WatcherHandler is tested directly, with messages built here.
 */
package com.ag.TilePhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** The Watcher's jobs: the status notification and bringing the launcher back; its handler's rules. */
@RunWith(RobolectricTestRunner.class)
public class WatcherTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	private static String notificationText(String extra) {
		return Host.notification().extras.getCharSequence(extra).toString();
	}

	@Test
	public void theNotificationTellsWhetherCallsAreEnabledAndOpensTheLauncher() throws Exception {
		// A first run with no contacts, ended before Ann is saved. The second launch is the one
		// that is checked.
		Host.launch().pause().stop().destroy();
		Host.saveContact(0, "Ann", "555-1234");
		Host.newProcess();
		final Context app = Host.launch().get();
		assertEquals(app.getString(R.string.phone_calls_enabled), notificationText(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.menu_to_disable), notificationText(Notification.EXTRA_TEXT));
		final Intent tap = Host.notificationTap();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(33, tap.getIntExtra("Action", 0));
	}

	/** As on a current phone: the task list holds only the launcher's own task, the usage events tell the rest. */
	private static void onTop(String packageName) {
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.app(), MainActivity.class);
		// Only the launcher's own task is listed. The latest foreground event, one millisecond
		// old, names the package that is on top.
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		shadowOf((UsageStatsManager) Host.app().getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/** How often the Watcher started the launcher in that many seconds. */
	private static int launcherStarts(long seconds) {
		Host.run(seconds);
		int starts = 0;
		// Drains every started intent, so each call counts only the starts since the previous
		// call.
		for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null; )
			if (MainActivity.class.getName().equals(started.getComponent().getClassName()))
				starts++;
		return starts;
	}

	@Test
	public void inActiveModeItBringsTheLauncherBackPastTwoGoogleAppsUntilTheDialerIsUp() throws Exception {
		Host.saveContact(0, "Ann", "555-1234");
		Host.grantAll();
		final ServiceController<Watcher> watcher = Host.startWatcher();
		Robolectric.buildActivity(MainActivity.class).setup();
		onTop(Host.app().getPackageName());
		launcherStarts(3);
		// The first three seconds bring mode 111, and any starts during them are discarded.
		assertEquals(111, Host.mode());

		onTop("com.google.android.youtube");
		assertEquals(0, launcherStarts(1));
		// With that app on top there is no start in the first second, then four starts in the next
		// two seconds.
		assertEquals(4, launcherStarts(2));

		onTop("org.other.app");
		// After a second start command, another app on top gets three launcher starts in two
		// seconds.
		watcher.startCommand(0, 2);
		assertEquals(3, launcherStarts(2));

		onTop("com.android.phone");
		launcherStarts(1);
		onTop("org.other.app");
		// Once the phone app has been on top, another app on top gets no launcher start for two
		// seconds.
		assertEquals(0, launcherStarts(2));
	}

	@Test
	public void itsHandlerKeepsTheLastKnownStateAndTheFirstSender() {
		final WatcherHandler handler = new WatcherHandler(null);
		final Messenger first = new Messenger(new Handler(Looper.getMainLooper()));
		final Messenger second = new Messenger(new Handler(Looper.getMainLooper()));
		handler.handleMessage(message(WatcherHandler.default_state, first));
		handler.handleMessage(message(999, second));
		// A message with what 999 changes neither the state nor the messenger.
		assertEquals(WatcherHandler.default_state, handler.getState());
		assertSame(first, handler.getMessenger());

		handler.handleMessage(message(WatcherHandler.startup_state, second));
		// startup_state replaces the messenger with its sender but leaves the state unchanged.
		assertEquals(WatcherHandler.default_state, handler.getState());
		assertSame(second, handler.getMessenger());
		handler.handleMessage(message(WatcherHandler.close_state, first));
		// close_state is stored as the state, whichever messenger sent it.
		assertEquals(WatcherHandler.close_state, handler.getState());
	}

	private static Message message(int what, Messenger replyTo) {
		final Message message = Message.obtain(null, what);
		message.replyTo = replyTo;
		return message;
	}
}
