/*
 * Turns a status code into a German user message: code 0 gets a server-not-responding text, and
 * every other code gets a generic text that quotes the code.
 */
package com.draritor.model;

public class MyError {
	
	int statuscode;

	public MyError(int statuscode) {
		this.statuscode = statuscode;
	}
	
	public String getErrorMessage(){
		String msg = "Es ist ein Fehler mit dem Fehlercode " + statuscode + " aufgetreten. Bitte wende dich an Alex!";
		
		switch(statuscode) {
			case 0: msg = "Der Server reagierte nicht auf deine Anfrage. Bitte versuche es später erneut!"; break;
		}
		
		return msg;
	}
	
}
