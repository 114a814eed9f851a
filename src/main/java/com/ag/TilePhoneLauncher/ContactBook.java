/*
 * Holds a list of contact slots with dialer and SMS flags; the empty constructor fills fifteen
 * blank slots and marks the book loaded and unchanged.
 */
package com.ag.TilePhoneLauncher;

import java.util.ArrayList;

class ContactBook {

	final ArrayList<Contact> contacts = new ArrayList<>();
	private final String title;
	 
	protected boolean loaded;
	protected boolean changed;
	boolean showDialer = true;
	boolean showSms = false;
	
//create empty book
	ContactBook(){

		for(int i=0; i<15; i++){
			contacts.add(new Contact() );
		}

		title = "";
		loaded = true;
		changed = false;
	}
 
}
