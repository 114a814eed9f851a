package com.ag.TilePhoneLauncher;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class HelpActivity extends AppCompatActivity {

	/**
	 * Must match the number of textView ids assigned below, or a slot stays null and the loop
	 * fails.
	 */
	public final int faqCount = 14;
	private final TextView[] faqViews = new TextView[faqCount];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 
		faqViews[0] = (TextView) findViewById(R.id.textView1);
		faqViews[1] = (TextView) findViewById(R.id.textView2);
		faqViews[2] = (TextView) findViewById(R.id.textView3);
		faqViews[3] = (TextView) findViewById(R.id.textView4);
		faqViews[4] = (TextView) findViewById(R.id.textView5);
		faqViews[5] = (TextView) findViewById(R.id.textView6);
		faqViews[6] = (TextView) findViewById(R.id.textView7);
		faqViews[7] = (TextView) findViewById(R.id.textView8);
		faqViews[8] = (TextView) findViewById(R.id.textView9);
		faqViews[9] = (TextView) findViewById(R.id.textView10);
		faqViews[10] = (TextView) findViewById(R.id.textView11);
		faqViews[11] = (TextView) findViewById(R.id.textView12);
		faqViews[12] = (TextView) findViewById(R.id.textView13);
		faqViews[13] = (TextView) findViewById(R.id.textView14);
		
		final Typeface f = Typeface.createFromAsset(getAssets(),"font/abscib.ttf");
		 
		int i=0;
		for(final TextView t  :  faqViews){
			
			// Alternating row colours; the first row is then given its own header colour below.
			if( f != null)
				t.setTypeface(f);
			
			t.setBackgroundColor( i%2 == 0 ? getResources().getColor(R.color.magnolia):getResources().getColor(R.color.snow) );
			i++;
		}

		faqViews[0].setBackgroundColor(getResources().getColor(R.color.lemon_chiffon));
		faqViews[0].setText(getString(R.string.faq));
		faqViews[1].setText(getString(R.string.faq1));
		faqViews[2].setText(getString(R.string.faq2));
		faqViews[3].setText(getString(R.string.faq3));
		faqViews[4].setText(getString(R.string.faq4));
		faqViews[5].setText(getString(R.string.faq5));
		faqViews[6].setText(getString(R.string.faq6));
		faqViews[7].setText(getString(R.string.faq7));
		faqViews[8].setText(getString(R.string.faq8));
		faqViews[9].setText(getString(R.string.faq9));
		faqViews[10].setText(getString(R.string.faq10));
		faqViews[11].setText(getString(R.string.faq11));
		faqViews[12].setText(getString(R.string.faq12));
		faqViews[13].setText(getString(R.string.faq13));
	}
}
