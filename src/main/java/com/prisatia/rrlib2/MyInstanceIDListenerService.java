/*
 * A second push-message handler that stores a new token under the same preference key as
 * MyFirebaseMessagingService. It turns each message's data map into an RRNotifications
 * notification. Unlike that class, it schedules no job and ignores notification payloads.
 */
package com.prisatia.rrlib2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";

    private Context myAppContext;

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
        // The token is saved before the base class handles it.
        super.onNewToken(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {
            Map<String, String> params = message.getData();
            JSONObject object = new JSONObject(params);
            Log.e("JSON OBJECT", object.toString());

            // A missing mymessage12 throws, and the catch below then drops the whole message; an
            // empty value is still passed to doNotification.
            String myMSG   = object.getString("mymessage12");

            String myIMG = "";
            Boolean mysnd1 = false;
            if (object.has("img1"))
            {
                myIMG = object.getString("img1");
            }
            if (object.has("snd1"))
            {
                String tmpMS = object.getString("snd1");
                // Sound is on only when snd1 is exactly "1".
                if (tmpMS.equals("1"))
                {
                    mysnd1 = true;
                }
            }

            RRNotifications pm = new RRNotifications();
            pm.doNotification(myMSG, myIMG, mysnd1, getApplicationContext(),"PUSH");

        } catch (JSONException e1) {
            //do nothing
        }


    }

    /**
     * Writes to the MYINFORMATION preferences with apply, so the write completes in the
     * background.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings=getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(Constants.StringConstant.appdevice_pushid.value(), token);
        editor.apply();
    }

}
