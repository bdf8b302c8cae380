/*
 * Before each test, fixes this device's Android ID to ME and resets the Firebase tree and static
 * activity state. Tests then seed data with writeConversation, drive the main screen through
 * startMain, enter and password in that order, and observe paths with watch. Firebase results
 * arrive asynchronously, so waitFor polls a condition and drains the main looper until the
 * condition holds or five seconds pass.
 */
package com.zenterio.texter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import android.widget.EditText;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Clears the Firebase local tree and the activities' statics, and waits for Firebase's events. */
@RunWith(RobolectricTestRunner.class)
public abstract class FirebaseTestBase {
    /**
     * Written into secure settings in resetState. Tests compare sender and user IDs against it.
     */
    static final String ME = "device-me";
    Firebase root;
    MainActivity main;

    @Before
    public void resetState() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ME);
        root = new Firebase("https://chat-db.example/");
        // Setting the root to null deletes every path, and idle lets the resulting events run
        // before the statics are reset.
        root.setValue(null);
        idle();
        MainActivity.conversations = null;
        MainActivity.indx = 0;
        MainActivity.nick = null;
        ChatActivity.user_c = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms and idles the main looper after each sleep so that listener callbacks
     * posted there are delivered. It fails the test with an assertion once 5000 ms pass without
     * the condition holding, and rethrows an interrupt unchecked.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for Firebase", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Writes a conversation as another device would, with the given users (ID, nickname pairs). */
    void writeConversation(String pin, String pass, String... users) {
        conversation c = new conversation();
        c.con_code = pin;
        c.pass = pass;
        // Arguments alternate ID then nickname, so ("dev-bob", "bob") gives one user. The integer
        // division drops an odd trailing argument.
        c.userlist = new User[users.length / 2];
        for (int i = 0; i < c.userlist.length; i++) {
            c.userlist[i] = new User();
            c.userlist[i].ID = users[2 * i];
            c.userlist[i].Nickname = users[2 * i + 1];
        }
        // Replaces the whole conversation list with this single entry at index 0.
        root.child("conversation").setValue(new conversation[] {c});
    }

    void startMain() {
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Fills in the nickname and PIN and taps go. Callers read any resulting dialog or toast
     * afterwards.
     */
    void enter(String nickname, String pin) {
        ((EditText) main.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) main.findViewById(R.id.con_code)).setText(pin);
        main.findViewById(R.id.goto_chat).performClick();
        idle();
    }

    /**
     * A password dialog must already be showing, since this types into the latest dialog and
     * confirms with its neutral button.
     */
    static void password(String pass) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pass_txt)).setText(pass);
        clickNeutral();
    }

    /** Keeps the latest value Firebase gives for a path. */
    AtomicReference<DataSnapshot> watch(String path) {
        AtomicReference<DataSnapshot> seen = new AtomicReference<>();
        // The listener stays registered for the rest of the test, and a cancel leaves the last
        // value in place.
        root.child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.set(snapshot);
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        return seen;
    }

    static void clickNeutral() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }
}
