/*
 * Works out the hour of day at which the next periodic refresh is due, using the vpIntervall
 * setting read from TinyDB (default 4). The int field is only reachable through its getter and
 * setter.
 */
package com.draritor.model;

import com.draritor.extras.TinyDB;

import java.util.Calendar;

public class Intervall {
	int intervall;
	
	public Intervall(int intervall) {
		this.intervall = intervall;
	}

	public int getIntervall() {
		return intervall;
	}

	public void setIntervall(int intervall) {
		this.intervall = intervall;
	}
	
	/**
	 * For the settings 2, 4, 8 and 12, the method steps forward one hour at a time and returns the
	 * first slot in the table it reaches. For example, at 13:xx with setting 4, x=3 gives 16, and
	 * at 21:xx, x=3 gives 24, which is wrapped to 0.
	 */
	public int getNextTime(TinyDB tinydb) {
		int[] allHours = {};
		Calendar rightNow = Calendar.getInstance();
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int currentIntervall = tinydb.getInt("vpIntervall", 4);
		
		switch(currentIntervall) {
		case 1: // Jede Stunde
			// Returns the current hour plus one, so at 23:xx the result is 24.
			return hour + 1;
		case 2: // Alle zwei Stunden
			allHours = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22};
			for (int x = 1; x < 24; x++) {
				for (int t : allHours) {
					int fakeHour;
					// Only a sum of exactly 24 wraps to 0; larger sums match no slot. For example,
					// with setting 12 at 21:xx, x=3 gives 0, which is not in {8, 20}, no later x
					// matches, and the method falls through to return 8.
					if ((hour + x) == 24) fakeHour = 0;
					else fakeHour = hour + x;
					if (fakeHour == t) return t;
				}
			}
			break;
		case 4: // Alle vier Stunden
			allHours = new int[]{0, 4, 8, 12, 16, 20};
			for (int x = 1; x < 24; x++) {
				for (int t : allHours) {
					int fakeHour;
					if ((hour + x) == 24) fakeHour = 0;
					else fakeHour = hour + x;
					if (fakeHour == t) return t;
				}
			}
			break;
		case 8: // Alle acht Stunden
			allHours = new int[] {0, 8, 16};
			for (int x = 1; x < 24; x++) {
				for (int t : allHours) {
					int fakeHour;
					if ((hour + x) == 24) fakeHour = 0;
					else fakeHour = hour + x;
					if (fakeHour == t) return t;
				}
			}
			break;
		case 12: // Alle zwölf Stunden
			allHours = new int[] {8,20};
			for (int x = 1; x < 24; x++) {
				for (int t : allHours) {
					int fakeHour;
					if ((hour + x) == 24) fakeHour = 0;
					else fakeHour = hour + x;
					if (fakeHour == t) return t;
				}
			}
			break;
		case 24: // Alle 24 Stunden
			return 8;
		// Any unlisted setting, like 24, schedules the refresh for 8.
		default:
			return 8;
		}
		
		return 8;
	}
}
