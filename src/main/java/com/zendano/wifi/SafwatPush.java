package com.zendano.wifi;

import com.google.firebase.messaging.FirebaseMessagingService;

/** يحفظ رمز FCM الذي يقرؤه SafwatPhone.getPushToken(). */
public class SafwatPush extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("safwat", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }
}
