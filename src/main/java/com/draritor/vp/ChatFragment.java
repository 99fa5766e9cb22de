/*
 * Shows the chat and keeps it updated. onCreateView builds the list and send controls, then posts
 * runChatGetter, which fetches all messages and reposts itself after the stored chatIntervall
 * seconds until onDestroy removes it. Each fetch replaces listMessages with the parsed and
 * reversed server list. Gast messages are dropped when showGuestMessages is off. sendChatMessage
 * posts the text with the stored username, plus chatHash unless the guest argument is set, and
 * appends the message locally on success. tinydb is created in onCreate, which runs before
 * onCreateView, so the fetch and send paths find it set.
 */
package com.draritor.vp;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.draritor.extras.TinyDB;
import com.draritor.model.ChatMessage;
import com.draritor.model.CustomChatAdapter;
import com.draritor.model.MyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Static flag that is true between onResume and onPause, so other classes can see whether the
     * chat is in the foreground.
     */
    public static boolean active = false;
    private ListView lv;
    private View mainView;
    private CustomChatAdapter ca;
    /**
     * The adapter ca is built over this same list object; the list is changed in place and then
     * notifyDataSetChanged is called so the adapter shows the change.
     */
    private ArrayList<ChatMessage> listMessages = new ArrayList<ChatMessage>();
    private ProgressDialog progress;
    private TinyDB tinydb;
    private Handler chatHandler;
    private Context context;
    /**
     * Nonzero when the fragment was opened with a guest argument; then no chatHash is sent and
     * guest messages are always shown.
     */
    private int guest = 0;
    /**
     * True until the first successful parse, so only the first load scrolls to the last row and
     * later polls leave the scroll position alone.
     */
    private boolean firstRun = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_chat, container, false);
        MainActivity.chatActive = true;
        chatHandler = new Handler();
        context = getActivity();
        if (getArguments() != null) {
            // guest stays 0 when no arguments bundle is passed, as when ChatFragmentLogin opens
            // the chat after a normal login.
            guest = getArguments().getInt("guest");
        }
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setMessage("Bitte warten");
        lv = (ListView) mainView.findViewById(R.id.listChat);
        ca = new CustomChatAdapter(getActivity(), listMessages);
        lv.setAdapter(ca);
        if (savedInstanceState != null) {  //restores the listview state
            Parcelable state = savedInstanceState.getParcelable("listChat");
            lv.onRestoreInstanceState(state);
        }
        final EditText txtChatLine = (EditText) mainView.findViewById(R.id.txtChatLine);
        final ImageButton cmdChatSend = (ImageButton) mainView.findViewById(R.id.cmdChatSend);
        // The field starts empty, so the send button starts disabled; the watcher below toggles
        // it.
        cmdChatSend.setEnabled(false);
        cmdChatSend.setClickable(false);

        txtChatLine.addTextChangedListener(new TextWatcher() { //Send button activated or deactivated if the textbox is empty
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, so typing only spaces keeps the button
                // disabled.
                if(txtChatLine.getText().toString().trim().length() > 0 ) {
                    cmdChatSend.setEnabled(true);
                    cmdChatSend.setClickable(true);
                }
                else {
                    cmdChatSend.setEnabled(false);
                    cmdChatSend.setClickable(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        cmdChatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The trimmed text is sent and the field is cleared at once, before the server
                // replies; on failure the typed text is not put back.
                sendChatMessage(txtChatLine.getText().toString().trim());
                txtChatLine.setText("");
            }
        });

        chatHandler.removeCallbacks(runChatGetter);
        chatHandler.post(runChatGetter);
        return mainView;
    }

    /**
     * Each run fetches without the dialog and reschedules itself after chatIntervall seconds
     * (default 20, so 20 × 1000 = 20000 ms). If getChatMessages throws before postDelayed, the
     * loop stops.
     */
    private final Runnable runChatGetter = new Runnable() { //Get the chatmessages in a custom delay
        @Override
        public void run() {
            try {
                getChatMessages(false);
                chatHandler.postDelayed(this, tinydb.getInt("chatIntervall",20) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void sendChatMessage(String msg) { //Sends the message to our server
        progress.setTitle("Nachricht senden");
        // The dialog is shown before validation, so every branch below, including the
        // invalid-input one, has to dismiss it.
        progress.show();
        final String username = tinydb.getString("chatUsername").trim();
        // Both the message and the stored chatUsername must be non-blank; otherwise no request is
        // made and an error toast is shown.
        if (!msg.trim().equals("") && !username.trim().equals("")) {
            final RequestParams params = new RequestParams();
            params.put("username", username);
            params.put("msg", msg);
            // Only non-guest sends include the stored chatHash as h, trimmed.
            if (guest == 0) {
                params.put("h", tinydb.getString("chatHash").trim());
            }
            HttpRequest.post("https://www.schoolchat.example/app/api/inputMessage.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = Functions.byteToString(responseBody);
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // The reply body is matched by substring in this order: Error #1, Error #2,
                    // then success; a body containing none of them shows the N/A error.
                    if (response.contains("Error #1")) {
                        Toast.makeText(context, "Fehler beim Senden der Nachricht. Errorcode #1" + tinydb.getString("chatHash"), Toast.LENGTH_SHORT).show();
                    } else if (response.contains("Error #2")) {
                        Toast.makeText(context, "Dein Account ist im Chat gesperrt!", Toast.LENGTH_SHORT).show();
                    } else if (response.contains("success")) {
                        String username = tinydb.getString("chatUsername");
                        // Formats a dotted username for display: "anna.berg" splits into "anna"
                        // and "berg" and becomes "Anna B."; names without a dot are shown
                        // unchanged.
                        if (username.contains(".")) {
                            username = username.split("\\.")[0].substring(0, 1).toUpperCase() + username.split("\\.")[0].substring(1) + " " + username.split("\\.")[1].substring(0, 1).toUpperCase() + ".";
                        }
                        // The sent message is appended with the time text "jetzt" and true as the
                        // last argument, while fetched messages pass false. The next poll replaces
                        // the whole list with the server's copy.
                        listMessages.add(new ChatMessage(username, msg, "jetzt", true));
                        ca.notifyDataSetChanged();
                        // Scrolls to the last row, where the newest entry sits.
                        lv.setSelection(ca.getCount() - 1);
                    } else {
                        Toast.makeText(context, "Fehler beim Senden der Nachricht. Errorcode N/A", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    Toast.makeText(context, "Fehler beim Senden der Nachricht. Error " + statusCode, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Toast.makeText(context, "Fehler beim Senden der Nachricht. Deine Nachricht oder dein Benutzername konnten nicht korrekt übertragen werden.", Toast.LENGTH_SHORT).show();
        }
    }

    private void getChatMessages(boolean showProgress) { //get the messages from our server
        progress.setTitle("Nachrichten laden");
        if (showProgress) {
            progress.show();
        }
        HttpRequest.get("http://www.schoolchat.example/app/api/getMessages.php?r="+Functions.getTime(), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = Functions.byteToString(responseBody);
                // The list is cleared before parsing, so if the JSON cannot be read, the catch
                // below refreshes the adapter with an empty or partly filled list.
                listMessages.clear();
                try {
                    JSONArray messages = new JSONObject(response)
                            .getJSONArray("messages");
                    for (int x = 0; x < messages.length(); x++) {
                        JSONObject message = messages.getJSONObject(x);

                        String username = message.getString("username");
                        if (username.contains(".")) {
                            // Unlike sendChatMessage, the initial comes from the last dot segment:
                            // "a.b.c" becomes "A" + "" + " " + "C" + "." = "A C.".
                            username = username.split("\\.")[0].substring(0, 1).toUpperCase() + username.split("\\.")[0].substring(1) + " " + username.split("\\.")[username.split("\\.").length - 1].substring(0, 1).toUpperCase() + ".";
                        }
                        // Names matching Gast followed by digits count as guests. They are always
                        // shown when this viewer is a guest, and otherwise only while
                        // showGuestMessages is true (default true).
                        if (!username.matches("Gast(\\d+)") || guest != 0) {   //if not guest
                            listMessages.add(new ChatMessage(username, message.getString("msg"), message.getString("time"), false));
                        }
                        else {  //If guest hide if user desactivated guest messages
                            if (tinydb.getBoolean("showGuestMessages",true)) {
                                listMessages.add(new ChatMessage(username, message.getString("msg"), message.getString("time"), false));
                            }

                        }
                    }
                    // Reversing after the loop puts the first element of the server array last,
                    // which is why the scroll calls target the last row.
                    Collections.reverse(listMessages);
                    ca.notifyDataSetChanged();
                    if (firstRun) {
                        lv.setSelection(ca.getCount()-1);
                        firstRun = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ca.notifyDataSetChanged();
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
                // The toast text comes from a MyError built from the status code; the list keeps
                // its previous contents.
                Toast.makeText(context, new MyError(statusCode).getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) { //save the listview state
        super.onSaveInstanceState(bundle);
        // Saved under the same "listChat" key that onCreateView reads back.
        Parcelable state = lv.onSaveInstanceState();
        bundle.putParcelable("listChat", state);
    }

    @Override
    public void onDestroy() {
        // Stops the poll loop; without this the runnable would keep reposting itself after the
        // fragment is gone.
        chatHandler.removeCallbacks(runChatGetter);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreate runs before onCreateView, so the poll runnable and the
        // send path find tinydb already set.
        tinydb = new TinyDB(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }
}
