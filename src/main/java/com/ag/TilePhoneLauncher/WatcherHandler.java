/*
 * Receives state codes as message what values, stores the latest known one for getState, and keeps
 * the first sender's reply messenger. With an activity attached, a startup message finishes its
 * setup, and a reset_call message ends the call and sets the activity back to default_state.
 * Unknown codes are ignored.
 */
package com.ag.TilePhoneLauncher;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

class WatcherHandler extends Handler{

	private MainActivity activity = null;

	final static int startup_state = 5;
	final static int requested_state = 11;
	final static int completion_state = 22;
	final static int default_state = 111;
	final static int running_state = 222;
	final static int close_state = 444;
	final static int reset_call_state = 555;
    private int state = startup_state;

    private Messenger replyMessenger; //reply-to of the messages received
    
	WatcherHandler( MainActivity act){
		activity = act;
	}

	public void resetCall( ){
		if(activity != null){
			activity.endCall();
			activity.setMode(default_state);
		}
	}

	public void onSetupDone() {
	
		if( activity != null )
			activity.finishSetup();
	}

	public int getState(){
		return state;
	}

	public Messenger getMessenger(){
		return replyMessenger;
		
	}
	public void clearMessenger(){
		replyMessenger = null;
	}

	@Override
	public void handleMessage(Message msg){

		// The first message's reply address is kept; later messages replace it only for a startup
		// message.
		if(replyMessenger == null)
			replyMessenger = msg.replyTo;
		
		switch(msg.what){
		
		case startup_state:
			// A startup message always resets the reply address but leaves the stored state
			// unchanged.
			replyMessenger = msg.replyTo;
			onSetupDone();
			break;
		case requested_state:
			state = requested_state;
			break;
		case completion_state:
			state = completion_state;
			break;
		case default_state:
			state = default_state;
			break;
		case running_state:
			state = running_state;
			break;
		case close_state:
			state = close_state;
			break;
		// The stored state becomes reset_call before the activity is reset to default_state, so
		// getState still reports reset_call.
		case reset_call_state:
			state = reset_call_state;
			resetCall();
			break;
			
		default:
			break;
		}
	}
}
