/*
 * Typed access to the app's default SharedPreferences, with string lists stored as one JSON array
 * under a single key. Every write uses apply, so a read right after it already sees the new value.
 */
package com.draritor.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small key-value store on top of the app's default SharedPreferences. Lists are stored as one
 * JSON array, so their entries may hold any text.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context context) {
        // Using the application context means instances made from any activity or from the tests'
        // application share one preference file.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public String getString(String key) {
        // A missing key gives "" rather than null, so callers test isEmpty, as
        // MainActivity.isOutdated does.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // A missing key parses as "[]", an empty list; a stored value that is not a JSON array
            // is logged and returns the entries read so far.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        // The whole list replaces the earlier value under the key; nothing is merged.
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
