/*
 * A button subclass that serves as one tile of a three-per-row grid or keypad. It keeps a phone
 * number string, where empty means no contact, a missed flag, and the label it was created with.
 * These values decide its text, its line limit and its background drawable. The static
 * updateRowLines looks at the three tiles of one row together to choose a single-line flag for
 * each of them.
 */
package com.ag.TilePhoneLauncher;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ButtonWrapper extends AppCompatButton {

	/**
	 * Together with a non-empty phoneNumber, this flag makes hasNumberOrMissed and isSelectable
	 * return true.
	 */
	private boolean missed = false; 
 
	/**
	 * An empty string means the tile holds no contact; setContact stores "1" here only as a marker
	 * that the tile can be clicked.
	 */
	protected String phoneNumber = "";
	/**
	 * Field initializers run after the super constructor, so this keeps the text the button had
	 * when it was built, such as text from layout attributes; setLabelVisible puts it back.
	 */
	protected final CharSequence label =  this.getText();
	private Boolean singleLine = false;
	private int current_bkresource = R.drawable.btnblue;
	  
	public ButtonWrapper(Context context) {
		super(context);
	}
	
	public ButtonWrapper(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	public ButtonWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 
	static void updateRowLines(final ButtonWrapper[] buttonList, int baseIndex,  boolean repaint){

		// The index is rounded down to the start of its row, so baseIndex 7 gives row 6, 7, 8;
		// buttonList must hold at least start_index + 3 entries.
		int start_index = 3*(baseIndex/3);

		final ButtonWrapper[] row = new ButtonWrapper[3];
		Boolean single = true;

		//pick the row that holds baseIndex
		int multiLines = 0;
		for(int i=0; i<row.length; i++){

			row[i] = buttonList[start_index++];
			
			if( row[i].phoneNumber.length() > 0 || row[i].getMaxLines() > 2 ){ //!empty contact or don't shorten the multi-line label
				multiLines++;
			}
		}
 
		if(!repaint){
			single = false;
		}else if(multiLines>0){
			// A row with two such tiles allows 15/2 = 7 characters each; any numbered tile with a
			// longer text clears the flag. With zero such tiles this branch is skipped, so there
			// is no division by zero and single stays true.
			final int maxLen = 15/multiLines;
			for(int i=0; i<row.length; i++){
				if( row[i].phoneNumber.length() > 0 && row[i].getText().length() > maxLen){
					single = false;
				}
			}
		}
			  
		for(final ButtonWrapper w : row){
				if( w.getMaxLines() < 3 && w.phoneNumber.length() > 0)
					w.setSingleLineRow(single);
		}
	}
	
	private void setSingleLineRow( Boolean single){
		singleLine = single;
	}
	
	public void setMissed( boolean set_it){
		missed = set_it;
	}
	 
	public void setContact( boolean show_label, boolean make_clickable){
		 
		setLabelVisible( show_label );
		// The phone number is set before the check below because hasNumberOrMissed reads it.
		setPhoneNumber( show_label && make_clickable ? "1":"" );
		 
		if(  show_label && hasNumberOrMissed() ){
			setMaxLines(3);//up to 3 lines, or ellipsis
			setBackgroundResource(R.drawable.btnblue);
		}else{
			setMaxLines(1);
			setText( getResources().getString(R.string.options));
		}
		
		invalidate();
	}
	 
 
	boolean hasNumberOrMissed(){
		return phoneNumber.length() > 0 || missed;
	}
	
	//top-left corner of a button
	public boolean isInCorner( final MotionEvent event){

		if( event == null)
			return false;

		final int dimen = Math.min( getWidth(), getHeight());
		// For a 200x160 button the dead zone is 160/4 = 40, so a touch at (30, 35) counts as being
		// in the corner.
		final int deadZone = dimen/4;//one forth

		return ((int) event.getX() < deadZone ) && ((int)event.getY() < deadZone );
	}

	public String getPhoneNumber(){
		return phoneNumber;
	}
	
	public void setLabelVisible(boolean show_label){
		setText( show_label ? label : "");
	}
	
	boolean isSelectable(){
		return phoneNumber.length() > 0 || missed;
	}
	
	public void updateMaxLines(){
		 
        final String btnText = getText().toString().trim();
         
        // Empty or blank text splits into a single empty token, so it also gets one line.
        if( btnText.split("\\s+").length == 1){
        	setMaxLines(1); //single word
        }else{
        	setMaxLines(2);
        }
	}
	
	public void setMissedStyle(){
		setBackgroundResource(R.drawable.btnmissed);
		invalidate();
	}
	
	public void setNormalStyle(){
		setBackgroundResource(R.drawable.btnblue);
		invalidate();
	}
	
	public Contact getContact(){
		return new Contact(phoneNumber, getText().toString());
	}
//============= Background resources management =====================
	public int getCurrentBkResource() {
		return current_bkresource;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	public void setBackground(Context context){
		setBackgroundResource(getCurrentBkResource());
		invalidate();
	}

 	public void setCurrentBkResource( boolean bUseGradient ) {
		
		// The "1" marker from setContact is only one character long, so it fails the length > 2
		// test and keeps the blue background.
		current_bkresource = bUseGradient && getPhoneNumber().length() > 2  ? R.drawable.gradient : R.drawable.btnblue;
		setBackgroundResource(getCurrentBkResource());
		invalidate();
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
