/*
 * A portrait keypad screen that builds a number to dial from fourteen tile buttons and returns it
 * to its caller as an activity result. Tapping a digit appends the button's text, plays a matching
 * tone and refreshes the display. The display shows only as many trailing digits as fit its width.
 * Call returns the number with a call request. End or Back removes the last digit, and on an empty
 * number they return without a call. The number is saved to default shared preferences on pause
 * and read back on start, so it survives between visits.
 */
package com.ag.TilePhoneLauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DialerActivity extends Activity {

	private TextView display;
	protected int maxDigits = 14;
	/**
	 * Indices 0 to 8 hold digits 1 to 9, 9 is star, 10 is zero, 11 is hash, 12 is Call and 13 is
	 * End; onDigitPressed depends on this order.
	 */
	private final ButtonWrapper[] buttons = new ButtonWrapper[14];
	private String dialedNumber = "";
	private long lastTapTime = 0;
	private static long lastPressTime;
	MediaPlayer tonePlayer = null;

	private void updateDisplay() {
		display.setText(visibleDigits());
	}

	private void onDigitPressed(final int viewid) {

		// The button's position in the array, found by matching its view id, decides what the
		// press does.
		int digitIndex = 0;
		ButtonWrapper b = null;
		for (final ButtonWrapper bs : buttons) {
			if (bs.getId() == viewid) {
				b = bs;
				break;
			}
			digitIndex += 1;
		}

		if (b != null) {
			if( digitIndex == 12 ){
				//CALL button pressed
				if( dialedNumber.length() > 0 ){
					returnResult(true);//call and finish
					finish();
				}
			}else if ( digitIndex == 13) {
				//END button pressed
				deleteDigit();
			} else {
				dialedNumber += b.getText();
				
			// dial tone feedback using the sounds in the res/raw resources folder 
				if(tonePlayer != null){
					tonePlayer.release();
					tonePlayer=null;
				}
				
				// Indices 0 to 8 pick a tone by adding the index to the first digit resource, so
				// index 4, the digit 5, adds 4. Star, zero and hash are chosen one by one.
				if(digitIndex < 9)
					tonePlayer = MediaPlayer.create(this, R.raw.dtmf_1 + digitIndex);//DTMF_1 is the id of the first sound resource in the set
				else if( digitIndex == 10)
					tonePlayer = MediaPlayer.create(this, R.raw.dtmf_0);
				else if( digitIndex == 9)
					tonePlayer = MediaPlayer.create(this, R.raw.dtmf_star);
				else if( digitIndex == 11)
					tonePlayer = MediaPlayer.create(this, R.raw.dtmf_hash);
				
				if(tonePlayer!=null)
					tonePlayer.start();
			}

			updateDisplay();
		}
	}
	
	/**
	 * The caller receives the number, whether to place a call, and an Action extra of 0.
	 */
	private void returnResult(Boolean preformCall){

		final Intent returningData = new Intent();
		returningData.putExtra("numberToDial", dialedNumber );
		returningData.putExtra("preformCall", preformCall);
		returningData.putExtra("Action", 0);
		setResult(RESULT_OK,returningData);
	}
	
	private void deleteDigit() {

		final int len = dialedNumber.length();
		if (len > 0) {
			// Each press removes one character; pressing again on an already empty number closes
			// the screen without a call.
			dialedNumber = dialedNumber.substring(0, len - 1);
		} else {
			returnResult(false);
			finish();
		}
	}

	private String visibleDigits(){
		int len;
		String rval="";

		if(dialedNumber != null){
			len = dialedNumber.length();
			// With maxDigits 14, a 16-digit number shows only its last 14 digits.
			rval = len > maxDigits ? dialedNumber.substring( len-maxDigits, len) : dialedNumber;
		}
		return rval;
	}

	private void saveNumber() {

		final Context applicationContext = getApplicationContext();
		if (applicationContext != null) {

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			if (prefs != null) {
				// save the string variable
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lastDialedNumber", dialedNumber);

				// commit changes
				editor.commit();
			}
		}
	}

	private void loadNumber() {
		
		final Context applicationContext = getApplicationContext();
		if (applicationContext != null) {
			try {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				if (prefs != null) {
					// The current number serves as the default, so it stays as it is when nothing
					// was saved.
					dialedNumber = prefs.getString("lastDialedNumber", dialedNumber);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_dial);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		buttons[0] = (ButtonWrapper) findViewById(R.id.btnContact1);
		buttons[1] = (ButtonWrapper) findViewById(R.id.btnContact2);
		buttons[2] = (ButtonWrapper) findViewById(R.id.btnContact3);

		buttons[3] = (ButtonWrapper) findViewById(R.id.btnContact11);
		buttons[4] = (ButtonWrapper) findViewById(R.id.btnContact22);
		buttons[5] = (ButtonWrapper) findViewById(R.id.btnContact33);

		buttons[6] = (ButtonWrapper) findViewById(R.id.btnContact111);
		buttons[7] = (ButtonWrapper) findViewById(R.id.btnContact222);
		buttons[8] = (ButtonWrapper) findViewById(R.id.btnContact333);
		buttons[9] = (ButtonWrapper) findViewById(R.id.btnContact1111);
		buttons[10] = (ButtonWrapper) findViewById(R.id.btnContact2222);
		buttons[11] = (ButtonWrapper) findViewById(R.id.btnContact3333);
		
		buttons[12] = (ButtonWrapper) findViewById(R.id.buttonCall);
		buttons[13] = (ButtonWrapper) findViewById(R.id.buttonHangUp);	

		display = (TextView) findViewById(R.id.phoneNumber);

		// setup key-presses on all keys
		for (final ButtonWrapper b : buttons) {
			b.setMaxLines(1); // single line

			// Keys with text turn off the system click sound, because onDigitPressed plays its own
			// tone for them.
			if(b.getText().length() > 0 )	
				b.setSoundEffectsEnabled(false);// No automatic playing, tone depends on the button position
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDigitPressed(v.getId());
				}
			});
		}
	
		// A long press on End leaves at once without a call, whatever digits have been entered.
		buttons[13].setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
			
				returnResult(false);
				finish();
				return true;
			}
			
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back deletes a digit rather than leaving, so it behaves like End.
			deleteDigit();
			updateDisplay();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveNumber();
		
		if(tonePlayer!=null){
			tonePlayer.release();
			tonePlayer=null;
		}
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		loadNumber();
		updateDisplay();//showing the tail of number if it is longer than can fit the control
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {// limit the number of digits shown to what fits the display width
			final Paint paint = display.getPaint();
			final int width = display.getWidth();

			String dummy = "12345678901234567890";
			int len= maxDigits;
			
			// The loop measures a run of len digits and lowers maxDigits until the text fits or
			// the count reaches 8. For a display that fits 11 digits it goes 14, 13, 12, 11.
			// maxDigits never increases again, so later calls can only shrink it further.
			do{
				dummy = dummy.substring(0, len);       
				float textWidth = paint.measureText(dummy);
        
				if (textWidth > width && maxDigits > 8) {
					maxDigits--;
					len = maxDigits;
				} else {
					break;
				}
			}while(true);
		}
	}
}
