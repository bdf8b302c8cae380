/*
 * Turns an array of Message objects into rows for an Android list view. Each row's layout depends
 * on the message's code field and on whether its sender equals MainActivity.ID. getCount bounds
 * the positions the list asks for, and getView builds each row, comparing a text message with the
 * one before it to decide whether the nickname label is filled in.
 */
package com.zenterio.texter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MyAdapter extends BaseAdapter {



    Context context;
    /**
     * Indexed directly by list position. It may be null, which getCount reports as an empty list.
     */
    Message[] messages;
    LayoutInflater inflater;



    /**
     * Only the inflater is taken from the context. The array reference is stored as given.
     */
    public MyAdapter(Context context, Message[] mes){
       messages = mes;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount(){
        return messages != null ? messages.length : 0;     // checks if parsed data exists, if not returns no. of records to be zero.
    }
    public Object getItem(int position) {
        return messages[position];
    }
    public long getItemId(int i) {
        // Ids are the positions themselves, so an id identifies a row only within the current
        // array.
        return i;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(final int position , View v, ViewGroup parent){

            // Every call inflates my_message first, so a message whose code is not "0", "1" or "2"
            // comes back as this unfilled row.
            v = inflater.inflate(R.layout.my_message,null);

        // equals is called on code, sender and nickname, so these must be non-null for every
        // message that is rendered.
        if(messages[position].code.equals("0")) {

                if(messages[position].sender.equals(MainActivity.ID)){
                    TextView mes = v.findViewById(R.id.textv);
                    mes.setText(messages[position].data);
                    mes.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(57,37,28)));
                    mes.setTextColor(ColorStateList.valueOf(Color.rgb(213,184,170)));
                }
                else{
                    v = inflater.inflate(R.layout.other_message,null);
                    TextView mes = v.findViewById(R.id.textv);
                    mes.setText(messages[position].data);
                    mes.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(168,111,83)));
                    mes.setTextColor(ColorStateList.valueOf(Color.rgb(57,37,28)));
                }
            // Consecutive messages with the same sender and nickname are grouped. For example, if
            // positions 3 and 4 match, position 4 gets the sec layout with no nickname set. The
            // previous message's code is not checked, so text that follows an image from the same
            // sender is grouped as well.
            if(position>0) {
                if ((messages[position - 1].nickname.equals(messages[position].nickname)) && messages[position-1].sender.equals(messages[position].sender)) {
                    if (messages[position].code.equals("0")) {

                        if (messages[position].sender.equals(MainActivity.ID)) {
                            v = inflater.inflate(R.layout.my_sec_message, null);
                            TextView data = v.findViewById(R.id.textv);
                            data.setText(messages[position].data);
                            data.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(57, 37, 28)));
                            data.setTextColor(ColorStateList.valueOf(Color.rgb(213, 184, 170)));
                        } else {
                            v = inflater.inflate(R.layout.other_sec_message, null);
                            TextView data = v.findViewById(R.id.textv);
                            data.setText(messages[position].data);
                            data.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(168, 111, 83)));
                            data.setTextColor(ColorStateList.valueOf(Color.rgb(57, 37, 28)));
                        }

                    }
                } else {
                    TextView nick = v.findViewById(R.id.nickname);
                    nick.setText(messages[position].nickname);
                }
            }
            else{
                TextView nick = v.findViewById(R.id.nickname);
                nick.setText(messages[position].nickname);
            }
        }

        // Image rows always set the nickname, whatever came before, and turn the data string into
        // a bitmap through MainActivity.decodeBitmap.
        if(messages[position].code.equals("1")) {
            v = inflater.inflate(R.layout.img_message,null);
            ImageView image = v.findViewById(R.id.mes_img);
            image.setImageBitmap(MainActivity.decodeBitmap(messages[position].data));
            TextView nick = v.findViewById(R.id.nickname);
            nick.setText(messages[position].nickname);
        }

        // Uses the same image layout, but shows a fixed drawable instead of decoding data.
        if(messages[position].code.equals("2")) {
            v = inflater.inflate(R.layout.img_message,null);
            ImageView image = v.findViewById(R.id.mes_img);
            image.setImageDrawable(v.getResources().getDrawable(R.drawable.chop_loading));
            TextView nick = v.findViewById(R.id.nickname);
            nick.setText(messages[position].nickname);
        }

        return v;
    }
}
