/*
 * Checks the main screen's joining rules against the Firebase tree that the base class resets. It
 * covers the saved nickname shown at start and refusals for an empty nickname or no mobile
 * connection. It also covers creating a conversation for an unknown PIN, and the password and
 * nickname checks for an existing one. Results are read from toasts, the latest dialog's title,
 * the started intent's CON and PASS extras, MainActivity's static conversation list and the
 * nickname saved in the Chop_saver preferences.
 */
package com.zenterio.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FirebaseTestBase {

    /**
     * Returns the nickname stored under User_name, or "" when none is saved.
     */
    private String savedName() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Chop_saver", 0)
                .getString("User_name", "");
    }

    @Test
    public void startShowsSavedNickname() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Chop_saver", Context.MODE_PRIVATE)
                .edit().putString("User_name", "alice").commit();
        startMain();
        assertEquals("alice", ((EditText) main.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void emptyNicknameOrNoNetworkIsRefused() {
        startMain();
        enter("", "1234");
        assertEquals("enter nickname", ShadowToast.getTextOfLatestToast());

        // A mobile network reported as disconnected must stop the join with a toast before any
        // password dialog appears.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, off);
        enter("alice", "1234");
        assertEquals("no intent connection", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A wifi-only device has no mobile network info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With mobile info removed and wifi connected, joining goes on to the new-password dialog,
        // since no conversation exists.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        enter("alice", "1234");
        assertEquals("set new password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void newPinCreatesConversationAfterExistingOnes() {
        writeConversation("1111", "old", "dev-bob", "bob");
        startMain();
        // The existing list must be loaded first, because the new conversation is expected at
        // index 1 after it and must not replace it.
        waitFor(() -> MainActivity.conversations != null);
        enter("alice", "2222");
        assertEquals("set new password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        password("secret");

        waitFor(() -> MainActivity.conversations.length == 2);
        assertEquals("1111", MainActivity.conversations[0].con_code);
        assertEquals("2222", MainActivity.conversations[1].con_code);
        assertEquals("secret", MainActivity.conversations[1].pass);
        assertEquals("alice", savedName());
        // The started chat intent carries the new PIN and password as CON and PASS.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2222", chat.getStringExtra("CON"));
        assertEquals("secret", chat.getStringExtra("PASS"));
    }

    @Test
    public void joinChecksPasswordAndNickname() {
        writeConversation("1234", "pw", "dev-bob", "bob");
        startMain();
        waitFor(() -> MainActivity.conversations != null);

        // For an existing PIN the dialog asks for the password, and a wrong one only shows a
        // toast.
        enter("alice", "1234");
        assertEquals("enter password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        password("wrong");
        assertEquals("password incorrect", ShadowToast.getTextOfLatestToast());

        // Bob is already listed, so his nickname is refused even with the right password, and no
        // chat is started.
        enter("bob", "1234");
        password("pw");
        assertEquals("nickname taken", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        enter("alice", "1234");
        password("pw");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1234", chat.getStringExtra("CON"));
        assertEquals("pw", chat.getStringExtra("PASS"));
        assertEquals("alice", savedName());
    }
}
