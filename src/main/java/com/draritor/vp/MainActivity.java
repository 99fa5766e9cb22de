/*
 * The app's only activity: it builds the toolbar and navigation drawer, refreshes class and
 * teacher lists that are missing or older than 90 days, and registers for push. It arms the plan
 * alarm when notifications are on, shows the start screen and fetches data when online. Drawer
 * picks swap the fragment in content_frame. Its static fields share the context, the cookie store
 * HttpRequest uses, and the chat and plan flags with other classes and the tests.
 */
package com.draritor.vp;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.draritor.extras.OtherData;
import com.draritor.extras.TinyDB;
import com.draritor.gcm.Config;
import com.draritor.scheduledTasks.DeviceBootReceiver;
import com.draritor.scheduledTasks.VertretungBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.Header;

public class MainActivity extends AppCompatActivity implements NavigationDrawerCallbacks {
    /**
     * Set in onCreate and read by the static alarm methods, so those need onCreate to have run
     * first; AlarmTest sets it to the application by hand.
     */
    public static Context context;
    /**
     * HttpRequest hands this store to its client before every request, so all requests share the
     * same cookies.
     */
    public static PersistentCookieStore cs;
    /**
     * Read when drawer entry 3 is picked, to choose between the chat and its login; the tests set
     * it directly.
     */
    public static boolean chatActive = false;
    /** True once the plan was shown, so VertretungenFragment's static views exist. */
    public static boolean vActive = false;

    /** Class and teacher lists are downloaded again after 90 days, in seconds. */
    private static final long LIST_MAX_AGE = 90L * 24 * 60 * 60;

    private TinyDB tinydb;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This must come before startVertretungenAM below, which reads the static context.
        context = this;
        tinydb = new TinyDB(this);
        // It is created before any request below, so the first list and data fetches already carry
        // the stored cookies.
        cs = new PersistentCookieStore(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's present open or closed state.
        toggle.syncState();
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drawer positions go straight into the switch below, so the order of drawer_items
                // must match its cases.
                onNavigationDrawerItemSelected(position);
            }
        });

        // A list is fetched only when it is missing, was never refreshed or has passed
        // LIST_MAX_AGE.
        if (isOutdated("listClasses", "lastRefreshClasses")) {
            OtherData.fetchClassList(this, false, this, null);
        }
        if (isOutdated("listTeacher", "lastRefreshTeacher")) {
            OtherData.fetchTeacherList(this, false, this, null);
        }
        registerGcm();
        // notiVP defaults to true, so a fresh install arms the alarm.
        if (tinydb.getBoolean("notiVP", true)) {
            startVertretungenAM();
        }

        // prefFirstScreen defaults to 0, the first drawer entry; a stored value goes through the
        // same switch as a tap.
        onNavigationDrawerItemSelected(tinydb.getInt("prefFirstScreen", 0));
        if (Functions.haveNetworkConnection(this)) {
            new DataFetcher(this, this, getFragmentManager(), true, false);
        }
    }

    private boolean isOutdated(String listKey, String refreshKey) {
        // A missing refresh time reads as "", which the checks below catch before Long.valueOf
        // could be given it.
        String lastRefresh = tinydb.getString(refreshKey);
        // With LIST_MAX_AGE at 7 776 000 s, a refresh at 1 000 counts as outdated from time 7 777
        // 001 on; a non-numeric stored value would make Long.valueOf throw.
        return tinydb.getListString(listKey).isEmpty() || lastRefresh.isEmpty()
                || Functions.getTime() - Long.valueOf(lastRefresh) > LIST_MAX_AGE;
    }

    /** Connects to push and hands the registration id to the app server. */
    private void registerGcm() {
        // The instance is taken on the main thread, while register blocks on the network and so
        // runs in doInBackground.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // On an IOException it logs and returns null, which onPostExecute takes as
                    // nothing to send; there is no retry.
                    return gcm.register(Config.GOOGLE_PROJECT_ID);
                } catch (IOException e) {
                    Log.d("DrariTor GCM", "Registrierung fehlgeschlagen: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId == null) {
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("regId", regId);
                // Going through HttpRequest applies the shared cookie store and the server
                // override; the outcome is only logged.
                HttpRequest.post(Config.APP_SERVER_URL, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("DrariTor GCM", "Registriert: " + Functions.byteToString(responseBody));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.d("DrariTor GCM", "Registrierung nicht gesendet: " + statusCode);
                    }
                });
            }
        }.execute();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment;
        // Entries 0 and 1 share the plan fragment and differ only in art, 1 or 2; vActive is set
        // here and never cleared in this class.
        switch (position) {
            case 0: // Schueler
            case 1: // Lehrer
                fragment = new VertretungenFragment();
                Bundle args = new Bundle();
                args.putInt("art", position + 1);
                fragment.setArguments(args);
                vActive = true;
                break;
            case 2:
                fragment = new InfoboardFragment();
                break;
            case 3:
                // The flag is read at selection time, so a flag changed later takes effect at the
                // next pick of entry 3.
                fragment = chatActive ? new ChatFragment() : new ChatFragmentLogin();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            default:
                // Any other position opens InfoFragment, including 5, which ChatTest uses to leave
                // the chat.
                fragment = new InfoFragment();
        }
        // The replace discards the shown fragment; commit runs later on the main thread, so
        // ChatTest calls executePendingTransactions when it needs the change at once.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        // The drawer is closed for calls made from code too, not only for taps.
        drawerLayout.closeDrawers();
    }

    public static void startVertretungenAM() {
        // Arming is left to DeviceBootReceiver with the static context, so context must already be
        // set.
        DeviceBootReceiver.startVertretungenAM(context);
    }

    public static void stopVertretungenAM() {
        Intent alarmIntent = new Intent(context, VertretungBroadcastReceiver.class);
        // cancel removes only an alarm whose broadcast PendingIntent matches this one, the same
        // receiver class with request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }
}
