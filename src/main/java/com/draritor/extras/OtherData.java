/*
 * Downloads the class list and the teacher list as newline-separated text, saves the lines in
 * TinyDB under a list key, and then rebuilds an optional ListPreference from that store. Each
 * fetch shows a modal, non-cancellable progress dialog before the asynchronous request starts, and
 * both the success and the failure callbacks close it. On success, a fetch that was not started
 * manually also records the current time under a last-refresh key. The list is saved before
 * SettingsFragment.setupClasses or setupTeacher runs, so the preference is rebuilt from the fresh
 * list.
 */
package com.draritor.extras;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.ListPreference;

import com.draritor.vp.SettingsFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

public class OtherData {

    /**
     * manuell set to false marks an automatic refresh. context_progress must be able to host a
     * dialog, while context is only used to open TinyDB.
     */
    public static void fetchClassList(final Context context, final boolean manuell, Context context_progress, final ListPreference prefClasses) {
        final ProgressDialog progress = new ProgressDialog(context_progress);
        progress.setCancelable(false);
        progress.setTitle("Klassenliste herunterladen");
        progress.setMessage("Bitte warten...");
        progress.show();

        // The callbacks run after show() has returned. On failure the dialog is only dismissed,
        // and the previously stored list stays unchanged.
        HttpRequest.get("http://www.vp-host.example/app/data/klassen.txt", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = Functions.byteToString(responseBody);
                ArrayList<String> listClasses = new ArrayList<>();

                // The text is split on newline only, so a line ending "\r\n" keeps its trailing
                // "\r" in the entry. A final newline adds no empty entry, because String.split
                // drops trailing empty strings.
                for (String splitted : response.split("\\n")) {
                    listClasses.add(splitted);
                }

                TinyDB tinydb = new TinyDB(context);
                tinydb.putListString("listClasses", listClasses);

                // Only automatic fetches move the refresh timestamp, so a manual fetch does not
                // delay the next scheduled one.
                if (!manuell) {
                    tinydb.putString("lastRefreshClasses", String.valueOf(Functions.getTime()));
                }

                if (prefClasses != null) {
                    SettingsFragment.setupClasses(prefClasses);
                }

                // The isShowing check avoids dismissing a dialog that has already gone.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Follows the same steps as fetchClassList, but uses the teacher file, the listTeacher key,
     * the lastRefreshTeacher key and SettingsFragment.setupTeacher.
     */
    public static void fetchTeacherList(final Context context, final boolean manuell, Context context_progress, final ListPreference prefTeacher) {
        final ProgressDialog progress = new ProgressDialog(context_progress);
        progress.setCancelable(false);
        progress.setTitle("Lehrerliste herunterladen");
        progress.setMessage("Bitte warten...");
        progress.show();

        HttpRequest.get("http://www.vp-host.example/app/data/lehrer.txt", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = Functions.byteToString(responseBody);
                ArrayList<String> listTeacher = new ArrayList<>();

                for (String splitted : response.split("\\n")) {
                    listTeacher.add(splitted);
                }

                TinyDB tinydb = new TinyDB(context);
                tinydb.putListString("listTeacher", listTeacher);

                if (!manuell) {
                    tinydb.putString("lastRefreshTeacher", String.valueOf(Functions.getTime()));
                }

                if (prefTeacher != null) {
                    SettingsFragment.setupTeacher(prefTeacher);
                }

                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }
}
