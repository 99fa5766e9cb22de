/*
 * Holds one substitution entry as strings plus an alreadyThrown flag. It can serialize the entry
 * to a JSONObject whose keys equal the field names, and it compares two entries field by field.
 */
package com.draritor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Vertretung {
	String date;
	String klasse;
	String fach;
	String lehrer;
	String raum;
	String art;
	String text;
	String vertreter;
	String stunde;
	boolean alreadyThrown;
	
	/**
	 * The parameter order (date, klasse, stunde, fach, lehrer, vertreter, raum, art, text) differs
	 * from the field order. Because all of these are strings, the compiler cannot catch arguments
	 * passed in the wrong order.
	 */
	public Vertretung(String date, String klasse, String stunde, String fach, String lehrer,
                      String vertreter, String raum, String art, String text, boolean alreadyThrown) {
		this.date = date;
		this.klasse = klasse;
		this.stunde = stunde;
		this.fach = fach;
		this.lehrer = lehrer;
		this.vertreter = vertreter;
		this.raum = raum;
		this.art = art;
		this.text = text;
		this.alreadyThrown = alreadyThrown;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getKlasse() {
		return klasse;
	}

	public void setKlasse(String klasse) {
		this.klasse = klasse;
	}

	public String getFach() {
		return fach;
	}

	public void setFach(String fach) {
		this.fach = fach;
	}

	public String getStunde()
	{
		return stunde;
	}

	public void setStunde(String stunde)
	{
		this.stunde = stunde;
	}

	public String getLehrer() {
		return lehrer;
	}

	public void setLehrer(String lehrer) {
		this.lehrer = lehrer;
	}

	public String getVertreter()
	{
		return vertreter;
	}

	public void setVertreter(String vertreter)
	{
		this.vertreter = vertreter;
	}

	public String getRaum() {
		return raum;
	}

	public void setRaum(String raum) {
		this.raum = raum;
	}

	public String getArt() {
		return art;
	}

	public void setArt(String art) {
		this.art = art;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isAlreadyThrown() {
		return alreadyThrown;
	}

	public void setAlreadyThrown(boolean alreadyThrown) {
		this.alreadyThrown = alreadyThrown;
	}

	/**
	 * With org.json, putting a null value removes the key, so a null field is simply absent from
	 * the result. Any JSONException is printed, and the object is returned with the keys that were
	 * set before the error.
	 */
	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("date", date);
			obj.put("klasse", klasse);
			obj.put("stunde", stunde);
			obj.put("fach", fach);
			obj.put("lehrer", lehrer);
			obj.put("vertreter", vertreter);
			obj.put("raum", raum);
			obj.put("art", art);
			obj.put("text", text);
			obj.put("alreadyThrown", alreadyThrown);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  obj;
	}

	/**
	 * The parameter type is Vertretung, so this is an overload of equals. Calls made through an
	 * Object reference, such as ArrayList.contains, still use Object.equals. A null argument fails
	 * the instanceof test and returns false, while a null field in this object throws
	 * NullPointerException.
	 */
	public boolean equals(Vertretung vertretung) {
		return (vertretung instanceof Vertretung &&
			this.date.equals(vertretung.date) &&
			this.klasse.equals(vertretung.klasse) &&
			this.stunde.equals(vertretung.stunde) &&
			this.fach.equals(vertretung.fach) &&
			this.lehrer.equals(vertretung.lehrer) &&
			this.vertreter.equals(vertretung.vertreter) &&
			this.raum.equals(vertretung.raum) &&
			this.art.equals(vertretung.art) &&
			this.text.equals(vertretung.text) &&
			this.alreadyThrown == vertretung.alreadyThrown);
	}
}
