/*
 * Constants for push messaging: the registration endpoint, the project id and the key names read
 * from message payloads.
 */
package com.draritor.gcm;

public interface Config {

	String APP_SERVER_URL = "http://vp-host.example/app/gcm/registerGcm.php";
	String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
	String MESSAGE_KEY = "message";
    String COLLAPSE_KEY = "collapse_key";
}
