/*
 * Receives push messages and token changes from Firebase Cloud Messaging. A new token is saved to
 * shared preferences. A message's data map is turned into a JSON object whose mymessage12, img1
 * and snd1 values drive an RRNotifications notification, and every non-empty data map also
 * enqueues a MyWorker job. A notification payload with a body is shown separately through
 * sendNotification, whose tap opens Homer. A message carrying both kinds of payload goes through
 * both branches.
 */
package com.prisatia.rrlib2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //Data
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only reached when the data map is non-empty, so messages without one enqueue no job;
            // the JSON object built from the map holds only string values.
            Map<String, String> params = remoteMessage.getData();
            JSONObject object = new JSONObject(params);
            Log.e("JSON OBJECT", object.toString());

            String myMSG   = "";
            try {
                // A missing mymessage12 throws and is ignored, leaving myMSG empty; in that case
                // no notification is shown, but the job below is still enqueued.
                myMSG = object.getString("mymessage12");
            } catch (JSONException e1) {}

            String myIMG = "";
            // Sound is enabled only when snd1 is exactly "1"; values such as "true" leave it off.
            Boolean mysnd1 = false;
            if (object.has("img1"))
            {
                try {
                    myIMG = object.getString("img1");
                } catch (JSONException e1) {}
            }
            if (object.has("snd1"))
            {
                try {
                    String tmpMS = object.getString("snd1");
                    if (tmpMS.equals("1")) {
                        mysnd1 = true;
                    }
                } catch (JSONException e1) {}
            }

            if (!myMSG.isEmpty()) {
                RRNotifications pm = new RRNotifications();
                pm.doNotification(myMSG, myIMG, mysnd1, getApplicationContext(),"PUSH");
            }

            scheduleJob();

        }

        //Notification
        if (remoteMessage.getNotification() != null) {
            // This branch runs whether or not the data branch above ran.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());


            String mymsg = remoteMessage.getNotification().getBody();

            if (remoteMessage.getNotification().getBody() != null){
                sendNotification(mymsg);
            }
        }


    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        // Each call enqueues a fresh unnamed request, so several data messages queue several runs.
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, Homer.class);
        // CLEAR_TOP brings an existing Homer forward and removes the activities above it instead
        // of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and the same intent are used every time, so all these notifications share
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(getString(R.string.fcm_message))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists keeps the user's settings for it, so
        // repeating this for every message changes nothing after the first time.
        NotificationChannel channel = new NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        // A fixed id of 0 means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // The token is kept under appdevice_pushid, from where the log-in sends it.
    private void sendRegistrationToServer(String token) {
        getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE).edit()
                .putString(Constants.StringConstant.appdevice_pushid.value(), token).apply();
    }
}
