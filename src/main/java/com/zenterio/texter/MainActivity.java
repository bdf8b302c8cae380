/*
 * Entry screen: it takes a nickname and a room code, then either joins an existing room after a
 * password check or creates a new room, and opens ChatActivity. A listener on the conversation
 * node keeps the static conversations array current. indx is set when a room is chosen or created
 * and names the entry that the static user-list helpers and ChatActivity work on. Changes go back
 * to the database as the whole array or as the userlist child of entry indx. The class also holds
 * helpers for the saved nickname, Base64 image coding and a connectivity check.
 */
package com.zenterio.texter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    /**
     * Root reference; ChatActivity takes its room's message node from it by room code.
     */
    static Firebase firebase;
    static Context context;
    /**
     * Node holding the array of conversation entries, each with con_code, pass and userlist.
     */
    static Firebase firebase_con;
    static String ID;
    View V;
    EditText user_name;
    EditText pin_code;
    String pass_helper;
    /**
     * Cached copy of the conversation node, replaced on every data change; null until the first
     * snapshot arrives or while the node is empty.
     */
    static conversation[] conversations;
    /**
     * Nickname confirmed in check_code, used by ChatActivity for messages and the user list.
     */
    static String nick;
    /**
     * Index into conversations of the current room; static state shared with ChatActivity, so it
     * must be set before that screen starts.
     */
    static int indx;
    AlertDialog.Builder  builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Typeface title_font = Typeface.createFromAsset(getAssets(), "font1.ttf");
        ID=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        context=MainActivity.this;
        user_name=findViewById(R.id.nickname);
        user_name.setTypeface(title_font);
        user_name.setText(getUserName());
        Button goto_chat=findViewById(R.id.goto_chat);
        goto_chat.setTypeface(title_font);
        pin_code = findViewById(R.id.con_code);
        pin_code.setTypeface(title_font);
        firebase = new Firebase("https://chat-db.example/");
        firebase_con=firebase.child("conversation");
        firebase_con.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change replaces the whole cached array and refreshes the user count in
                // ChatActivity, which does nothing if that screen has not set its counter view.
                conversations=dataSnapshot.getValue(conversation[].class);
                if(conversations!=null) {
                    ChatActivity.setCounter();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
  }

    /**
     * Handler for the enter button. It needs a connection and a non-empty nickname, then looks up
     * the typed code in the cached list. A match asks for that room's password; no match asks for
     * a new password and creates the room. The lookup uses the cached array, so a room created
     * elsewhere is found only after the listener has delivered it.
     */
    public void check_code(View view) {
        if(checkInternetConnection()){
            EditText nick_text=findViewById(R.id.nickname);
            if(nick_text.getText().toString().equals(""))
                Toast.makeText(MainActivity.this, "enter nickname", Toast.LENGTH_SHORT).show();
            else
            {
                nick=nick_text.getText().toString();
                boolean exist = false;
                if (conversations != null) {
                    for (int i = 0; i < conversations.length; i++)
                        if (conversations[i].con_code.equals(pin_code.getText().toString())) {
                            exist = true;
                            indx=i;
                            break;
                        }
                }
                if (exist) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    V = inflater.inflate(R.layout.password_req, null);
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("enter password");
                    builder.setView(V);
                    builder.setCancelable(true);
                    builder.setNeutralButton("enter", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText pass = V.findViewById(R.id.pass_txt);
                            // The typed password is compared as a plain string to the cached pass;
                            // on a match, a nickname already in that room's user list blocks
                            // entry.
                            if (pass.getText().toString().equals(conversations[indx].pass))
                                if(CheckNameInCon(nick, indx))
                                    Toast.makeText(context, "nickname taken", Toast.LENGTH_SHORT).show();
                                else {
                                    Intent intent = new Intent(context, ChatActivity.class);
                                    intent.putExtra("CON", pin_code.getText().toString());
                                    intent.putExtra("PASS", pass.getText().toString());
                                    // The nickname is saved only when a room is actually opened.
                                    setUserName(nick);
                                    startActivity(intent);
                                }
                            else
                                Toast.makeText(context, "password incorrect", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("set new password");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    V = inflater.inflate(R.layout.password_req, null);
                    builder.setView(V);
                    builder.setCancelable(true);
                    builder.setNeutralButton("enter", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText pass = V.findViewById(R.id.pass_txt);
                            pass_helper = pass.getText().toString();
                            // With no rooms cached, the new room becomes entry 0. Otherwise it is
                            // appended and indx points at the new last slot, so 4 existing rooms
                            // give indx 4. The whole array is written back in both cases.
                            if (conversations == null) {
                                conversations = new conversation[1];
                                indx=0;
                                conversations[0] = new conversation();
                                conversations[0].con_code = pin_code.getText().toString();
                                conversations[0].pass = pass_helper;
                                firebase_con.setValue(conversations);
                            } else {
                                conversation[] con_temp = new conversation[conversations.length + 1];
                                for (int i = 0; i < conversations.length; i++) {
                                    con_temp[i] = conversations[i];
                                }
                                indx=conversations.length;
                                con_temp[conversations.length] = new conversation();
                                con_temp[conversations.length].con_code = pin_code.getText().toString();
                                con_temp[conversations.length].pass = pass_helper;
                                firebase_con.setValue(con_temp);
                            }
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("CON", pin_code.getText().toString());
                            intent.putExtra("PASS", pass.getText().toString());
                            setUserName(nick);
                            startActivity(intent);
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }

        }
        else
        {
            Toast.makeText(this,"no intent connection",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a compacted copy without every entry whose code equals con_name and writes it back; 5
     * entries with one match write a 4-element array. Entries after a removed one move down one
     * index.
     */
    public static void deleteConv(String con_name) {
        int j=0;
        conversation[] temp=new conversation[conversations.length];
        for(int i=0;i<conversations.length;i++)
        {
            if(!conversations[i].con_code.equals(con_name))
            {
                temp[j]=conversations[i];
                j++;
            }
        }
        firebase_con.setValue(Arrays.copyOf(temp,j));
    }

    /**
     * Adds or renames this device in the user list of conversations[indx] and writes just that
     * userlist child. The working copy is one slot longer. If the ID is already present its
     * nickname is updated and the spare slot is trimmed off, so repeated calls add no duplicates.
     * Example: a list of 2 without the ID becomes 3, with the new user last. It needs
     * conversations loaded and indx valid.
     */
    public static void addUserToCon(String id,String nick)
    {
        if(conversations[indx].userlist==null){
            conversations[indx].userlist=new User[1];
            conversations[indx].userlist[0]=new User();
            conversations[indx].userlist[0].ID=id;
            conversations[indx].userlist[0].Nickname=nick;
        }
        else
        {
            User[] temp=new User[conversations[indx].userlist.length+1];
            Boolean exist=false;
            for(int i=0;i<conversations[indx].userlist.length;i++)
            {
                temp[i]=conversations[indx].userlist[i];
                if(temp[i].ID.equals(id))
                {
                    temp[i].Nickname=nick;
                    exist=true;
                }
            }
            if(!exist){
                temp[conversations[indx].userlist.length]=new User();
                temp[conversations[indx].userlist.length].ID=id;
                temp[conversations[indx].userlist.length].Nickname=nick;
            }
            else
                temp=Arrays.copyOf(temp,conversations[indx].userlist.length);
            conversations[indx].userlist=temp;
        }
        firebase_con.child(String.valueOf(indx)).child("userlist").setValue(conversations[indx].userlist);
    }

    /**
     * Rebuilds the user list without any entry carrying this ID, skipping null slots, and writes
     * only that child; nothing happens when conversations, the entry or its user list is null.
     */
    public static void removeUserFromCon(String id){
        if(conversations!=null) {
            if (conversations[indx] != null)
                if (conversations[indx].userlist != null) {
                    User[] temp = new User[conversations[indx].userlist.length];
                    int j = 0;
                    for (int i = 0; i < conversations[indx].userlist.length; i++) {
                        if (conversations[indx].userlist[i] != null)
                            if (!conversations[indx].userlist[i].ID.equals(id)) {
                                temp[j] = conversations[indx].userlist[i];
                                j++;
                            }
                    }
                    conversations[indx].userlist = Arrays.copyOf(temp, j);
                    firebase_con.child(String.valueOf(indx)).child("userlist").setValue(conversations[indx].userlist);
                }
        }
    }

    /**
     * True when any user in the given room already has this nickname; the indx parameter shadows
     * the static field.
     */
    public boolean CheckNameInCon(String name,int indx){
        if(conversations[indx].userlist!=null)
            for(int i=0;i< conversations[indx].userlist.length;i++)
                if(conversations[indx].userlist[i].Nickname.equals(name))
                    return true;
        return false;
    }

    /**
     * Nickname kept in private preferences, defaulting to an empty string; it fills the nickname
     * box on start.
     */
    public String getUserName(){
        SharedPreferences save = getSharedPreferences("Chop_saver", MODE_PRIVATE);
        return save.getString("User_name", "");
    }

    /**
     * apply() saves in the background without blocking the click handler.
     */
    public void setUserName(String user){
        SharedPreferences save = getSharedPreferences("Chop_saver", MODE_PRIVATE);
        SharedPreferences.Editor editor = save.edit();
        editor.putString("User_name", user);
        editor.apply();
    }

    /**
     * Halves width and height (a 4000x3000 picture becomes 2000x1500), compresses losslessly as
     * PNG, where the quality value 100 has no effect, and returns Base64 text for a message's data
     * field. A null bitmap yields the literal string "false".
     */
    public static String  encodeBitmap(final Bitmap bitmap)
    {
        if (bitmap != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() / 2), (bitmap.getHeight() / 2), false);
            resized.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        return "false";
    }

    public static Bitmap decodeBitmap(String code) {
        // Reverses encodeBitmap: decodes the Base64 text and turns the bytes into a Bitmap.
        return BitmapFactory.decodeByteArray(Base64.decode(code, Base64.DEFAULT), 0, Base64.decode(code, Base64.DEFAULT).length);
    }

    public Boolean checkInternetConnection() {
        // Counts only mobile or Wi-Fi networks in the CONNECTED state; other transport types are
        // not checked.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        } else {
            return false;
        }
    }


}
