/*
 * Drives the member-details screen through Robolectric against the AppTest server. Each test logs
 * in with a pair of keys, builds HomerMyInfo, waits for its form to load, then reads views or
 * clicks buttons. One test reads a member whose dates are stored. Another edits the city, picks a
 * birthday, and checks both the server record and the hand-off to MHome. The last checks that the
 * screen closes and starts Homer without ever showing the form.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Job 8: my info, opened from the bottom navigation of a logged-in member. */
public class MyInfoTest extends AppTest {
    /**
     * Passed first to logIn for the member whose stored form already has both dates.
     */
    private static final String JANE_APP = "9f2c4e7a1b3d5f60718293a4b5c6d7e8";
    /**
     * Passed first to logIn for the member whose form has no stored dates, so the date choosers
     * are shown.
     */
    private static final String BOB_APP = "b7d3e9f1a2c4b6d8e0f1a3c5e7b9d2f4";

    /** HomerMyInfo as the bottom navigation starts it, once the member's form has loaded. */
    private HomerMyInfo open() {
        // Same flags the bottom navigation uses, so the screen starts as it would from there.
        Intent intent = new Intent(context, HomerMyInfo.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        HomerMyInfo myInfo = Robolectric.buildActivity(HomerMyInfo.class, intent).setup().get();
        // The form layout turning visible marks the member's form as loaded; reading fields
        // earlier would see blank views.
        waitFor(() -> myInfo.findViewById(R.id.homermyinfo_layout1).getVisibility() == View.VISIBLE);
        return myInfo;
    }

    /**
     * Casting to TextView also covers the EditText fields, since EditText extends TextView.
     */
    private static String text(HomerMyInfo a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMembersDetailsAndStateWithoutDateControlsForStoredDates() {
        logIn(JANE_APP, "3e8d1c6b9a2f4e5d7c0b8a6f1e2d3c4b");
        HomerMyInfo myInfo = open();
        assertEquals("5555550101", text(myInfo, R.id.homermyinfo_nowmem_phone1));
        assertEquals("Jane", text(myInfo, R.id.homermyinfo_nowmem_fname));
        assertEquals("Doe", text(myInfo, R.id.homermyinfo_nowmem_lname));
        assertEquals("jane.doe@example.com", text(myInfo, R.id.homermyinfo_nowmem_emname));
        assertEquals("12 Harbor Street", text(myInfo, R.id.homermyinfo_nowmem_add1));
        assertEquals("Apt 4", text(myInfo, R.id.homermyinfo_nowmem_addr2));
        assertEquals("Springfield", text(myInfo, R.id.homermyinfo_nowmem_city));
        assertEquals("62704", text(myInfo, R.id.homermyinfo_nowmem_zip));
        assertEquals("04/15/1985", text(myInfo, R.id.homermyinfo_nowmem_birthday));
        assertEquals("06/20/2010", text(myInfo, R.id.homermyinfo_nowmem_annday));
        assertEquals("IL", ((Spinner) myInfo.findViewById(R.id.homermyinfo_nowmem_state)).getSelectedItem().toString());
        // With a birthday and an anniversary on file, both choose buttons are expected to be
        // hidden.
        assertEquals(View.GONE, myInfo.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).getVisibility());
        assertEquals(View.GONE, myInfo.findViewById(R.id.homermyinfo_nowmem_btnannday).getVisibility());
    }

    @Test
    public void anEditedCityAndAPickedBirthdayAreSentAndLeadToMHome() {
        logIn(BOB_APP, "51c9e3a7d2b8f4e6a0c2d4f6b8e1a3c5");
        HomerMyInfo myInfo = open();
        // This member has no dates yet, so both choose buttons are offered.
        assertEquals(View.VISIBLE, myInfo.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).getVisibility());
        assertEquals(View.VISIBLE, myInfo.findViewById(R.id.homermyinfo_nowmem_btnanndaychoose).getVisibility());
        ((EditText) myInfo.findViewById(R.id.homermyinfo_nowmem_city)).setText("Chicago");
        myInfo.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March: 1980, 2, 7 is expected to show
        // as 03/07/1980.
        picker.updateDate(1980, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the picker to close lets its date callback fill the birthday field before it
        // is read.
        waitFor(() -> !picker.isShowing());
        assertEquals("03/07/1980", text(myInfo, R.id.homermyinfo_nowmem_birthday));
        // The anniversary was never picked, so it stays empty and reaches the server as an empty
        // string below.
        assertEquals("", text(myInfo, R.id.homermyinfo_nowmem_annday));

        myInfo.findViewById(R.id.homermyinfo_nowmem_btnUpdate).performClick();
        assertEquals("Your information has been updated!", waitForDialogMessage());
        // Once the birthday is saved it counts as stored, so its choose button is hidden again.
        assertEquals(View.GONE, myInfo.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(myInfo::isFinishing);
        assertEquals(MHome.class.getName(), shadowOf(myInfo).getNextStartedActivity().getComponent().getClassName());
        // The record is looked up by member number; fields that were not edited, such as state,
        // first name and email, must come back unchanged.
        Map<String, String> bob = server.memberByNumber("100004");
        assertEquals("Chicago", bob.get("city"));
        assertEquals("03/07/1980", bob.get("birthday"));
        assertEquals("", bob.get("anniversary"));
        assertEquals("IL", bob.get("state"));
        assertEquals("Bob", bob.get("firstName"));
        assertEquals("bob.smith@example.com", bob.get("email"));
    }

    @Test
    public void anUnknownKeySendsTheMemberToHomer() {
        logIn("00000000000000000000000000000000", "00000000000000000000000000000000");
        // No flags here, unlike open(); only the keys given to logIn decide the outcome.
        Intent intent = new Intent(context, HomerMyInfo.class);
        HomerMyInfo myInfo = Robolectric.buildActivity(HomerMyInfo.class, intent).setup().get();
        waitFor(myInfo::isFinishing);
        assertEquals(Homer.class.getName(), shadowOf(myInfo).getNextStartedActivity().getComponent().getClassName());
        // The form layout never becomes visible, because the screen finishes before the form
        // loads.
        assertEquals(View.GONE, myInfo.findViewById(R.id.homermyinfo_layout1).getVisibility());
    }
}
