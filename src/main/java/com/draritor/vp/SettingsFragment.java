/*
 * Builds the settings screen from a preference XML resource, fills its widgets from values kept in
 * TinyDB, and writes each user change back to TinyDB under its own key. One change listener
 * branches on the preference key. Changes to class or teacher switch VertretungenFragment's mode
 * and reload it, but only while MainActivity.vActive is set. Substitution-plan notification
 * changes start or stop MainActivity's alarm, and the chat-notification toggle is sent to a server
 * and reverted if the answer is negative. setupClasses and setupTeacher are static and read the
 * static tinydb, so they need onCreate to have assigned it first.
 */
package com.draritor.vp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.draritor.extras.OtherData;
import com.draritor.extras.TinyDB;
import com.draritor.model.MyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Set from getActivity() in onCreate and read by the listeners for Toasts, network checks and
	 * the list fetches.
	 */
	static Context context;
	/**
	 * Static store shared with the static setup methods; it is null until the first onCreate runs.
	 */
	private static TinyDB tinydb;
	/**
	 * Blocking dialog for the chat-notification request; it is not cancelable, so only the
	 * onSuccess or onFailure callback closes it.
	 */
	ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context and tinydb must be set before setupSimplePreferencesScreen runs, because it
		// reads both.
		context = getActivity();
		tinydb = new TinyDB(context);

		progress = new ProgressDialog(getActivity());
		progress.setMessage("Bitte warten");
		progress.setCancelable(false);

		// The preferences must be inflated before setupSimplePreferencesScreen, since its
		// findPreference lookups depend on them.
		addPreferencesFromResource(R.xml.pref_general);

		setupSimplePreferencesScreen();
	}

	private void setupSimplePreferencesScreen() {
		final ListPreference prefClass = (ListPreference) findPreference("settingsClass");
		final ListPreference prefTeacher = (ListPreference) findPreference("settingsTeacher");
		final Preference prefFetchClasses = findPreference("settingsFetchClasses");
		final Preference prefFetchTeacher = findPreference("settingsFetchTeacher");
		final CheckBoxPreference prefNoti = (CheckBoxPreference) findPreference("settingsNotiVP");
		final CheckBoxPreference prefNotiChat = (CheckBoxPreference) findPreference("settingsNotiChat");
		final ListPreference prefIntervallVP = (ListPreference) findPreference("settingsVPIntervall");
		final ListPreference prefIntervallChat = (ListPreference) findPreference("settingsChatIntervall");
		final ListPreference prefFirstScreen = (ListPreference) findPreference("settingsFirstScreen");
		final Preference prefLastRefresh = findPreference("settingsLastRefresh");
		final ListPreference prefVPArt = (ListPreference) findPreference("settingsVPArt");
        final CheckBoxPreference prefGuestMessages = (CheckBoxPreference) findPreference("settingsGuestMessages");
		final CheckBoxPreference prefNotiInfoboard = (CheckBoxPreference) findPreference("settingsNotiInfoboard");

		// notiVP defaults to true, so on a fresh install the box is checked and the interval and
		// type lists are enabled. Stored ints become strings for ListPreference, e.g. the default
		// chat interval 20 becomes "20".
		prefNoti.setChecked(tinydb.getBoolean("notiVP", true));
		prefIntervallVP.setEnabled(tinydb.getBoolean("notiVP", true));
		prefVPArt.setEnabled(tinydb.getBoolean("notiVP", true));
		prefIntervallChat.setValue(String.valueOf(tinydb.getInt("chatIntervall", 20)));
		prefIntervallVP.setValue(String.valueOf(tinydb.getInt("vpIntervall", 4)));
		prefGuestMessages.setChecked(tinydb.getBoolean("showGuestMessages", true));

		// Chat and infoboard notifications need both GET_ACCOUNTS and READ_PHONE_STATE; if either
		// is missing, both boxes are disabled and given a click listener that shows an explanatory
		// Toast.
		int perGetAccounts = ContextCompat.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS");
		int perTelefon = ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE");

		if (!(perGetAccounts == PackageManager.PERMISSION_GRANTED && perTelefon == PackageManager.PERMISSION_GRANTED)) {
			prefNotiChat.setEnabled(false);
			prefNotiInfoboard.setEnabled(false);
			Preference.OnPreferenceClickListener perDeniedClickListener = new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Toast.makeText(getActivity(),
							"Du hast der App nicht alle notwendigen Berechtigungen erteilt. Bitte überprüfe dies in deinen Telefoneinstellungen.",
							Toast.LENGTH_LONG).show();
					return false;
				}
			};
			prefNotiChat.setOnPreferenceClickListener(perDeniedClickListener);
			prefNotiInfoboard.setOnPreferenceClickListener(perDeniedClickListener);
		}

		// Refresh times are stored as seconds in strings and multiplied by 1000 for milliseconds,
		// e.g. "1000" gives 1,000,000 ms. An empty string leaves the summary from the XML
		// unchanged, and one Calendar is reused for all three.
		Calendar date = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		if (!tinydb.getString("lastRefresh").isEmpty()) {

			date.setTimeInMillis(Long.valueOf(tinydb.getString("lastRefresh")) * 1000L);

			prefLastRefresh.setSummary("Letzte Aktualisierung der Daten: " + sdf.format(date.getTime()) + " Uhr.");
		}
		if (!tinydb.getString("lastRefreshClasses").isEmpty()) {

			date.setTimeInMillis(Long.valueOf(tinydb.getString("lastRefreshClasses")) * 1000L);

			prefFetchClasses.setSummary("Die Klassenliste wird alle 90 Tage automatisch heruntergeladen. "
					+ "Letzte automatische Aktualisierung der Daten: " + sdf.format(date.getTime()) + " Uhr.");
		}
		if (!tinydb.getString("lastRefreshTeacher").isEmpty()) {

			date.setTimeInMillis(Long.valueOf(tinydb.getString("lastRefreshTeacher")) * 1000L);

			prefFetchTeacher.setSummary("Die Lehrerliste wird alle 90 Tage automatisch heruntergeladen. "
					+ "Letzte automatische Aktualisierung der Daten: " + sdf.format(date.getTime()) + " Uhr.");
		}

		// Entries are filled in before any listener is attached.
		setupClasses(prefClass);
		setupTeacher(prefTeacher);

		// Shared by ten preferences and branching on the key; returning true lets the preference
		// keep newValue, and returning false rejects it, leaving the widget as it was.
		final Preference.OnPreferenceChangeListener prefListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Checkbox values arrive as Boolean and become "true" or "false"; list values are
				// already strings.
				String stringValue = newValue.toString();

				int value = 0;

				// Selecting "all" sets mode 0 and any single class sets mode 1, while a teacher
				// choice below sets mode 2.
				if (preference.getKey().equals("settingsClass")) {
					tinydb.putString("class", stringValue);
					if (MainActivity.vActive) {
						if (stringValue.equals("all")) {
							VertretungenFragment.art = 0;
						} else {
							VertretungenFragment.art = 1;
						}
						VertretungenFragment.handleVertretungen();
					}
				} else if (preference.getKey().equals("settingsTeacher")) {
					tinydb.putString("teacher", stringValue);
					if (MainActivity.vActive) {
						VertretungenFragment.art = 2;
						VertretungenFragment.handleVertretungen();
					}
				} else if (preference.getKey().equals("settingsNotiVP")) {
					if (stringValue.equals("true")) {
						tinydb.putBoolean("notiVP", true);
						prefIntervallVP.setEnabled(true);
						prefVPArt.setEnabled(true);

						MainActivity.startVertretungenAM();
					} else {
						tinydb.putBoolean("notiVP", false);
						prefIntervallVP.setEnabled(false);
						prefVPArt.setEnabled(false);

						MainActivity.stopVertretungenAM();
					}
				} else if (preference.getKey().equals("settingsVPIntervall")) {
					// The alarm is stopped before the new interval is stored and restarted only if
					// notiVP is on, using the same default of true as the screen setup.
					MainActivity.stopVertretungenAM();
					tinydb.putInt("vpIntervall", Integer.valueOf(stringValue));
					if (tinydb.getBoolean("notiVP", true)) {
						MainActivity.startVertretungenAM();
					}
				} else if (preference.getKey().equals("settingsNotiChat")) {
					// matches needs the whole name to fit, so "Gast12" counts as a guest but
					// "Gast" or "Gast12a" does not.
					if (tinydb.getString("chatUsername").matches("Gast(\\d+)")) {
						Toast.makeText(context,
								"Gäste können diese Einstellung nicht ändern",
								Toast.LENGTH_SHORT).show();
						return false;
					} else if (!Functions.haveNetworkConnection(context)) {
						Toast.makeText(context,
								"Zum Ändern ist eine Internetverbindung erforderlich.", Toast.LENGTH_SHORT).show();
						return false;
					}

					// The checks run in order: guest, then network, then stored login hash. Each
					// one rejects the change before any request or dialog.
					if (tinydb.getString("chatHash").isEmpty()) {
						Toast.makeText(context, "Bitte zuerst einmal im Chat einloggen.", Toast.LENGTH_SHORT).show();
						return false;
					}

					// The dialog is shown before the request is sent and dismissed in either
					// callback.
					progress.show();

					RequestParams params = new RequestParams();
					params.put("username", tinydb.getString("chatUsername"));
					params.put("h", tinydb.getString("chatHash").trim());
					// v carries the requested state: "1" to enable, "0" to disable.
					if (stringValue.equals("true")) {
						value = 1;
					} else {
						value = 0;
					}
					params.put("v", String.valueOf(value));

					// A final copy lets the response handler know which state was requested, so it
					// can undo it.
					final int i = value;

					// The listener returns true before the server answers, so the checkbox already
					// shows the new state and onSuccess or onFailure may have to reset it.
					HttpRequest.post("https://www.vertretungsapp.example/app/api/notification.php", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									if (progress.isShowing()) {
										progress.dismiss();
									}
									String response = Functions.byteToString(responseBody);
									// Success requires the body to contain "success" and not
									// "Error #1", so an empty body also reverts the box.
									if (response.contains("Error #1") || !response.contains("success")) {
										Toast.makeText(
												context,
												"Fehler beim Speichern der Einstellung. Bitte starte die App neu!",
												Toast.LENGTH_SHORT).show();
										// Revert the checkbox, the server did not accept the change
										if (i == 1) {
											prefNotiChat.setChecked(false);
										} else {
											prefNotiChat.setChecked(true);
										}
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
										Throwable error) {
									// The Toast text is derived from the HTTP status code via
									// MyError.
									Toast.makeText(context, new MyError(statusCode).getErrorMessage(),
											Toast.LENGTH_SHORT).show();
									// The server did not store the change either
									prefNotiChat.setChecked(i != 1);
									if (progress.isShowing()) {
										progress.dismiss();
									}
								}
							});
				} else if (preference.getKey().equals("settingsChatIntervall")) {
					// The list's entry values are parsed as ints before they are stored.
					tinydb.putInt("chatIntervall", Integer.valueOf(stringValue));
				} else if (preference.getKey().equals("settingsFirstScreen")) {
					tinydb.putInt("prefFirstScreen", Integer.valueOf(stringValue));
				} else if (preference.getKey().equals("settingsVPArt")) {
					tinydb.putInt("vpArt", Integer.valueOf(stringValue));
				}  else if (preference.getKey().equals("settingsGuestMessages")) {
                    // Guests are rejected with the same username pattern as the chat toggle, so
                    // their checkbox stays unchanged.
                    if (tinydb.getString("chatUsername").matches("Gast(\\d+)")) {
                        Toast.makeText(context,
                                "Gäste können diese Einstellung nicht ändern.",
                                Toast.LENGTH_SHORT).show();
						return false;
                    } else {
						tinydb.putBoolean("showGuestMessages", Boolean.valueOf(stringValue));
					}
                } else if (preference.getKey().equals("settingsNotiInfoboard")) {
                    // Unlike the chat toggle, this is stored locally only, with no guest, network
                    // or server step.
                    tinydb.putBoolean("notiInfoboard", Boolean.valueOf(stringValue));
                }
				return true;
			}
		};

		// Handles the three action entries; returning true marks the click as handled.
		Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (preference.getKey().equals("settingsFetchClasses")) {
					// prefClass is handed to the fetch along with both contexts.
					OtherData.fetchClassList(context, true, MainActivity.context, prefClass);
				} else if (preference.getKey().equals("settingsLastRefresh")) {
					// The fetcher is created only for its side effects. Afterwards the summary is
					// rebuilt from whatever lastRefresh TinyDB holds at that moment.
					new DataFetcher(MainActivity.context, context, null, true, false);

					if (!tinydb.getString("lastRefresh").isEmpty()) {

						Calendar date = Calendar.getInstance();
						date.setTimeInMillis(Long.valueOf(tinydb.getString("lastRefresh")) * 1000L);
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

						prefLastRefresh.setSummary("Letzte Aktualisierung der Daten: " + sdf.format(date.getTime())
								+ " Uhr.");
					}
				} else if (preference.getKey().equals("settingsFetchTeacher")) {
					OtherData.fetchTeacherList(context, true, MainActivity.context, prefTeacher);
				}
				return true;
			}
		};

		// Only these three entries get this listener; the chat and infoboard boxes may instead
		// hold the permission listener set earlier.
		prefFetchClasses.setOnPreferenceClickListener(prefClickListener);
		prefFetchTeacher.setOnPreferenceClickListener(prefClickListener);
		prefLastRefresh.setOnPreferenceClickListener(prefClickListener);

		prefNotiChat.setOnPreferenceChangeListener(prefListener);
		prefNoti.setOnPreferenceChangeListener(prefListener);
		prefClass.setOnPreferenceChangeListener(prefListener);
		prefTeacher.setOnPreferenceChangeListener(prefListener);
		prefIntervallChat.setOnPreferenceChangeListener(prefListener);
		prefFirstScreen.setOnPreferenceChangeListener(prefListener);
		prefIntervallVP.setOnPreferenceChangeListener(prefListener);
		prefVPArt.setOnPreferenceChangeListener(prefListener);
        prefGuestMessages.setOnPreferenceChangeListener(prefListener);
		prefNotiInfoboard.setOnPreferenceChangeListener(prefListener);
	}

	/**
	 * Builds parallel value and title arrays with "all" and "Alle Klassen" first, e.g. ["5a","6b"]
	 * gives values ["all","5a","6b"] and titles ["Alle Klassen","Klasse 5a","Klasse 6b"].
	 */
	public static void setupClasses(ListPreference prefClass) {
		ArrayList<String> listClasses = tinydb.getListString("listClasses");
		ArrayList<String> listClassesTitles = new ArrayList<String>();

		CharSequence[] classTitles = new CharSequence[listClasses.size()];
		CharSequence[] classValues = new CharSequence[listClasses.size()];

		for (String klasse : listClasses) {
			listClassesTitles.add("Klasse " + klasse);
		}

		// Both lists gain one entry here, so the length check below always passes and entries are
		// set even when no classes are stored.
		listClassesTitles.add(0, "Alle Klassen");
		listClasses.add(0, "all");

		classValues = listClasses
				.toArray(classValues);
		classTitles = listClassesTitles
				.toArray(classTitles);
		if ((classValues.length > 0)
				&& (classTitles.length > 0)) {
			prefClass.setEntries(classTitles);
			prefClass.setEntryValues(classValues);
		}
	}

	/**
	 * Like setupClasses but with no "all" entry. If the stored list is empty, the length check
	 * fails and the entries from the XML are kept; ["AB"] gives the title "Lehrer AB" with value
	 * "AB".
	 */
	public static void setupTeacher(ListPreference prefTeacher) {
		ArrayList<String> listTeacher = tinydb.getListString("listTeacher");
		ArrayList<String> listTeacherTitles = new ArrayList<String>();

		CharSequence[] teacherTitles = new CharSequence[listTeacher.size()];
		CharSequence[] teacherValues = new CharSequence[listTeacher.size()];

		for (String teacher : listTeacher) {
			listTeacherTitles.add("Lehrer " + teacher);
		}

		teacherValues = listTeacher
				.toArray(teacherValues);
		teacherTitles = listTeacherTitles
				.toArray(teacherTitles);
		if ((teacherValues.length > 0)
				&& (teacherTitles.length > 0)) {
			prefTeacher.setEntries(teacherTitles);
			prefTeacher.setEntryValues(teacherValues);
		}
	}
}
