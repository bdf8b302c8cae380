/*
 * Runs one chat room: it joins the user to the room's user list, mirrors the room's message array
 * from the database into a ListView, and writes new text or camera pictures back by replacing the
 * whole array. MainActivity must already have loaded its conversations array and set indx, because
 * onCreate and the lifecycle hooks call its static addUserToCon and removeUserFromCon on that
 * entry. Remote changes arrive only through the value listener. It closes the screen when the room
 * code is gone, redraws the list, alerts for others' messages and resends an append that did not
 * land. Enotification records whether the screen is stopped, which chooses between vibration and a
 * system notification.
 */
package com.zenterio.texter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class ChatActivity extends AppCompatActivity {
    /**
     * Device ANDROID_ID, written into each outgoing message's sender so onDataChange can tell this
     * device's messages from others'.
     */
    static String ID;
    /**
     * Password from the PASS extra; when it is null, Show_info reports a chat without password.
     */
    static String pass;
    /**
     * Room code from the CON extra, used as the database child name, the title and the key matched
     * against MainActivity.conversations.
     */
    static String con;
    static Context context;
    /**
     * Static so MainActivity's listener can update the user count through setCounter; it stays
     * null until onCreate runs.
     */
    static TextView user_c;
    Firebase chat_firebase;
    TextView ConTitle;
    EditText text;
    Button send_btn;
    /**
     * True while the activity is stopped (set in onStop, cleared in onStart and onRestart);
     * incoming messages then raise a notification instead of a vibration.
     */
    boolean Enotification;
    /**
     * Set by deleteCon so onStop skips editing the user list of a room that was just deleted.
     */
    boolean del;
    /**
     * Last snapshot of the room's message array; Send builds the next full array from it.
     */
    Message[] messages;
    /**
     * Together with helper this tracks the last appended message: after an append, the next data
     * change checks that it is the last element and sends it again if not.
     */
    Boolean send_ver;
    Message helper;
    static String codeimg;
    /**
     * Content URI created in takePicture where the camera app writes the picture; onActivityResult
     * reads it back from there.
     */
    Uri imageUri;
    /**
     * Kept so onDestroy can detach the callback; otherwise it would keep firing after the screen
     * is gone.
     */
    ValueEventListener listener;
    private static final int CAMERA_REQUEST = 1888;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the chat out of screenshots and the recent-apps preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE ,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.chat_activity);
        Typeface title_font = Typeface.createFromAsset(getAssets(), "font1.ttf");
        ID=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        context=ChatActivity.this;
        final Intent intent=getIntent();
        Enotification=false;
        user_c = findViewById(R.id.usercounter);
        send_ver=false;
        del=false;
        // Adds this device to the user list of conversations[indx], the entry MainActivity
        // selected before starting this screen.
        MainActivity.addUserToCon(MainActivity.ID, MainActivity.nick);
        pass=getIntent().getStringExtra("PASS");
        con=intent.getStringExtra("CON");
        ConTitle=findViewById(R.id.con_name);
        ConTitle.setText(con);
        ConTitle.setTypeface(title_font);
        // Messages live under the root child named by the room code, separate from the
        // conversation list node.
        chat_firebase=MainActivity.firebase.child(con);
        setCounter();
        listener=chat_firebase.addValueEventListener(new ValueEventListener() {
            @Override
           public void onDataChange(DataSnapshot dataSnapshot) {
                boolean exist=false;
                // The screen closes as soon as the room code no longer appears in MainActivity's
                // cached conversation list, for example after another member deletes the room.
                if(MainActivity.conversations!=null)
                    for(int i=0;i<MainActivity.conversations.length;i++)
                        if(MainActivity.conversations[i].con_code.equals(con))
                            exist=true;
                if(!exist)
                    finish();
                else
                {
                    // The node is read as an array of Message; an empty node gives null, so the
                    // alert and resend steps below are skipped.
                    messages= dataSnapshot.getValue(Message[].class);
                    MyAdapter myAdapter=new MyAdapter(context,messages);
                    ListView listView=findViewById(R.id.listView);
                    listView.setAdapter(myAdapter);
                    // Moves the selection to the last row so the newest message is visible.
                    listView.setSelection(myAdapter.getCount()-1);
                    if(messages!=null)
                    {
                        // Only a newest message from another sender raises an alert; this device's
                        // messages carry its ANDROID_ID in sender.
                        if(!messages[messages.length-1].sender.equals(ID)) {
                            if(!Enotification) {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(100);
                            }
                            else
                            {
                                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                                        R.mipmap.ic_launcher);
                                // Tapping the notification relaunches this activity with the same
                                // intent, so the CON and PASS extras come back with it.
                                PendingIntent resultPendingIntent =PendingIntent.getActivity(context, 0,getIntent(),PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification noti = new Notification.Builder(MainActivity.context)
                                            .setContentTitle(con)
                                            .setContentText(messages[messages.length-1].data)
                                            .setSmallIcon(R.drawable.settingsicon)
                                            .setLargeIcon(icon)
                                            .setContentIntent(resultPendingIntent)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setAutoCancel(true).build();
                                NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The notification id is fixed at 0, so each new alert replaces
                                // the previous one instead of stacking.
                                mNotificationManager.notify(0, noti);
                            }
                        }
                        if(send_ver){
                            // If the newest element differs from the message Send appended,
                            // another write replaced the array, so the message is appended again.
                            // Send sets send_ver once more, but the reset that follows clears it,
                            // so each append gets at most one retry.
                            if((!messages[messages.length-1].data.equals(helper.data))||(!messages[messages.length-1].sender.equals(helper.sender)))
                            {
                                Send(helper);
                            }
                            send_ver=false;
                        }
                    }
                }
           }
            @Override
           public void onCancelled(FirebaseError error) {
           }
       });

        text=findViewById(R.id.textv);
        send_btn=findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message new_mes=new Message();
                new_mes.data=text.getText().toString();
                // Empty input is ignored and nothing is sent.
                if(new_mes.data.equals("")){}
                else
                {
                    // Code "0" marks a plain text message.
                    new_mes.code="0";
                    new_mes.sender=ID;
                    new_mes.nickname=MainActivity.nick;
                    Send(new_mes);
                    text.setText("");

                }
            }
        });
        send_btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the send button opens the camera instead of sending text.
                takePicture();
                return true;
            }
        });
    }

    /**
     * Writes the whole message array back. The first element with code "2" is overwritten in place
     * by the new message; otherwise a copy one element longer gets the message at the end.
     * Example: with 3 messages and none coded "2", a 4-element array is written with the message
     * at index 3. Only this append path arms the resend check in onDataChange. The local messages
     * array is not changed here; the listener replaces it after the write.
     */
    void Send(Message message)
    {
        if(messages!=null) {
            for (int i = 0; i < messages.length; i++) {
                if (messages[i].code.equals("2")) {
                    messages[i] = message;
                    chat_firebase.setValue(messages);
                    return;
                }
            }

            Message[] messages_temp = new Message[messages.length + 1];
            for (int i = 0; i < messages.length; i++)
                messages_temp[i] = messages[i];
            messages_temp[messages.length] = message;
            chat_firebase.setValue(messages_temp);
            send_ver=true;
            helper=message;
        }
        else
        {
            // With no messages yet, the array starts with this one, and messages is set locally
            // before the listener fires.
            messages=new Message[1];
            messages[0]=message;
            chat_firebase.setValue(messages);
        }
    }

    /**
     * Removes the room from the conversation list and deletes its message node, then closes; del
     * stops onStop from also editing the removed entry's user list.
     */
    public void deleteCon(View view){
        MainActivity.deleteConv(con);
        chat_firebase.removeValue();
        del=true;
        finish();
    }

    /**
     * Leaves the room: drops this device from the user list before closing.
     */
    public void back_con(View view) {
        MainActivity.removeUserFromCon(MainActivity.ID);
        finish();
    }

    public void show_users(View view) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View  V = inflater.inflate(R.layout.user_list, null);
        // Nicknames come from the user list of MainActivity.conversations[indx], the cached copy
        // kept current by MainActivity's listener, not from the messages.
        String[] users_name=new String[MainActivity.conversations[MainActivity.indx].userlist.length];
        for(int i=0;i<users_name.length;i++)
            users_name[i]=MainActivity.conversations[MainActivity.indx].userlist[i].Nickname;
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,users_name);
        ListView listView=V.findViewById(R.id.user_list);
        listView.setAdapter(adapter);
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);
        builder.setTitle("users in chat");
        builder.setView(V);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Static so MainActivity's listener can refresh the count. It does nothing until this screen
     * has set user_c, and it checks that indx points at a loaded entry before reading that entry's
     * user list length; a null user list shows 0.
     */
    public static void setCounter() {
        if(user_c!=null)
            if (MainActivity.indx<MainActivity.conversations.length&&MainActivity.indx>=0&&MainActivity.conversations[MainActivity.indx]!=null)
                if (MainActivity.conversations[MainActivity.indx].userlist == null)
                    user_c.setText("0");
                else
                    user_c.setText(String.valueOf(MainActivity.conversations[MainActivity.indx].userlist.length));
    }

    public void copyToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Chat Info", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-adds the user that onStop removed; addUserToCon updates the nickname when the ID is
        // already listed, so repeated calls add no duplicates.
        MainActivity.addUserToCon(MainActivity.ID, MainActivity.nick);
        Enotification=false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MainActivity.addUserToCon(MainActivity.ID, MainActivity.nick);
        Enotification=false;
    }

    @Override
    protected void onStop() {
        // The screen now counts as in the background for alerts. The user leaves the room's list
        // unless the room was deleted or the activity is finishing, where back, leave and delete
        // already handle removal.
        super.onStop();
        Enotification=true;
        if(!del&&!isFinishing()) {
            MainActivity.removeUserFromCon(MainActivity.ID);
            del=false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the message listener registered in onCreate.
        chat_firebase.removeEventListener(listener);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back navigation finishes the activity, so onStop skips the removal and it is done here
        // instead.
        MainActivity.removeUserFromCon(MainActivity.ID);
    }


    /**
     * Inserts an empty MediaStore image entry first and passes its URI as EXTRA_OUTPUT, so the
     * camera app writes the full-size picture there and does not return only a small thumbnail in
     * the result intent.
     */
    public void takePicture() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST: {
                if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                    try {
                        Message temp=new Message();
                        // A message with code "2" is sent first so the room shows something while
                        // the image is read and encoded. The next Send replaces it: by overwriting
                        // that code-"2" element when it is in the local array, or otherwise by
                        // writing the image at the same index the placeholder took, because
                        // messages has not yet been refreshed.
                        temp.code="2";
                        temp.data="Picture";
                        temp.sender="123";
                        temp.nickname=MainActivity.nick;
                        Send(temp);
                        Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        // encodeBitmap halves both dimensions and returns Base64 PNG text, which
                        // becomes the data of a code-"1" message.
                        codeimg = MainActivity.encodeBitmap(thumbnail);

                        Message new_mes=new Message();
                        new_mes.data=codeimg;
                        new_mes.code="1";
                        new_mes.sender=ID;
                        new_mes.nickname = MainActivity.nick;
                        Send(new_mes);
                        text.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the room code and password, with a button that copies both lines to the clipboard as
     * plain text.
     */
    public void Show_info(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Chat PIN : " + con);
            if (pass == null)
                builder.setMessage("Chat without password");
            else
                builder.setMessage("chat password : " + pass);
            builder.setCancelable(true);
            builder.setNeutralButton("copy",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String p;
                    if (pass == null)
                        p = "Chat without password";
                    else
                        p="Chat Password : "+pass;
                    copyToClipboard("Chat PIN : " + con + "\n" + p);
                    Toast.makeText(ChatActivity.this,"Chat info copied to clip board!",Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
    }

    public void SizeToggle(View view){
        // Converts 300 and 420 dp to pixels, rounded to the nearest pixel; at density 2.0 that
        // gives 600 and 840. The image grows to 420 dp only when it is exactly 300 dp tall, and
        // any other height is set to 300 dp.
        final float scale = getResources().getDisplayMetrics().density;
        int pix4=(int) (420 * scale + 0.5f);
        int pix3=(int) (300 * scale + 0.5f);
        ImageView imageView=(ImageView)view;
        if(imageView.getLayoutParams().height==pix3)
            imageView.getLayoutParams().height=pix4;
        else
            imageView.getLayoutParams().height=pix3;
        // Changing the layout params alone does not redraw; requestLayout applies the new height.
        imageView.requestLayout();
    }

}
