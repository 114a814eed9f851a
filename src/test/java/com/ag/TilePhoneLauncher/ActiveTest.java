/*
 * Drives MainActivity through Robolectric after Host has granted the permissions, started the
 * Watcher and idled the main looper, then checks what the activity starts, sends or stores. Each
 * test begins from the static state that the @Before method resets, with Ann saved in slot 0, so a
 * launch finds tile 0 filled. Outgoing calls and dialer openings are read one at a time from the
 * shadow's queue of started activities. The test feeds their results back by hand, in the order
 * the activity expects them. Missed calls come from a TableProvider registered under the call log
 * authority.
 */
package com.ag.TilePhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of active mode: calling, texting, dialing, missed calls, the reset-call message, Back. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTest {

	/**
	 * Kept in fields because some tests drive the lifecycle (pause, stop, restart, resume) after
	 * the launch.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/**
	 * Static mode and last call time otherwise carry over between tests in one JVM. Ann is written
	 * before any launch, so the tiles start filled.
	 */
	@Before
	public void annIsSet() throws Exception {
		Host.newProcess();
		Host.saveContact(0, "Ann", "555-1234");
	}

	private void launch() throws Exception {
		controller = Host.launch();
		main = controller.get();
		// Fails early if the Watcher's messages did not bring the launcher to mode 111 within the
		// three seconds that Host.launch idles.
		assertEquals(111, Host.mode());
	}

	private Intent assertCalled(String number) {
		// Pops the next started-for-result intent, so two calls in a row check two separate
		// starts. If nothing was started, reading call.intent throws.
		final ShadowActivity.IntentForResult call = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		assertEquals("tel:" + number, call.intent.getDataString());
		return call.intent;
	}

	@Test
	public void aTapCallsTheContactAndTheReturnGoesBackToActiveMode() throws Exception {
		launch();
		Host.tap(Host.tile(main, 0));
		assertCalled("555-1234");
		// Mode moves to 444 once the call intent has been started.
		assertEquals(444, Host.mode());

		// While the call is placed, a tap keeps the tile as it is and calls it again.
		Host.tap(Host.tile(main, 0));
		assertEquals("Ann", Host.tile(main, 0).getText().toString());
		// The saved name is checked too, so a tap in this mode must leave the stored contact as it
		// is.
		assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(main).getString("contactName_0", null));
		// Answering the second call's intent with RESULT_OK is what sends the mode back to 111.
		shadowOf(main).receiveResult(assertCalled("555-1234"), Activity.RESULT_OK, null);
		assertEquals(111, Host.mode());
	}

	@Test
	public void withTextsOnATapInTheCornerSendsAnSms() throws Exception {
		// Written with commit before launch, so the activity finds the flag at start.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("showSms", true).commit();
		launch();
		// The point (2,2) lies inside the corner that isInCorner accepts: a quarter of the shorter
		// side, which is 30 pixels on the 200 by 120 tile in RulesTest.
		Host.tap(Host.tile(main, 0), 2, 2);
		// The corner tap opens a dialog instead of a call. Its text field and OK button send the
		// text through SmsManager, whose shadow records the last message.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.smsText)).setText("On my way");
		dialog.findViewById(R.id.buttonOK).performClick();
		final ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-1234", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());
	}

	private ActivityController<DialerActivity> openDialer() {
		// Tile 14 is the last tile. In this mode it opens the dialer under request code 22, and
		// the test builds DialerActivity from that same intent.
		Host.tap(Host.tile(main, 14));
		final ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(22, open.requestCode);
		return Robolectric.buildActivity(DialerActivity.class, open.intent).setup();
	}

	private static String display(DialerActivity dialer) {
		return ((TextView) dialer.findViewById(R.id.phoneNumber)).getText().toString();
	}

	@Test
	public void theDialerCallsTheNumberKeepsItAndOpensAgainAfterBack() throws Exception {
		launch();
		final ActivityController<DialerActivity> first = openDialer();
		final DialerActivity dialer = first.get();
		// Three presses of btnContact22 and one of btnContact1 type 5551. End then removes the
		// last digit, which leaves 555.
		for (int key : new int[]{R.id.btnContact22, R.id.btnContact22, R.id.btnContact22, R.id.btnContact1})
			dialer.findViewById(key).performClick();
		dialer.findViewById(R.id.buttonHangUp).performClick();
		assertEquals("555", display(dialer));
		dialer.findViewById(R.id.buttonCall).performClick();
		assertTrue(dialer.isFinishing());
		// The finished dialer's result is not delivered by itself. The test pauses the dialer and
		// hands its result code and intent to MainActivity, which then starts the call.
		first.pause();
		shadowOf(main).receiveResult(new Intent(main, DialerActivity.class), shadowOf(dialer).getResultCode(),
				shadowOf(dialer).getResultIntent());
		shadowOf(main).receiveResult(assertCalled("555"), Activity.RESULT_OK, null);

		// A new dialer shows 555 again, so the number outlived the first dialer.
		assertEquals("555", display(openDialer().get()));
		// Back from the dialer keeps active mode: its tile opens the dialer again.
		shadowOf(main).receiveResult(new Intent(main, DialerActivity.class), Activity.RESULT_CANCELED, null);
		openDialer();
	}

	@Test
	public void endDeletesAndClosesOnAnEmptyNumberAndItsLongPressKeepsTheNumber() throws Exception {
		launch();
		final DialerActivity dialer = openDialer().get();
		dialer.findViewById(R.id.btnContact3333).performClick();
		dialer.findViewById(R.id.buttonHangUp).performClick();
		// btnContact3333 types one digit and End deletes it. A second End on the empty display
		// closes the dialer.
		assertEquals("", display(dialer));
		dialer.findViewById(R.id.buttonHangUp).performClick();
		assertTrue(dialer.isFinishing());
		// Because the default is true, this passes only if the result carries preformCall set to
		// false.
		assertFalse(shadowOf(dialer).getResultIntent().getBooleanExtra("preformCall", true));

		// Built without an intent, as a second dialer within the same test.
		final ActivityController<DialerActivity> second = Robolectric.buildActivity(DialerActivity.class).setup();
		second.get().findViewById(R.id.btnContact1).performClick();
		second.get().findViewById(R.id.btnContact2).performClick();
		final View end = second.get().findViewById(R.id.buttonHangUp);
		// A long press by hand: ACTION_DOWN, one second on the main looper so the long-press timer
		// can fire, then ACTION_UP with an event time 1000 ms later.
		final long now = SystemClock.uptimeMillis();
		end.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Host.run(1);
		end.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(second.get().isFinishing());
		// The dialer is paused before the preference is read. The stored value 12 is the digits
		// that were typed, kept although End was held.
		second.pause();
		assertEquals("12", PreferenceManager.getDefaultSharedPreferences(main).getString("lastDialedNumber", null));
	}

	@Test
	public void aNewMissedCallMarksOnlyTheTileOfItsNumber() throws Exception {
		Host.saveContact(1, "Bob", "555 9876");
		launch();
		final long now = System.currentTimeMillis();
		// Of the three rows, only the first passes the observer's query, because it is missed and
		// dated after the last call time that newProcess set. The second is a minute too old and
		// the third is incoming.
		TableProvider.register(CallLog.AUTHORITY, "number TEXT, date INTEGER, type INTEGER")
				.add("5551234", now + 1000, CallLog.Calls.MISSED_TYPE)
				.add("5559876", now - 60000, CallLog.Calls.MISSED_TYPE)
				.add("5559876", now + 1000, CallLog.Calls.INCOMING_TYPE);
		// While the activity is paused, the change notification leaves tile 0 on its plain
		// background.
		controller.pause();
		main.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		Host.run(1);
		assertEquals(R.drawable.btnblue, shadowOf(Host.tile(main, 0).getBackground()).getCreatedFromResId());

		// After a full stop and restart, the same notification marks tile 0, so 5551234 is
		// expected to match the saved 555-1234. Tile 1 stays plain because both rows with Bob's
		// digits are filtered out.
		controller.stop().restart().resume();
		main.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		Host.run(1);
		assertEquals(R.drawable.btnmissed, shadowOf(Host.tile(main, 0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btnblue, shadowOf(Host.tile(main, 1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aResetCallMessageEndsTheCallAndReturnsToActiveMode() throws Exception {
		// The test is the Watcher here: it keeps the launcher's reply messenger and answers on it.
		final Message[] last = new Message[1];
		// This Messenger's binder is returned for bindService in place of the Watcher, so whatever
		// the launcher sends to the Watcher lands in this handler.
		Host.bindWatcher(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// once handleMessage returns. The copy keeps replyTo.
				last[0] = Message.obtain(msg);
			}
		}).getBinder());
		Host.grantAll();
		// There is no startWatcher here. run(1) lets the activity bind and send its first message,
		// whose replyTo the test then answers with startup_state.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Host.run(1);
		last[0].replyTo.send(Message.obtain(null, WatcherHandler.startup_state));
		Host.run(1);
		assertEquals(111, Host.mode());
		Host.tap(Host.tile(main, 0));
		assertEquals(444, Host.mode());

		// reset_call_state, sent on the launcher's reply messenger, moves the mode from 444 back
		// to 111.
		last[0].replyTo.send(Message.obtain(null, WatcherHandler.reset_call_state));
		Host.run(1);
		assertEquals(111, Host.mode());
	}

	/** Another launcher beside this one; it comes first, and so is the default, with a higher priority. */
	private static void installOtherHome(int priority) {
		final ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "org.other.home";
		home.activityInfo.name = "org.other.home.Home";
		home.priority = priority;
		// Registered for the MAIN and HOME intent, so the package manager resolves it beside this
		// launcher.
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	@Test
	public void backClosesTheLauncherAndHandsHomeToTheOtherLauncher() throws Exception {
		installOtherHome(-1);
		launch();
		// With priority -1 the other launcher ranks below this one, so the warning flag stays
		// false.
		assertFalse(main.warnedNotDefault);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back cancels the notification, unbinds from the Watcher, stops it and starts the other
		// launcher's home activity.
		assertNull(Host.notification());
		assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
		assertEquals(Watcher.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals("org.other.home.Home", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void whenAnotherLauncherIsTheDefaultItWarnsAndBackFinishes() throws Exception {
		installOtherHome(1);
		launch();
		// Priority 1 puts the other launcher first, so launch shows the custom toast, and Back
		// then only finishes the activity.
		assertTrue(ShadowToast.showedCustomToast("TilePhone NOT set as launcher !!!", R.id.text));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
