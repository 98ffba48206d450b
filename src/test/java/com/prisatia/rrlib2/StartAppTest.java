/*
 * Robolectric tests of the app's launch path. launch() asks the package manager for the launcher
 * intent and builds the activity class it names, cast to Homer. It then waits until a dialog has
 * been shown and has closed. Tests first change the server's seeded merchant, its reply format or
 * its availability, or the granted permissions. They then check Merchant, view visibility, a toast
 * or the next started activity. print() and describe() walk the view tree to list what is visible.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the app starts at the launcher activity, Homer, and loads the merchant from the server.
 * Run alone (README), it prints what the screen shows.
 */
public class StartAppTest extends AppTest {

    private Homer launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest through reflection. The cast to Homer two lines below
        // throws ClassCastException if the launcher is another activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Homer homer = (Homer) Robolectric.buildActivity(start, launcher).setup().get();
        // The null check is needed because polling can begin before any dialog exists. The wait
        // ends only once a dialog has appeared and been dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return homer;
    }

    @Test
    public void launchLoadsTheMerchantAndShowsGetStarted() throws Exception {
        Homer homer = launch();
        assertEquals("Sample Rewards Cafe", Merchant.getInstance().merchantName);
        assertEquals(View.VISIBLE, homer.findViewById(R.id.homer_img_getstarted).getVisibility());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Launch must create the notification channel whose id is the
        // default_notification_channel_id string.
        assertNotNull(notifications.getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
        print("Homer, with the merchant " + Merchant.getInstance().merchantName + " loaded, shows:\n", homer);
    }

    @Test
    public void aMemberWhoAllowedNotificationsStartsToo() throws Exception {
        // The permission is granted before Firebase is started and before the activity is built,
        // so both see it as already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startFirebase();
        Homer homer = launch();
        assertEquals("Sample Rewards Cafe", Merchant.getInstance().merchantName);
        print("Homer, for a member who has allowed notifications, shows:\n", homer);
    }

    @Test
    public void withTheServerUnreachableHomerAsksToCheckTheConnection() throws Exception {
        // With the server stopped, launch() still returns because its wait needs only the dialog
        // to close. The latest toast carries the result.
        server.stop();
        launch();
        assertEquals("Please verify you are connected to the internet and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerThatFormatsItsRepliesLoadsTheMerchantToo() throws Exception {
        // Indented replies put a line break before each opening tag, so whitespace text appears
        // between elements. The changed merchant name proves the app read this very reply.
        server.indented = true;
        server.merchant.put("merchantName", "Sample Rewards Cafe North");
        launch();
        assertEquals("Sample Rewards Cafe North", Merchant.getInstance().merchantName);
    }

    @Test
    public void getStartedIsHiddenWhenTheMerchantHasNoMobileEnrollment() throws Exception {
        // A seeded mobileEnrollment of N is the only change here, and it alone must hide the
        // get-started image.
        server.merchant.put("mobileEnrollment", "N");
        Homer homer = launch();
        assertEquals(View.GONE, homer.findViewById(R.id.homer_img_getstarted).getVisibility());
    }

    @Test
    public void aLoggedInMemberGoesOnToMHome() throws Exception {
        logIn("9f2c4e7a1b3d5f60718293a4b5c6d7e8", "3e711345073418d53f54aec8e1139675");
        Homer homer = launch();
        // getNextStartedActivity() returns the intent Homer started. For a member who is already
        // logged in, that intent names MHome.
        assertEquals(MHome.class.getName(), shadowOf(homer).getNextStartedActivity().getComponent().getClassName());
    }

    private static void print(String heading, Homer homer) {
        StringBuilder screen = new StringBuilder(heading);
        describe(homer.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so a Button, a TextView subclass, is printed as text. Empty
        // texts and images without a content description add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append("  image: ").append(view.getContentDescription()).append('\n');
        }
        // Children are visited depth-first in index order, so lines come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
