/*
 * Logs a user into the chat in one of two ways, then replaces itself in content_frame with a
 * ChatFragment. doLogin posts the entered name and password to the portal and judges success by
 * marker text in the returned page. It then stores both values and posts the name to the chat
 * login API, saving the returned hash as chatHash. guestLogin is reached only through the hint
 * dialog's positive button. It posts the value from Functions.getImei, saves the returned id as a
 * Gast username, and opens the chat with guest set to 1. All responses are read as plain text and
 * matched by substring.
 */
package com.draritor.vp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.draritor.extras.TinyDB;
import com.draritor.model.MyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ChatFragmentLogin extends Fragment {
    /**
     * Created in onCreateView and used by the response callbacks to store chatUsername,
     * chatPassword and chatHash.
     */
    TinyDB tinydb;
    private View mainView;
    /**
     * One non-cancelable dialog shared by both login paths; each response branch and the
     * invalid-input branch dismisses it.
     */
    private ProgressDialog progress;
    private EditText txtUsername;
    private EditText txtPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_chatlogin, container, false);
        tinydb = new TinyDB(getActivity());
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setTitle("Login");
        progress.setMessage("Bitte warten");

        final Button cmdLogin = (Button) mainView.findViewById(R.id.cmdLogin);
        TextView tvGuest = (TextView) mainView.findViewById(R.id.tvGuest);
        txtUsername = (EditText) mainView.findViewById(R.id.txtUsername);
        txtPassword = (EditText) mainView.findViewById(R.id.txtPassword);
        TextWatcher watcher = new TextWatcher() { //Checks if all fields are filled
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Both fields must hold non-whitespace text for the button to be enabled; one
                // watcher is attached to both fields, so editing either one re-checks the pair.
                if (txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0) {
                    cmdLogin.setEnabled(true);
                }
                else {
                    cmdLogin.setEnabled(false);
                }
            }
        };
        txtUsername.addTextChangedListener(watcher);
        txtPassword.addTextChangedListener(watcher);

        if (!tinydb.getString("chatUsername").isEmpty() && !tinydb.getString("chatPassword").isEmpty() && !tinydb.getString("chatUsername").matches("Gast(\\d+)")) { //Prefills the stored login information if it exists and isn't a guest account
            // setText fires the watcher, so prefilled values also enable the login button.
            txtUsername.setText(tinydb.getString("chatUsername"));
            txtPassword.setText(tinydb.getString("chatPassword"));
        }

        tvGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuestHint();
            }
        });

        cmdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        return mainView;
    }

    private void doLogin() { //Log the user into the chat
        // The dialog appears before the fields are validated, so the final else branch has to
        // dismiss it.
        progress.show();
        RequestParams params = new RequestParams();
        // The params carry the untrimmed text, while the check below uses the trimmed text.
        params.put("login_act", txtUsername.getText().toString());
        params.put("login_pwd", txtPassword.getText().toString());
        if (!txtUsername.getText().toString().trim().equals("") && !txtPassword.getText().toString().trim().equals("")) {
            HttpRequest.post("https://portal.example/idesk/", params, new AsyncHttpResponseHandler() { //Send login request to the e-learning portal
                @Override
                public void onSuccess (int statusCode, Header[] headers, byte[] responseBody){
                    String response = Functions.byteToString(responseBody);
                    // Portal replies are classified by content, not status. Either failure text
                    // means the login was refused, the sidebar frame markup means success, and
                    // anything else is a generic login error.
                    if (response.contains("Anmeldung fehlgeschlagen!") ||
                            response.contains("Account existiert nicht!")) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        Toast.makeText(MainActivity.context, "Login fehlgeschlagen!", Toast.LENGTH_SHORT).show();
                    } else if (response.contains("frame src='misc/sidebar.php' name='sidebar'")) {
                        // The credentials are stored before the chat API call, so they stay
                        // available for prefill even if that second request fails or reports a
                        // ban.
                        tinydb.putString("chatUsername", txtUsername.getText().toString());
                        tinydb.putString("chatPassword", txtPassword.getText().toString());
                        RequestParams params = new RequestParams();
                        params.put("username", txtUsername.getText().toString());
                        params.put("new", "1");
                        MainActivity.cs.clear();
                        HttpRequest.post("https://www.schoolchat.example/app/api/login.php", params, new AsyncHttpResponseHandler() { //Login through own chat api to get the chat hash
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String response = Functions.byteToString(responseBody);
                                // Closing the dialog first means every outcome of the second
                                // request ends it.
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                if (response.contains("banned")) {
                                    Toast.makeText(MainActivity.context, "Dein Account ist im Chat gesperrt!", Toast.LENGTH_SHORT).show();
                                } else if (response.contains("hash:")) {
                                    // The hash is the text after the first "hash:" marker: a body
                                    // "ok hash:abc" stores "abc". Any text up to a second marker
                                    // is kept, including trailing whitespace, which ChatFragment
                                    // trims before sending.
                                    String hash = response.split("hash:")[1];
                                    tinydb.putString("chatHash", hash);
                                    if (isAdded()) { // the login may have been left while the request ran
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        // No arguments are set, so the new ChatFragment runs with
                                        // guest 0 and sends the hash.
                                        ft.replace(R.id.content_frame, new ChatFragment());
                                        // commitAllowingStateLoss lets the swap go through even if
                                        // the activity has already saved its state by the time the
                                        // reply arrives.
                                        ft.commitAllowingStateLoss();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.context, "Fehler beim Loginvorgang!", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Toast.makeText(MainActivity.context, new MyError(statusCode).getErrorMessage(), Toast.LENGTH_SHORT).show();
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        Toast.makeText(MainActivity.context, "Fehler beim Loginvorgang!", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(MainActivity.context, new MyError(statusCode).getErrorMessage(), Toast.LENGTH_SHORT).show();
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            });
        }
        else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Toast.makeText(getActivity(), "Fehler beim Logint. Dein Benutzername oder dein Passwort konnten nicht korrekt übertragen werden.", Toast.LENGTH_SHORT).show();
        }
    }
    private void showGuestHint() { //Shows a dialog with explanations for the guest mode
        new AlertDialog.Builder(getActivity())
                .setTitle("Als Gast anmelden")
                .setMessage("Die Gastfunktion ist für Schüler, die ihre Daten für die Schul-PCs noch nicht erhalten oder vergessen haben.\n\nBitte beachte, dass du als Gast keine Chatbenachrichtigungen erhälst und andere Chatteilnehmer die Möglichkeit haben Nachrichen von Gästen auszublenden.")
                .setCancelable(true)
                .setPositiveButton("Alles klar!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                guestLogin();
                            }
                        })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void guestLogin() { //Creates a guest account
        progress.show();
        RequestParams params = new RequestParams();
        params.put("uid", Functions.getImei(getActivity()));
        HttpRequest.post("http://www.schoolchat.example/app/api/guestlogin.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = Functions.byteToString(responseBody);
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Checked in order: Error #1, then banned, then id:. A reply with none of them
                // shows the generic error.
                if (response.contains("Error #1")) {
                    Toast.makeText(MainActivity.context, "Die Gastfunktion ist zur Zeit deaktiviert.", Toast.LENGTH_LONG).show();
                }
                else if (response.contains("banned"))
                {
                    Toast.makeText(MainActivity.context, "Dein Gast-Account ist im Chat gesperrt!", Toast.LENGTH_SHORT).show();
                }
                else if (response.contains("id:"))
                {
                    // The id is the text after the first "id:" marker: a body "id:42" splits into
                    // "" and "42", giving the username "Gast42". That name matches the Gast(\\d+)
                    // pattern used for hiding guest messages and for skipping prefill.
                    String id = response.split("id:")[1];
                    // Only the username is stored for a guest. Any earlier chatPassword stays in
                    // storage, but prefill is skipped because the name now matches Gast(\\d+).
                    tinydb.putString("chatUsername","Gast"+id);
                    Fragment fragment = new ChatFragment();
                    Bundle args = new Bundle();
                    // guest 1 tells ChatFragment to leave out the hash and always show guest
                    // messages.
                    args.putInt("guest",1);
                    fragment.setArguments(args);
                    if (isAdded()) { // the login may have been left while the request ran
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.content_frame, fragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                else {
                    Toast.makeText(MainActivity.context, "Fehler beim Loginvorgang!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MainActivity.context, new MyError(statusCode).getErrorMessage(), Toast.LENGTH_SHORT).show();
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }
}
