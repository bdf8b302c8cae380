package com.zenterio.texter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSavedNickname() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Chop_saver", Context.MODE_PRIVATE)
                .edit().putString("User_name", "alice").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("alice", ((EditText) main.findViewById(R.id.nickname)).getText().toString());
    }
}
