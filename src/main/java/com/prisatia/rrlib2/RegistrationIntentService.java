package com.prisatia.rrlib2;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Asks Firebase for the device's push token and keeps it under appdevice_pushid, where the log-in
 * screens read it.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0);
            appmember.edit().putString(Constants.StringConstant.appdevice_pushid.value(), task.getResult()).apply();
        });
    }
}
