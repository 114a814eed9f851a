/*
 * Plain holder pairing a phone number with a display name, both defaulting to empty.
 */
package com.ag.TilePhoneLauncher;

public class Contact {


	String number = "";
	String name = "";
	
	Contact(){
		number = "";
		name = "";
	}
	
	Contact(String num, String str){
		number = num;
		name = str;
	}
}
