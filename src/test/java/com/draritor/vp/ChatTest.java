/*
 * Drives the chat through MainActivity against the test server that AppTest starts on a copy of
 * the data directory. The tests cover portal and guest logins, failed logins with their toasts,
 * and login answers that arrive after the screen was paused or left. They also cover sending,
 * timed reloads, hidden guest messages, and unreadable or failing replies. The tests steer it
 * through drawer positions, the static chatActive flag, TinyDB keys and answerAll, which sends
 * every request to a server with one fixed reply.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.draritor.model.ChatMessage;
import com.draritor.model.MyError;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    private Fragment shown(MainActivity activity) {
        // The fragment in content_frame is the one the last drawer pick put there.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void login(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.cmdLogin).performClick();
    }

    private ListView messages(MainActivity activity, int count) {
        // Waits up to ten seconds for the list to exist and hold exactly count messages, and fails
        // otherwise.
        waitFor(() -> activity.findViewById(R.id.listChat) != null
                && ((ListView) activity.findViewById(R.id.listChat)).getAdapter().getCount() == count);
        return (ListView) activity.findViewById(R.id.listChat);
    }

    @Test
    public void portalLoginOpensTheChat() {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        ((EditText) activity.findViewById(R.id.txtUsername)).setText("max.mustermann");
        // With only a username filled in, the button stays disabled; both fields are needed to
        // enable it.
        assertFalse(activity.findViewById(R.id.cmdLogin).isEnabled());
        login(activity, "max.mustermann", "geheim");
        assertTrue(activity.findViewById(R.id.cmdLogin).isEnabled());
        waitFor(() -> shown(activity) instanceof ChatFragment);
        // A successful login leaves a hash stored under chatHash.
        assertFalse(tinydb.getString("chatHash").isEmpty());
        ListView list = messages(activity, 2);
        assertEquals("Erika M.", ((ChatMessage) list.getAdapter().getItem(0)).getUsername());
    }

    @Test
    public void failedLoginsStayOnTheLogin() {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        // Each row holds username, password and the expected toast; a wrong password and an
        // unknown user share one text, while a blocked account gets its own.
        String[][] cases = {{"max.mustermann", "falsch", "Login fehlgeschlagen!"},
                {"nie.gesehen", "geheim", "Login fehlgeschlagen!"},
                {"gesperrt.schueler", "passwort", "Dein Account ist im Chat gesperrt!"}};
        for (String[] login : cases) {
            // Clearing toasts first stops the previous case's identical toast from satisfying the
            // wait.
            ShadowToast.reset();
            login(activity, login[0], login[1]);
            waitFor(() -> login[2].equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(shown(activity) instanceof ChatFragmentLogin);
        }
        // Picking the chat again builds a new login screen, which must show the last entered
        // username and password.
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> true);
        assertEquals("gesperrt.schueler", ((EditText) activity.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("passwort", ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString());
    }

    private void guestLogin(MainActivity activity) {
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        // The guest link opens a dialog, and its positive button confirms the guest login.
        activity.findViewById(R.id.tvGuest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void guestLoginOpensTheChatAsGuestUnlessGuestsAreOff() throws Exception {
        MainActivity activity = start();
        guestLogin(activity);
        waitFor(() -> shown(activity) instanceof ChatFragment);
        // The first guest is named Gast1, and the chat fragment receives guest=1 as an argument.
        assertEquals("Gast1", tinydb.getString("chatUsername"));
        assertEquals(1, shown(activity).getArguments().getInt("guest"));

        // Clearing the flag makes entry 3 show the login again instead of the open chat.
        MainActivity.chatActive = false;
        // Writing chat.properties into the data copy switches guest logins off on the server.
        Files.writeString(data.toPath().resolve("chat.properties"), "guests=off\n");
        guestLogin(activity);
        waitFor(() -> "Die Gastfunktion ist zur Zeit deaktiviert.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity) instanceof ChatFragmentLogin);

        // Every request now gets status 200 with an error text, which the app must report as a
        // generic login error.
        answerAll(200, "Error #3: uid fehlt");
        guestLogin(activity);
        waitFor(() -> "Fehler beim Loginvorgang!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void leave(MainActivity activity) {
        // Position 5 falls to InfoFragment, and the pending replace is run at once so the login
        // screen is gone before its answer arrives.
        activity.onNavigationDrawerItemSelected(5);
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void loginAnswersArrivingAfterTheLoginWasLeft() throws Exception {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        login(activity, "max.mustermann", "geheim");
        // The login is sent and the activity is then stopped with its state saved; the answer must
        // still store the hash, and after the restart the chat must show.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> !tinydb.getString("chatHash").isEmpty());
        controller.restart().resume();
        waitFor(() -> shown(activity) instanceof ChatFragment);

        MainActivity.chatActive = false;
        // Clearing the flag and the hash forces a fresh login.
        tinydb.putString("chatHash", "");
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        login(activity, "max.mustermann", "geheim");
        leave(activity);
        waitFor(() -> !tinydb.getString("chatHash").isEmpty());
        // The answer stores the hash even though the login screen was left, and the screen stays
        // on InfoFragment.
        assertTrue(shown(activity) instanceof InfoFragment);

        // A 500 answer to a login that was left must still raise the toast for that status.
        answerAll(500, "Fehler");
        activity.onNavigationDrawerItemSelected(3);
        waitFor(() -> shown(activity) instanceof ChatFragmentLogin);
        login(activity, "max.mustermann", "geheim");
        leave(activity);
        waitFor(() -> new MyError(500).getErrorMessage().equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chatSendsReloadsAndHidesGuests() throws Exception {
        tinydb.putString("chatUsername", "max.mustermann");
        // substring(5) skips the first five characters of the login answer, leaving the hash.
        tinydb.putString("chatHash", call("/app/api/login.php?username=max.mustermann").substring(5));
        // A 30-second reload interval: after 25 s nothing new may show, and 5 s more must bring
        // Erika's reply.
        tinydb.putInt("chatIntervall", 30);
        // With guest messages hidden, one message shows here, where the portal login test sees
        // two.
        tinydb.putBoolean("showGuestMessages", false);
        MainActivity.chatActive = true;
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(3);
        ListView list = messages(activity, 1);

        EditText line = (EditText) activity.findViewById(R.id.txtChatLine);
        // A line of only spaces must leave the send button disabled.
        line.setText("   ");
        assertFalse(activity.findViewById(R.id.cmdChatSend).isEnabled());
        line.setText("Hallo Erika");
        shadowOf(activity).setCurrentFocus(line);
        activity.findViewById(R.id.cmdChatSend).performClick();
        messages(activity, 2);
        ChatMessage own = (ChatMessage) list.getAdapter().getItem(1);
        // The sent line shows under the display name Max M., not the login name.
        assertEquals("Max M.: Hallo Erika", own.getUsername() + ": " + own.getMsg());
        // The own row uses the ownMessage colour and the other row white, checked on freshly built
        // rows.
        assertEquals(activity.getResources().getColor(R.color.ownMessage),
                ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        // Reading the messages from the server as another client proves the message was stored
        // there.
        assertTrue(call("/app/api/getMessages.php").contains("\"msg\":\"Hallo Erika\""));

        // Erika's own login hash lets the test post messages in her name.
        String erika = "/app/api/inputMessage.php?username=erika.musterfrau&h="
                + call("/app/api/login.php?username=erika.musterfrau").substring(5) + "&msg=";
        call(erika + "Ja");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        messages(activity, 3);

        // A wrong hash makes sending fail with a toast that starts with errorcode 1.
        tinydb.putString("chatHash", "falsch");
        line.setText("Noch da?");
        activity.findViewById(R.id.cmdChatSend).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fehler beim Senden der Nachricht. Errorcode #1"));

        // After switching to the plan, reloads must stop: a new message from Erika and 60 s later
        // the list still holds 3.
        activity.onNavigationDrawerItemSelected(0);
        call(erika + "Weg?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The short real sleep leaves time for any request still running before the count is
        // checked.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void chatOutlivesABadReplyAndAnswersAfterLeaving() throws Exception {
        tinydb.putString("chatUsername", "max.mustermann");
        tinydb.putString("chatHash", call("/app/api/login.php?username=max.mustermann").substring(5));
        MainActivity.chatActive = true;
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(3);
        ListView list = messages(activity, 2);
        // A reply that is not a message list must empty the list after the next reload rather than
        // stop the chat.
        answerAll(200, "Wartungsarbeiten");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getCount());

        // A send answered with 500 after leaving the chat must still show the error with that
        // status.
        answerAll(500, "Fehler");
        EditText line = (EditText) activity.findViewById(R.id.txtChatLine);
        line.setText("Hallo");
        shadowOf(activity).setCurrentFocus(line);
        activity.findViewById(R.id.cmdChatSend).performClick();
        leave(activity);
        waitFor(() -> "Fehler beim Senden der Nachricht. Error 500".equals(ShadowToast.getTextOfLatestToast()));
    }
}
