/*
 * Hands the database client the application context at startup, before any activity uses it.
 */
package com.zenterio.texter;

import android.app.Application;

import com.firebase.client.Firebase;

public class FirebaseHelper extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Firebase.setAndroidContext(this);
    }
}
