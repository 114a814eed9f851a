/*
 * Starts MainActivity as on a first run and checks setup: the permission prompts, filling tiles
 * from the contact picker, clearing and renaming tiles, the notification's mode switch, and the
 * settings and help screens. Contacts come from a TableProvider registered under the contacts
 * authority. That provider ignores the URI, so the data id in a picker result only has to form a
 * content URI. Results of pickers, prompts and settings are fed back by hand through
 * receiveResult.
 */
package com.ag.TilePhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of setup mode: start, choosing, clearing and renaming tiles, restart, modes, settings, help. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/** A first start, then Ann chosen for the first tile from the contacts picker. */
	private void chooseAnn(String number) {
		// After Host.launch with no contacts the mode is 11, where a tap on an empty tile starts
		// ACTION_PICK.
		controller = Host.launch();
		main = controller.get();
		// Registered after launch with a single row, so any picked data URI returns this number
		// and name.
		TableProvider.register("com.android.contacts", "data1, display_name").add(number, "Ann");
		Host.tap(Host.tile(main, 0));
		final ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Paused before the result and resumed after it, as around a real picker.
		controller.pause();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		controller.resume();
	}

	/** The user accepts the prompt, which Android answers through the activity's result. */
	private static void accept(ShadowActivity shadow, String permission) {
		// Granted first, so later permission checks agree with the result delivered below.
		shadowOf(Host.app()).grantPermissions(permission);
		// The result carries the permission names and grant codes, which the activity takes as the
		// answer to its request.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
	}

	@Test
	public void startAsksForCallsThenTextsThenReachesSetup() throws Exception {
		// Unlike Host.launch, no permissions are granted here, so the activity asks for them.
		Host.startWatcher();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		final ShadowActivity shadow = shadowOf(main);
		assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
		// Before CALL_PHONE is granted, a tap only shows the Sorry toast.
		Host.tap(Host.tile(main, 0));
		assertEquals(main.getString(R.string.Sorry), Host.toast());

		accept(shadow, Manifest.permission.CALL_PHONE);
		assertEquals(Manifest.permission.SEND_SMS, shadow.getLastRequestedPermission().requestedPermissions[0]);
		accept(shadow, Manifest.permission.SEND_SMS);
		// The mode is 5 after both grants and 11 within three seconds, by which time tile 14 shows
		// the options label.
		assertEquals(5, Host.mode());
		Host.run(3);
		assertEquals(11, Host.mode());
		assertEquals(main.getString(R.string.options), Host.tile(main, 14).getText().toString());
	}

	@Test
	public void aPickedContactFillsTheTileAndOneWithoutNumberIsToldOf() {
		chooseAnn("555-1234");
		assertEquals("Ann", Host.tile(main, 0).getText().toString());
		assertEquals("555-1234", Host.tile(main, 0).getPhoneNumber());

		// A second provider under the contacts authority answers with a row whose number is empty.
		TableProvider.register("com.android.contacts", "data1, display_name").add("", "Bob");
		Host.tap(Host.tile(main, 1));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/2")));
		assertTrue(ShadowToast.showedToast("Number missing in contact !"));
		assertEquals("", Host.tile(main, 1).getPhoneNumber());
	}

	@Test
	public void aTapOnAFilledTileInSetupClearsIt() {
		chooseAnn("555-1234");
		// In setup, a tap on a filled tile clears it at once.
		Host.tap(Host.tile(main, 0));
		assertEquals(main.getString(R.string.chooseContact), Host.tile(main, 0).getText().toString());
		assertEquals("", Host.tile(main, 0).getPhoneNumber());
		// The cleared number is stored as an empty string rather than removed; with the default
		// null, this assertion would fail.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("contactNumber_0", null));
	}

	private void rename(String name) {
		// The long press opens an AlertDialog whose view is the EditText. The idle after the
		// positive button runs whatever the click posted.
		Host.tile(main, 0).performLongClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongPressRenamesTheTileButNotToNothing() {
		chooseAnn("555-1234");
		rename("Mum");
		assertEquals("Mum", Host.tile(main, 0).getText().toString());
		assertEquals("Mum", PreferenceManager.getDefaultSharedPreferences(main).getString("contactName_0", null));
		// An empty name is refused, so the tile keeps Mum.
		rename("");
		assertEquals("Mum", Host.tile(main, 0).getText().toString());
	}

	@Test
	public void tilesAndSettingsComeBackAfterARestart() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("showSms", true).commit();
		chooseAnn("555-1234");
		// Destroying the activity and then calling newProcess stand in for the process ending.
		// Preferences survive within the test, but static state does not.
		controller.pause().stop().destroy();
		Host.newProcess();

		main = Host.launch().get();
		assertEquals("Ann", Host.tile(main, 0).getText().toString());
		assertEquals("555-1234", Host.tile(main, 0).getPhoneNumber());
		// The gradient shows that showSms, set before the first launch, was read again on the
		// second.
		assertEquals(R.drawable.gradient, Host.tile(main, 0).getCurrentBkResource());
	}

	@Test
	public void theNotificationSwitchesModesOnlyWithContactsAndAfterConfirming() throws Exception {
		controller = Host.launch();
		// With no contact set, the notification tap gives the SetSomeContacts toast and the mode
		// stays 11.
		controller.newIntent(Host.notificationTap());
		assertEquals(controller.get().getString(R.string.SetSomeContacts), ShadowToast.getTextOfLatestToast());
		assertEquals(11, Host.mode());

		// chooseAnn launches again and replaces both controller and main, so the intents that
		// follow go to the new activity.
		chooseAnn("555-1234");
		controller.newIntent(Host.notificationTap());
		assertEquals(111, Host.mode());
		assertEquals(main.getString(R.string.dialer), Host.tile(main, 14).getText().toString());

		// A tap while already in 111 does not switch modes. Instead it adds a bar as the
		// container's last child, holding the ChangingToSetup text and, as its second child, the
		// button that confirms.
		controller.newIntent(Host.notificationTap());
		assertEquals(111, Host.mode());
		final ViewGroup container = (ViewGroup) main.findViewById(R.id.container);
		final ViewGroup bar = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
		assertEquals(main.getString(R.string.ChangingToSetup), ((TextView) bar.getChildAt(0)).getText().toString());
		bar.getChildAt(1).performClick();
		assertEquals(11, Host.mode());
		assertEquals(main.getString(R.string.options), Host.tile(main, 14).getText().toString());
	}

	private SettingsActivity openSettings() {
		// In setup, tile 14 opens the settings under request code 44. The idle lets the preference
		// list fill before items are clicked.
		Host.tap(Host.tile(main, 14));
		final ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(44, open.requestCode);
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void theLauncherFollowsTheSettingsOnReturn() throws Exception {
		chooseAnn("555-1234");
		final ListView options = openSettings().getListView();
		options.performItemClick(null, 0, 0); // showDialer off
		options.performItemClick(null, 1, 0); // showSms on
		// The result carries no data. MainActivity loads the flags on return, and that turns tile
		// 0 to the gradient.
		shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
		assertEquals(R.drawable.gradient, Host.tile(main, 0).getCurrentBkResource());

		controller.newIntent(Host.notificationTap());
		assertEquals(111, Host.mode());
		// With showDialer off, tile 14 is hidden altogether in mode 111.
		assertEquals(View.GONE, Host.tile(main, 14).getVisibility());
	}

	@Test
	public void theHelpEntryOpensTheFaqWithItsRows() {
		main = Host.launch().get();
		final SettingsActivity settings = openSettings();
		// Item 2 of the settings list is the help entry.
		settings.getListView().performItemClick(null, 2, 0);
		final Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		final HelpActivity faq = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// Rows are found by name, textView1 up to textView followed by faqCount, through
		// getIdentifier, and each must hold text.
		for (int row = 1; row <= faq.faqCount; row++) {
			final int id = faq.getResources().getIdentifier("textView" + row, "id", faq.getPackageName());
			assertFalse(((TextView) faq.findViewById(id)).getText().toString().isEmpty());
		}
		assertEquals(faq.getString(R.string.faq), ((TextView) faq.findViewById(R.id.textView1)).getText().toString());
	}
}
