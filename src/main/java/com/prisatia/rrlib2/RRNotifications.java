/*
 * Turns a message into a notification, optionally with an image downloaded from the images
 * address. Without an image name, the notification is built at once on the calling thread. With
 * one, a new thread downloads the image and then builds the notification, dropping back to text
 * only when the download or decode yields no bitmap. Each call also creates the app's channel,
 * which Android accepts again for an existing id.
 */
package com.prisatia.rrlib2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a push or beacon message as a notification on the app's channel that opens Homer. A named
 * image is fetched from the server's image address and shown large.
 */
public class RRNotifications {

    public void doNotification(String message, String imageName, Boolean sound, Context context, String type) {
        if (imageName == null || imageName.trim().isEmpty()) {
            show(message, null, sound, context, type);
            return;
        }
        // The image is fetched off the main thread; the notification follows it.
        new Thread(() -> show(message, fetchImage(imageName.trim()), sound, context, type)).start();
    }

    /**
     * Any exception, such as a bad address or a failed connection, gives null; decodeStream also
     * returns null for data it cannot decode, and show then leaves the image out. The name is
     * appended to the images address without encoding.
     */
    private Bitmap fetchImage(String imageName) {
        try (InputStream in = new URL(Constants.StringConstant.MERCHANT_URL_IMAGES3.value() + imageName).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private void show(String message, Bitmap image, Boolean sound, Context context, String type) {
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        // Tapping opens Homer in a new task and clears any activities above an existing Homer.
        // Request code 0 with an equal intent means all these notifications share one immutable
        // PendingIntent.
        Intent intent = new Intent(context, Homer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(context.getString(R.string.fcm_message))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (image != null) {
            builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
        }
        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // type is the tag, and the id is the current time in milliseconds cast to int, which can
        // wrap negative. Messages posted at different milliseconds therefore do not replace each
        // other.
        notificationManager.notify(type, (int) System.currentTimeMillis(), builder.build());
    }
}
