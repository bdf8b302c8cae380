/*
 * Drives the chat screen under Robolectric against the Firebase tree that the base class resets.
 * It checks sending and listing, alerts, pictures, dialogs, deleting and leaving. Each test first
 * seeds conversation 0 as another device would, then joins it through the main screen. It builds
 * ChatActivity from the intent that the main screen started. Assertions read the activity's views
 * or snapshots kept by watch, and each wait goes through waitFor so that Firebase callbacks reach
 * the main looper. The controller, chat and text fields hold the chat most recently opened, and
 * closeChat destroys it unless it is already destroyed.
 */
package com.zenterio.texter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

public class ChatActivityTest extends FirebaseTestBase {
    static final String PIN = "1234";
    /**
     * Lifecycle driver for the chat under test. Tests move it through pause, stop, restart and
     * destroy to trigger the activity's own lifecycle work.
     */
    ActivityController<ChatActivity> controller;
    ChatActivity chat;
    EditText text;

    /** Joins PIN 1234 (made by bob's device) as alice, through the main screen, and opens the chat. */
    private void openChat() {
        // Bob is the only listed user, so alice joining becomes entry 1 of conversation 0's
        // userlist.
        writeConversation(PIN, "pw", "dev-bob", "bob");
        startMain();
        // Joining needs the main screen's copy of the conversation list. Without this wait, PIN
        // 1234 would be treated as unknown, and the dialog would set a new password instead of
        // checking one.
        waitFor(() -> MainActivity.conversations != null);
        enter("alice", PIN);
        password("pw");
        // The neutral button of the password dialog starts the chat with an intent carrying the
        // CON and PASS extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() runs create, start and resume, so the chat is fully in front before any view is
        // read.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        text = chat.findViewById(R.id.textv);
        idle();
    }

    /** Closes the chat a test leaves open, so that it stops listening to later tests' messages. */
    @After
    public void closeChat() {
        // Tests that end by destroying the chat themselves are skipped here.
        if (chat != null && !chat.isDestroyed())
            controller.destroy();
    }

    /**
     * Clicks the first view in the chat window whose text contains word, matched
     * case-insensitively. This is how the users, info, delete and leave buttons are reached. It
     * throws IndexOutOfBoundsException when nothing matches.
     */
    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /**
     * Builds a Message as a device would store it. In these tests code "0" marks text, "1" marks a
     * sent picture and "2" marks a picture placeholder.
     */
    private static Message message(String code, String sender, String nickname, String data) {
        Message m = new Message();
        m.code = code;
        m.sender = sender;
        m.nickname = nickname;
        m.data = data;
        return m;
    }

    /**
     * Joins the nicknames of a userlist snapshot in list order with single spaces; for example,
     * bob then alice gives "bob alice". A missing snapshot gives "", so a wait on it keeps
     * polling.
     */
    private static String nicknames(DataSnapshot users) {
        User[] list = users == null ? null : users.getValue(User[].class);
        if (list == null)
            return "";
        StringBuilder names = new StringBuilder();
        for (User u : list)
            names.append(u.Nickname).append(' ');
        return names.toString().trim();
    }

    /**
     * Gives null until the first snapshot arrives, and also after the path is deleted, which the
     * delete test relies on.
     */
    private static Message[] messages(AtomicReference<DataSnapshot> stored) {
        return stored.get() == null ? null : stored.get().getValue(Message[].class);
    }

    /**
     * Builds a fresh row straight from the adapter instead of reading on-screen children, so rows
     * exist even though the list is never laid out.
     */
    private View row(int position) {
        ListView list = chat.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    @Test
    public void openShowsPinAndCountsUsers() {
        AtomicReference<DataSnapshot> users = watch("conversation/0/userlist");
        openChat();
        assertEquals(PIN, ((TextView) chat.findViewById(R.id.con_name)).getText().toString());
        // Alice must be appended after bob with this device's ID, and the counter must show the
        // list length.
        waitFor(() -> nicknames(users.get()).equals("bob alice"));
        TextView counter = chat.findViewById(R.id.usercounter);
        assertEquals(ME, users.get().getValue(User[].class)[1].ID);
        assertEquals("2", counter.getText().toString());

        User carol = new User();
        carol.ID = "dev-carol";
        carol.Nickname = "carol";
        // Copying to length 3 leaves a null third slot for carol, and copying back to 2 drops her.
        // The counter has to follow each remote change.
        User[] three = Arrays.copyOf(users.get().getValue(User[].class), 3);
        three[2] = carol;
        root.child("conversation/0/userlist").setValue(three);
        waitFor(() -> counter.getText().toString().equals("3"));
        root.child("conversation/0/userlist").setValue(Arrays.copyOf(three, 2));
        waitFor(() -> counter.getText().toString().equals("2"));
    }

    @Test
    public void sendTextAppendsMessagesAndListsThem() {
        // Messages live at a top-level path named by the PIN, apart from the conversation list.
        AtomicReference<DataSnapshot> stored = watch(PIN);
        openChat();
        // An empty text box must write nothing, so the PIN path stays without a value.
        chat.findViewById(R.id.send_btn).performClick();
        idle();
        assertNull(messages(stored));

        text.setText("hi");
        chat.findViewById(R.id.send_btn).performClick();
        waitFor(() -> messages(stored) != null);
        Message sent = messages(stored)[0];
        // A text message carries code "0", this device's ID, the nickname used to join and the
        // typed text. Sending also clears the box.
        assertArrayEquals(new String[] {"0", ME, "alice", "hi"},
                new String[] {sent.code, sent.sender, sent.nickname, sent.data});
        assertEquals("", text.getText().toString());

        text.setText("again");
        chat.findViewById(R.id.send_btn).performClick();
        waitFor(() -> messages(stored).length == 2);
        // Two own messages followed by two of bob's let the rows cover both senders and a sender
        // repeated.
        root.child(PIN).setValue(new Message[] {sent, message("0", ME, "alice", "again"),
                message("0", "dev-bob", "bob", "yo"), message("0", "dev-bob", "bob", "yo2")});
        waitFor(() -> chat.messages.length == 4);

        // A nickname shows only on the first of consecutive messages from one sender (rows 0 and
        // 2). Own text has its own color, so row 1 matches row 0 while rows 2 and 3 differ.
        int own = ((TextView) row(0).findViewById(R.id.textv)).getCurrentTextColor();
        assertEquals("alice", ((TextView) row(0).findViewById(R.id.nickname)).getText().toString());
        assertNull(row(1).findViewById(R.id.nickname));
        assertEquals("again", ((TextView) row(1).findViewById(R.id.textv)).getText().toString());
        assertEquals(own, ((TextView) row(1).findViewById(R.id.textv)).getCurrentTextColor());
        assertEquals("bob", ((TextView) row(2).findViewById(R.id.nickname)).getText().toString());
        assertTrue(own != ((TextView) row(2).findViewById(R.id.textv)).getCurrentTextColor());
        assertNull(row(3).findViewById(R.id.nickname));
        assertTrue(own != ((TextView) row(3).findViewById(R.id.textv)).getCurrentTextColor());
    }

    @Test
    public void otherSenderVibratesThenNotifiesAfterStop() {
        openChat();
        Message bob = message("0", "dev-bob", "bob", "hello");
        // A message from another sender while the chat is in front should vibrate for 100 ms.
        root.child(PIN).setValue(new Message[] {bob});
        Vibrator vibrator = (Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 100);

        // Once stopped, the next message from another sender should become a notification titled
        // with the PIN and showing the newest text.
        controller.pause().stop();
        root.child(PIN).setValue(new Message[] {bob, message("0", "dev-bob", "bob", "are you there")});
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(PIN, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pictureReplacesPlaceholderAndTogglesSize() throws Exception {
        AtomicReference<DataSnapshot> stored = watch(PIN);
        openChat();
        // A long press on send asks the camera for a photo written to the EXTRA_OUTPUT URI.
        chat.findViewById(R.id.send_btn).performLongClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Serves a 40 by 20 PNG at that URI, then reports the capture to the activity as
        // successful.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(output,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(chat).receiveResult(camera, ChatActivity.RESULT_OK, null);

        // The wait requires code "1" and not merely any value, so an earlier write to the same
        // slot does not end it.
        waitFor(() -> messages(stored) != null && messages(stored)[0].code.equals("1"));
        Message[] sent = messages(stored);
        assertEquals(1, sent.length);
        assertEquals(ME, sent[0].sender);
        // Expected sizes are half those of the bitmap read back from the URI; for example, 40 by
        // 20 would give 20 by 10.
        Bitmap taken = MediaStore.Images.Media.getBitmap(chat.getContentResolver(), output);
        Bitmap half = MainActivity.decodeBitmap(sent[0].data);
        assertEquals(taken.getWidth() / 2, half.getWidth());
        assertEquals(taken.getHeight() / 2, half.getHeight());

        ImageView image = row(0).findViewById(R.id.mes_img);
        assertEquals(half.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Each click toggles the height between 420 and 300 dp. Adding 0.5f before the int cast
        // rounds to the nearest pixel; for example, 420 dp at density 1.5 gives 630 px.
        float density = chat.getResources().getDisplayMetrics().density;
        image.performClick();
        assertEquals((int) (420 * density + 0.5f), image.getLayoutParams().height);
        image.performClick();
        assertEquals((int) (300 * density + 0.5f), image.getLayoutParams().height);

        // A code "2" placeholder, rendered directly through MyAdapter with a null parent, should
        // show the loading drawable.
        MyAdapter placeholder = new MyAdapter(chat, new Message[] {message("2", "123", "alice", "Picture")});
        ImageView loading = placeholder.getView(0, null, null).findViewById(R.id.mes_img);
        assertEquals(R.drawable.chop_loading, shadowOf(loading.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void usersAndInfoDialogs() {
        openChat();
        MainActivity.addUserToCon(ME, "alice"); // as onStart does when alice is listed already
        // The users dialog lists bob then alice in userlist order, with no duplicate from the
        // repeated add.
        click("users");
        AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("users in chat", shadowOf(users).getTitle());
        ListAdapter names = ((ListView) users.findViewById(R.id.user_list)).getAdapter();
        assertEquals(2, names.getCount());
        assertEquals("bob", names.getItem(0));
        assertEquals("alice", names.getItem(1));

        // The info dialog shows the PIN and password. Its neutral button copies both, in a
        // capitalized two-line form, to the clipboard and confirms with a toast.
        click("info");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chat PIN : 1234", shadowOf(info).getTitle());
        assertEquals("chat password : pw", shadowOf(info).getMessage());
        clickNeutral();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Chat PIN : 1234\nChat Password : pw", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Chat info copied to clip board!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesConversationAndMessages() {
        AtomicReference<DataSnapshot> stored = watch(PIN);
        openChat();
        text.setText("bye");
        chat.findViewById(R.id.send_btn).performClick();
        waitFor(() -> messages(stored) != null);
        // Delete finishes the chat and removes both the conversation entry and the PIN's messages.
        // With only one conversation, the list becomes null.
        click("delete");
        assertTrue(chat.isFinishing());
        waitFor(() -> MainActivity.conversations == null && messages(stored) == null);
        // Takes the finished chat through the rest of its lifecycle before the second openChat
        // replaces the fields.
        controller.pause().stop().destroy();

        // Another member's delete reaches the list first, which holds another conversation.
        openChat();
        conversation other = new conversation();
        other.con_code = "9999";
        // Index 0 now holds 9999 and no longer this chat's PIN. Delete must still finish the chat
        // but leave that conversation in place.
        root.child("conversation").setValue(new conversation[] {other});
        waitFor(() -> MainActivity.conversations[0].con_code.equals("9999"));
        click("delete");
        assertTrue(chat.isFinishing());
        assertEquals(1, MainActivity.conversations.length);
    }

    @Test
    public void leavingRemovesUserOnceAndComingBackAddsThem() {
        AtomicReference<DataSnapshot> users = watch("conversation/0/userlist");
        AtomicReference<DataSnapshot> stored = watch(PIN);
        openChat();
        waitFor(() -> nicknames(users.get()).equals("bob alice"));
        // Stopping removes alice and restarting adds her back, each seen as a remote userlist
        // change.
        controller.pause().stop();
        waitFor(() -> nicknames(users.get()).equals("bob"));
        controller.restart().resume();
        waitFor(() -> nicknames(users.get()).equals("bob alice"));

        // Another device writes the list without alice before she leaves.
        root.child("conversation/0/userlist").setValue(Arrays.copyOf(users.get().getValue(User[].class), 1));
        waitFor(() -> MainActivity.conversations[0].userlist.length == 1);
        click("leave");
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> nicknames(users.get()).equals("bob"));

        // Rebuilding from the same intent adds alice again. A back press followed by stop and
        // destroy should remove her once.
        controller = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup();
        waitFor(() -> nicknames(users.get()).equals("bob alice"));
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        waitFor(() -> nicknames(users.get()).equals("bob"));

        // The closed chats no longer react to new messages.
        root.child(PIN).setValue(new Message[] {message("0", "dev-bob", "bob", "hello")});
        // Waiting until the write reaches the client makes the zero-notification check meaningful.
        waitFor(() -> messages(stored) != null);
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
