/*
 * Checks the plain rules that the active and setup tests rest on, most of them without a full
 * launch: mode transitions, line fitting and corner geometry of tiles, the choice of background,
 * and how many dialed digits show. Private state such as singleLine is read by reflection.
 */
package com.ag.TilePhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The rules the jobs rest on: mode changes, when contacts count as set, the tiles' rules, the dialer's display. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void transitionModeTakesOnlyTheAllowedMoves() {
		// Every case returns one of its two arguments: the second when the move is taken, the
		// first when it is refused. So 22 can move to 111 but 11 cannot, and 444 moves to 11 but
		// not to 111.
		assertEquals(0, MainActivity.transitionMode(11, 0));
		assertEquals(11, MainActivity.transitionMode(11, 5));
		assertEquals(22, MainActivity.transitionMode(22, 11));
		assertEquals(11, MainActivity.transitionMode(444, 11));
		assertEquals(22, MainActivity.transitionMode(111, 22));
		assertEquals(11, MainActivity.transitionMode(11, 111));
		assertEquals(111, MainActivity.transitionMode(22, 111));
		assertEquals(444, MainActivity.transitionMode(444, 111));
		assertEquals(111, MainActivity.transitionMode(111, 222));
		assertEquals(444, MainActivity.transitionMode(11, 444));
		assertEquals(111, MainActivity.transitionMode(111, 555));
	}

	@Test
	public void theLastTileDoesNotCountAsAContact() throws Exception {
		Host.newProcess();
		final MainActivity main = Host.launch().get();
		// With no contacts saved the answer is false. Setting only tile 14 keeps it false, and a
		// number on tile 13 alone is enough to make it true.
		assertFalse(main.allContactsSet());
		Host.tile(main, 14).setPhoneNumber("1");
		assertFalse(main.allContactsSet());
		Host.tile(main, 13).setPhoneNumber("555");
		assertTrue(main.allContactsSet());
	}

	private static ButtonWrapper tile(String name, String number) {
		final ButtonWrapper tile = new ButtonWrapper(Host.app());
		tile.setText(name);
		tile.setPhoneNumber(number);
		// Runs after the text and number are set, so the tile's own line setting already reflects
		// them before any row update.
		tile.updateMaxLines();
		return tile;
	}

	private static boolean singleLine(ButtonWrapper tile) throws Exception {
		final Field singleLine = ButtonWrapper.class.getDeclaredField("singleLine");
		singleLine.setAccessible(true);
		return (Boolean) singleLine.get(tile);
	}

	@Test
	public void aRowStaysOnOneLineWhileItsNamesFitTheirShare() throws Exception {
		final ButtonWrapper[] tiles = {tile("x", ""), tile("y", ""), tile("z", ""),
				tile("Ann", "1"), tile("Bob", "2"), tile("", "")};
		// Tiles 0 to 2 have no number. Tiles 3 and 4 are the counted ones, and tile 5 is empty.
		ButtonWrapper.updateRowLines(tiles, 4, true);
		assertTrue(singleLine(tiles[3]));
		assertFalse(singleLine(tiles[5])); // an empty tile keeps its own
		// Integer division gives 15 / 2 = 7, and Robert has 6 characters, so tile 3 can stay
		// single-line.
		tiles[4].setText("Robert"); // two counted tiles share 15 characters: 7 each
		ButtonWrapper.updateRowLines(tiles, 5, true);
		assertTrue(singleLine(tiles[3]));
		// With the last argument false, the row is not put on one line.
		ButtonWrapper.updateRowLines(tiles, 3, false);
		assertFalse(singleLine(tiles[3]));

		tiles[3].setMaxLines(3); // kept as it is, and counted
		ButtonWrapper.updateRowLines(tiles, 3, true);
		assertFalse(singleLine(tiles[3]));
		// Integer division gives 15 / 3 = 5, so Rob with 3 characters fits and Robert with 6 does
		// not.
		tiles[5].setPhoneNumber("3"); // three counted tiles: 5 each
		tiles[4].setText("Rob");
		ButtonWrapper.updateRowLines(tiles, 3, true);
		assertTrue(singleLine(tiles[4]));
		tiles[4].setText("Robert");
		ButtonWrapper.updateRowLines(tiles, 3, true);
		assertFalse(singleLine(tiles[4]));
	}

	@Test
	public void theCornerIsAQuarterOfTheShorterSide() {
		final ButtonWrapper tile = tile("Ann", "555");
		// The shorter side is 120 and a quarter of it is 30. The checks show both coordinates must
		// be below 30: (29,29) is in, and 30 on either axis is out.
		tile.layout(0, 0, 200, 120);
		assertTrue(tile.isInCorner(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 29, 29, 0)));
		assertFalse(tile.isInCorner(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 10, 0)));
		assertFalse(tile.isInCorner(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 30, 0)));
		assertFalse(tile.isInCorner(null));
	}

	@Test
	public void onlyATileWithARealNumberGetsTheTextingBackground() {
		assertEquals(R.drawable.gradient, background(tile("Ann", "555"), true));
		assertEquals(R.drawable.btnblue, background(tile("Ann", "555"), false));
		// A number of 1 does not get the gradient, even when the gradient is asked for.
		assertEquals(R.drawable.btnblue, background(tile("Dialer", "1"), true));
	}

	private static int background(ButtonWrapper tile, boolean useGradient) {
		tile.setCurrentBkResource(useGradient);
		return tile.getCurrentBkResource();
	}

	@Test
	public void theDialerShowsTheLastDigitsThatFit() {
		final String number = "12345678901234567890";
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("lastDialedNumber", number).commit();
		final DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		// The focus change is delivered by hand before the key press, and maxDigits is only
		// checked afterwards.
		dialer.onWindowFocusChanged(true);
		dialer.findViewById(R.id.btnContact2).performClick();
		final String shown = ((TextView) dialer.findViewById(R.id.phoneNumber)).getText().toString();
		assertTrue(dialer.maxDigits >= 8 && dialer.maxDigits <= 14);
		// The display holds the last maxDigits characters of the 21-character string. For example,
		// with maxDigits 10, substring(11) gives 2345678902.
		assertEquals((number + "2").substring(number.length() + 1 - dialer.maxDigits), shown);
	}
}
