package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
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
        for (int i = 1; i <= 12; i++) {
            ImageView slot = visit.findViewById(visit.getResources().getIdentifier("mevisit_pstamp" + i, "id", visit.getPackageName()));
            if (slot.getVisibility() == View.VISIBLE) {
                out.append(shadowOf(slot.getDrawable()).getCreatedFromResId() == R.drawable.evisit_stampa ? 'S' : 'B');
            }
        }
        return out.toString();
    }

    private static String checkIn(MEvisit visit, double lat, double lng) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        new MEvisitLastLocationListener(visit).onSuccess(fix);
        visit.findViewById(R.id.mevisit_checkinstamp).performClick();
        return settle();
    }

    @Test
    public void cardShowsStampsAndOffers() {
        MEvisit visit = open();
        assertEquals(View.VISIBLE, visit.findViewById(R.id.mevisit_scrollview1).getVisibility());
        assertEquals("SSSBBBBBBB", stamps(visit));
        ViewGroup offers = visit.findViewById(R.id.mevisit_offerlayout);
        assertEquals(2, offers.getChildCount());
        ViewGroup first = (ViewGroup) offers.getChildAt(0);
        assertEquals("Check in 5 times and receive:", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Free Coffee", ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals("Free Lunch", ((TextView) ((ViewGroup) offers.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void checkInAtALocationAddsAStampOnceADay() {
        MEvisit visit = open();
        assertEquals("Check-in recorded! You now have 4 of 10 stamps.", checkIn(visit, 39.7818, -89.6502));
        assertEquals("SSSSBBBBBB", stamps(visit));
        assertEquals("You have already checked in today. Please come back tomorrow.", checkIn(visit, 39.7818, -89.6502));
        assertEquals("4", server.memberByNumber("100001").get("punches"));
    }

    @Test
    public void checkInFarFromEveryLocationAsksToRelocate() {
        MEvisit visit = open();
        assertEquals("Unable to detect your location within the business.  Please relocate and try again.", checkIn(visit, 40.7128, -74.0060));
        assertEquals(0, visit.locSource);
        assertEquals("3", server.memberByNumber("100001").get("punches"));
        assertEquals("SSSBBBBBBB", stamps(visit));
    }
}
