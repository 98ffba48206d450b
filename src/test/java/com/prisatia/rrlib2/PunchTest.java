/*
 * Exercises the punch-card screen MEvisit with Robolectric. open logs a member in, builds the
 * activity and waits out loading. stamps reads the card slots as a string, and checkIn clicks the
 * check-in stamp and returns the message it produces. The tests cover the initial card and offers,
 * a check-in at a business location that is allowed once a day, a check-in that fills the card and
 * resets it, and a check-in from far away that fails until a nearer fix arrives. Location fixes
 * and permission grants are set before open, so the screen sees them when it starts.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 11: the punch card and check-in (MEvisit), opened from MHome's itevisit.html link. */
public class PunchTest extends AppTest {
    private static final String JANE = "9f2c4e7a1b3d5f60718293a4b5c6d7e8";

    private MEvisit open() {
        logIn(JANE, "3e8d1c6b9a2f4e5d7c0b8a6f1e2d3c4b");
        MEvisit visit = Robolectric.buildActivity(MEvisit.class, new Intent(context, MEvisit.class)).setup().get();
        settle();
        return visit;
    }

    /** Waits for the spinner to go, then gives the newest message dialog's text. */
    private static String settle() {
        // ProgressDialog extends AlertDialog, so first wait until the newest dialog is no longer a
        // spinner that is still showing.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest and skips ProgressDialog explicitly, returning the most
        // recent real message, or null when no message dialog was shown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    /** The shown slots: S stamped, B blank. */
    private static String stamps(MEvisit visit) {
        StringBuilder out = new StringBuilder();
        // Slot ids are looked up by name, mevisit_pstamp1 to mevisit_pstamp12; hidden slots are
        // skipped, so a ten-slot card yields ten letters.
        for (int i = 1; i <= 12; i++) {
            ImageView slot = visit.findViewById(visit.getResources().getIdentifier("mevisit_pstamp" + i, "id", visit.getPackageName()));
            if (slot.getVisibility() == View.VISIBLE) {
                // A slot counts as stamped only when its drawable was created from evisit_stampa;
                // any other image reads as blank.
                out.append(shadowOf(slot.getDrawable()).getCreatedFromResId() == R.drawable.evisit_stampa ? 'S' : 'B');
            }
        }
        return out.toString();
    }

    private static String checkIn(MEvisit visit) {
        visit.findViewById(R.id.mevisit_checkinstamp).performClick();
        return settle();
    }

    @Test
    public void cardShowsStampsAndOffers() {
        MEvisit visit = open();
        assertEquals(View.VISIBLE, visit.findViewById(R.id.mevisit_scrollview1).getVisibility());
        // Three stamps on a ten-slot card: SSS followed by seven B.
        assertEquals("SSSBBBBBBB", stamps(visit));
        ViewGroup offers = visit.findViewById(R.id.mevisit_offerlayout);
        assertEquals(2, offers.getChildCount());
        // Each offer row holds the threshold text at child 0 and the reward at child 1.
        ViewGroup first = (ViewGroup) offers.getChildAt(0);
        assertEquals("Check in 5 times and receive:", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Free Coffee", ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals("Free Lunch", ((TextView) ((ViewGroup) offers.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void checkInAtALocationAddsAStampOnceADay() {
        // Granting the permission beforehand means the screen needs no runtime request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationServices.deliver(39.7818, -89.6502);
        MEvisit visit = open();
        assertEquals("Check-in recorded! You now have 4 of 10 stamps.", checkIn(visit));
        assertEquals("SSSSBBBBBB", stamps(visit));
        // A second check-in on the same day is refused, and the server's count stays at 4.
        assertEquals("You have already checked in today. Please come back tomorrow.", checkIn(visit));
        assertEquals("4", server.memberByNumber("100001").get("punches"));
    }

    @Test
    public void theCheckInThatCompletesTheCardShowsItEmptyAgain() {
        // Nine punches leave one slot blank, so the next check-in is the tenth and completes the
        // card.
        server.memberByNumber("100001").put("punches", "9");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationServices.deliver(39.7818, -89.6502);
        MEvisit visit = open();
        assertEquals("SSSSSSSSSB", stamps(visit));
        checkIn(visit);
        // Completing the card resets the stored count to 0 and shows the card as all blanks.
        assertEquals("0", server.memberByNumber("100001").get("punches"));
        assertEquals("BBBBBBBBBB", stamps(visit));
    }

    @Test
    public void checkInFarFromEveryLocationAsksToRelocateThenLiveUpdatesCount() {
        // No permission is granted here, so opening the screen triggers a runtime request, which
        // the test answers by hand below.
        ShadowLocationServices.deliver(40.7128, -74.0060);
        MEvisit visit = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(visit).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        visit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs whatever the permission result posted before the check-in is
        // tried.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to detect your location within the business.  Please relocate and try again.", checkIn(visit));
        // The server logs the rejected coordinates; -74.0060 appears as -74.006 because the double
        // prints without its trailing zero.
        assertTrue(server.log.contains("POSTMPunch: member 100001 too far away at 40.7128,-74.006"));
        assertEquals("SSSBBBBBBB", stamps(visit));

        // A new fix while the screen stays open is enough, and the next check-in succeeds without
        // reopening.
        ShadowLocationServices.deliver(39.7818, -89.6502);
        assertEquals("Check-in recorded! You now have 4 of 10 stamps.", checkIn(visit));
        assertEquals(3, visit.locSource);
    }
}
