/*
 * Feeds push messages straight to MyFirebaseMessagingService, as the messaging library would. It
 * then reads the posted notifications through the shadow NotificationManager and polls WorkManager
 * for the job each data message queues. deliver sets up WorkManager and clears old work first, so
 * waitForWorkSucceeded sees only the new job. The other tests cover a notification payload, the
 * registration service Homer starts, and a new token kept in the MYINFORMATION preferences.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 14 and 16: push messages delivered to the service the manifest registers, and push registration. */
public class PushTest extends AppTest {

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Hands a message to the push service as FCM would, after clearing finished work. */
    private WorkManager deliver(RemoteMessage message) throws Exception {
        // Running androidx.startup's provider under the app's authority initializes WorkManager
        // before getInstance is called.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.prisatia.rrlib2.androidx-startup");
        WorkManager work = WorkManager.getInstance(context);
        // Pruning drops finished work left from earlier messages, so the single-entry check in
        // waitForWorkSucceeded counts only this message's job.
        work.pruneWork().getResult().get();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        return work;
    }

    private static void waitForWorkSucceeded(WorkManager work) {
        waitFor(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag(MyWorker.class.getName()).get();
                // WorkManager tags each request with its worker class name, so exactly one
                // MyWorker entry in SUCCEEDED means this message's job ran to completion.
                return infos.size() == 1 && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                // Future.get throws checked exceptions that the condition lambda cannot pass on,
                // so they are rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aDataMessageShowsItsTextAndPictureOpensHomerAndRunsTheWork() throws Exception {
        WorkManager work = deliver(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("mymessage12", "Double stamps today!").addData("img1", "promo1.png").build());
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Double stamps today!", text(n));
        assertEquals(context.getString(R.string.default_notification_channel_id), n.getChannelId());
        // The saved click intent shows that tapping the notification opens Homer.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Homer.class.getName(), click.getComponent().getClassName());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
        waitForWorkSucceeded(work);
    }

    @Test
    public void aDataMessageWithoutTextPostsNothingButStillRunsTheWork() throws Exception {
        WorkManager work = deliver(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("img1", "promo1.png").build());
        waitForWorkSucceeded(work);
        // This is checked only after the work has succeeded, so a message without mymessage12 text
        // is expected to post nothing even once handling is complete.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNotificationPayloadPostsItsBody() throws Exception {
        // The gcm.n. keys are how a RemoteMessage carries a notification payload, with gcm.n.e set
        // to 1 marking it as one. No WorkManager setup is used here, and the notification is
        // expected at once.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                        .addData("gcm.n.e", "1").addData("gcm.n.body", "Our patio is open").build());
        assertEquals(1, notifications().size());
        assertEquals("Our patio is open", text(notifications().get(0)));
    }

    @Test
    public void homerStartsPushRegistrationWhichStoresNoTokenWithoutPlayServices() throws Exception {
        startFirebase();
        Homer homer = Robolectric.buildActivity(Homer.class).setup().get();
        // Waits until a dialog has appeared and then closed, taken as the end of Homer's start-up
        // before its started services are read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent started = shadowOf(homer).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // onHandleIntent is called directly on the created service, so registration runs on the
        // test thread.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Waiting for the token task to complete means any storing of the token would already have
        // happened before the preference is checked.
        waitFor(token::isComplete);
        assertFalse(context.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0)
                .contains(Constants.StringConstant.appdevice_pushid.value()));
    }

    @Test
    public void aNewTokenIsKeptForTheLogIn() {
        // A token handed to onNewToken is stored under appdevice_pushid in the MYINFORMATION
        // preferences.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", context.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0)
                .getString(Constants.StringConstant.appdevice_pushid.value(), ""));
    }
}
