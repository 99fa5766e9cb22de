/*
 * Drives SettingsFragment's preference listeners directly and checks what they store in tinydb and
 * what they set off: the plan redraw and art value, the refresh alarm, the chat notification
 * choice sent to the server with the stored hash, permission hints, refilled class and teacher
 * lists and a fetch from the last-refresh entry. change calls the listener first and applies the
 * value only when it returns true, so a refused change leaves the preference as it was. Each test
 * opens the settings through drawer position 4 after start.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    private SettingsFragment settings(MainActivity activity) {
        activity.onNavigationDrawerItemSelected(4);
        // With a condition that holds at once, this lets the settings fragment be placed before
        // content_frame is read.
        waitFor(() -> true);
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Changes a choice as its dialog or checkbox does: only what the listener accepts is kept. */
    private boolean change(Preference preference, Object value) {
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        // CheckBox values must be Booleans and list values Strings, otherwise the casts throw.
        if (accepted && preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        } else if (accepted) {
            ((ListPreference) preference).setValue((String) value);
        }
        return accepted;
    }

    private void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void choicesAreStoredAndTheShownPlanRedrawn() {
        tinydb.putString("class", "7.2");
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        PagerAdapter plan = pager.getAdapter();
        SettingsFragment settings = settings(activity);
        // Choosing all sets art 0 and replaces the pager's adapter, so the shown plan is rebuilt
        // rather than changed in place.
        change(settings.findPreference("settingsClass"), "all");
        assertEquals("all", tinydb.getString("class"));
        assertEquals(0, VertretungenFragment.art);
        assertNotSame(plan, pager.getAdapter());
        // A teacher choice sets art 2.
        change(settings.findPreference("settingsTeacher"), "MEI");
        assertEquals("MEI", tinydb.getString("teacher"));
        assertEquals(2, VertretungenFragment.art);
        change(settings.findPreference("settingsChatIntervall"), "30");
        change(settings.findPreference("settingsVPArt"), "1");
        change(settings.findPreference("settingsNotiInfoboard"), false);
        change(settings.findPreference("settingsGuestMessages"), false);
        // The defaults passed here differ from the values just chosen, so each one matches only if
        // its listener wrote the key.
        assertEquals(Arrays.asList(30, 1, false, false), Arrays.asList(tinydb.getInt("chatIntervall", 20),
                tinydb.getInt("vpArt", 0), tinydb.getBoolean("notiInfoboard", true), tinydb.getBoolean("showGuestMessages", true)));
        tinydb.putString("chatUsername", "Gast3");
        // With chatUsername Gast3 the guest-message choice is refused and a toast gives the
        // reason.
        assertFalse(change(settings.findPreference("settingsGuestMessages"), true));
        assertEquals("Gäste können diese Einstellung nicht ändern.", ShadowToast.getTextOfLatestToast());

        // First screen 3 makes the next started activity open at drawer position 3, the chat login
        // screen.
        change(settings.findPreference("settingsFirstScreen"), "3");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertTrue(next.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatFragmentLogin);
    }

    @Test
    public void planNotificationsSwitchTheAlarm() {
        MainActivity activity = start();
        SettingsFragment settings = settings(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Switching plan notifications off cancels the alarm and disables interval and type;
        // switching them on enables both again.
        change(settings.findPreference("settingsNotiVP"), false);
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(settings.findPreference("settingsVPIntervall").isEnabled() || settings.findPreference("settingsVPArt").isEnabled());
        change(settings.findPreference("settingsNotiVP"), true);
        assertTrue(settings.findPreference("settingsVPIntervall").isEnabled() && settings.findPreference("settingsVPArt").isEnabled());
        // The interval is read in hours: 12 * 60 * 60 * 1000 = 43,200,000 ms, and only one alarm
        // is scheduled.
        change(settings.findPreference("settingsVPIntervall"), "12");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(12 * 60 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void chatNotificationsAreSentWithTheStoredHash() throws Exception {
        MainActivity activity = start();
        CheckBoxPreference chat = (CheckBoxPreference) settings(activity).findPreference("settingsNotiChat");
        tinydb.putString("chatUsername", "max.mustermann");
        // Without a stored chatHash the choice is refused with a hint to log in.
        assertFalse(change(chat, true));
        assertEquals("Bitte zuerst einmal im Chat einloggen.", ShadowToast.getTextOfLatestToast());
        // call returns the login answer; its first five characters are dropped and the rest is
        // stored as chatHash.
        tinydb.putString("chatHash", call("/app/api/login.php?username=max.mustermann").substring(5));
        assertTrue(change(chat, true));
        // The change counts as sent once the server has recorded 1 for this user.
        waitFor(() -> "1".equals(server.notificationChoices.get("max.mustermann")));
        // With a hash the server rejects, switching off ends with the checkbox checked again and
        // an error toast.
        tinydb.putString("chatHash", "falsch");
        change(chat, false);
        waitFor(chat::isChecked);
        assertEquals("Fehler beim Speichern der Einstellung. Bitte starte die App neu!", ShadowToast.getTextOfLatestToast());
        tinydb.putString("chatUsername", "Gast3");
        assertFalse(change(chat, false));
        assertEquals("Gäste können diese Einstellung nicht ändern", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionsChatAndInfoboardChoicesOnlyShowTheHint() {
        // Denying both permissions disables the chat and infoboard choices; their click listeners
        // still run and show the permission hint.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        SettingsFragment settings = settings(start());
        for (String key : new String[]{"settingsNotiChat", "settingsNotiInfoboard"}) {
            Preference preference = settings.findPreference(key);
            assertFalse(preference.isEnabled());
            // The toast is reset so each key is checked against its own toast only.
            ShadowToast.reset();
            click(preference);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Du hast der App nicht alle notwendigen Berechtigungen erteilt."));
        }
    }

    @Test
    public void listDownloadsRefillTheChoicesAndLastRefreshFetches() throws Exception {
        SettingsFragment settings = settings(start());
        // New lists with two classes and one teacher; the class choice then has three entries, the
        // all entry first.
        Files.writeString(data.toPath().resolve("klassen.txt"), "5.1\n11.2\n");
        Files.writeString(data.toPath().resolve("lehrer.txt"), "NEU\n");
        click(settings.findPreference("settingsFetchClasses"));
        click(settings.findPreference("settingsFetchTeacher"));
        ListPreference classes = (ListPreference) settings.findPreference("settingsClass");
        ListPreference teachers = (ListPreference) settings.findPreference("settingsTeacher");
        waitFor(() -> classes.getEntries().length == 3 && teachers.getEntries().length == 1);
        assertEquals("Klasse 11.2", classes.getEntries()[2]);
        assertEquals("Lehrer NEU", teachers.getEntries()[0]);

        // The stored value is in seconds: 1500000000 is formatted as 1500000000000 ms, and
        // clicking the entry also starts a fetch that replaces it.
        tinydb.putString("lastRefresh", "1500000000");
        Preference lastRefresh = settings.findPreference("settingsLastRefresh");
        click(lastRefresh);
        assertEquals("Letzte Aktualisierung der Daten: "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(1500000000000L) + " Uhr.", lastRefresh.getSummary());
        waitFor(() -> !tinydb.getString("lastRefresh").equals("1500000000"));
    }
}
