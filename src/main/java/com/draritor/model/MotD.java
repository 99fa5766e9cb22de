/*
 * The date and text of one message of the day, which can be turned into a JSON object with the
 * keys date and text.
 */
package com.draritor.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The message of the day of one plan day. */
public class MotD {
	String date;
	String text;

	public MotD(String date, String text) {
		this.date = date;
		this.text = text;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("date", date);
			obj.put("text", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
