/*
 * Exercises the two-step enrolment started from Homer's get-started image. The first screen takes
 * name, email and mobile phone, and on submit finishes itself and opens the second screen. The
 * second screen shows the new member number and takes a username and password. Helpers from
 * LoginTest launch screens, type into fields and read dialogs. The shared test server records each
 * enrolled member, so assertions read the member back by number, and merchant settings put on the
 * server before the screen opens change which parts of the form appear.
 */
package com.prisatia.rrlib2;

import static com.prisatia.rrlib2.LoginTest.assertLoggedInOnMHome;
import static com.prisatia.rrlib2.LoginTest.dialogMessage;
import static com.prisatia.rrlib2.LoginTest.next;
import static com.prisatia.rrlib2.LoginTest.openFromHomer;
import static com.prisatia.rrlib2.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 5: enrolment from Homer's get-started button (MemEnroll, then MemEnroll2). */
public class EnrollTest extends AppTest {

    /**
     * Fills only the fields the short form needs. The three phone parts join into the ten digits
     * 5555550199, which the second screen later shows as the member number.
     */
    private static void fill(Activity enroll, String email) {
        type(enroll, R.id.memenroll_fname, "Ann");
        type(enroll, R.id.memenroll_lname, "Nolan");
        type(enroll, R.id.memenroll_email, email);
        type(enroll, R.id.memenroll_mphone1, "555");
        type(enroll, R.id.memenroll_mphone2, "555");
        type(enroll, R.id.memenroll_mphone3, "0199");
    }

    private static Activity submit(Activity enroll) {
        // The enrol button sends the form to the server, and the next screen is started only when
        // the reply arrives.
        enroll.findViewById(R.id.memenroll_btnnew).performClick();
        // The wait peeks at the queue without consuming the intent, so next can still take it and
        // build the screen from it.
        waitFor(() -> shadowOf(enroll).peekNextStartedActivity() != null);
        return next(enroll);
    }

    @Test
    public void newMemberEnrolsChoosesALogInAndLandsOnMHome() {
        Activity enroll = openFromHomer(R.id.homer_img_getstarted);
        fill(enroll, "ann.nolan@example.com");
        type(enroll, R.id.memenroll_city, "Springfield");
        type(enroll, R.id.memenroll_bday, "02/03/1995");
        Activity enroll2 = submit(enroll);
        // Submitting closes the first screen, so back navigation cannot return to the filled form.
        assertTrue(enroll.isFinishing());
        assertEquals("5555550199", ((TextView) enroll2.findViewById(R.id.memenroll2_memnum)).getText().toString());
        // Both enrolment tests read the new member back as 100005, the number the server gives
        // this enrolment.
        Map<String, String> member = server.memberByNumber("100005");
        assertEquals("Springfield", member.get("city"));
        assertEquals("02/03/1995", member.get("birthday"));
        type(enroll2, R.id.memenroll2_username, "annnolan");
        type(enroll2, R.id.memenroll2_userpass1, "annpass1");
        type(enroll2, R.id.memenroll2_userpass2, "annpass1");
        enroll2.findViewById(R.id.memenroll2_btnnew).performClick();
        // Completing the second screen logs the member in, so the same stored-keys check used for
        // ordinary log-in applies here.
        assertLoggedInOnMHome(enroll2, member);
        assertEquals("annnolan", member.get("username"));

        Activity again = openFromHomer(R.id.homer_img_getstarted);
        // The phone parts are the same as the first enrolment, but the email is different, so the
        // duplicate is caught on the phone alone.
        fill(again, "other@example.com");
        again.findViewById(R.id.memenroll_btnnew).performClick();
        assertEquals("A member with this mobile phone or email already exists.", dialogMessage());
    }

    @Test
    public void enrolmentSettingsShapeTheForm() {
        // These merchant settings are read when the screen opens, so they must be on the server
        // before openFromHomer runs.
        server.merchant.put("mobileEnrollmentType", "SHORT");
        server.merchant.put("enrollRequireEmail", "N");
        server.merchant.put("enrollDefaultCountry", "CAN");
        server.merchant.put("enrollShowAN", "N");
        Activity enroll = openFromHomer(R.id.homer_img_getstarted);
        assertEquals(View.GONE, enroll.findViewById(R.id.memenroll_fullpart).getVisibility());
        assertEquals(View.GONE, enroll.findViewById(R.id.memenroll_aday).getVisibility());
        // With email not required, an empty email passes, and the member is stored with the
        // default country CAN although no country was typed.
        fill(enroll, "");
        submit(enroll);
        assertEquals("CAN", server.memberByNumber("100005").get("country"));
    }

    @Test
    public void missingAndMismatchedInputShowsDialogs() {
        Activity enroll = openFromHomer(R.id.homer_img_getstarted);
        type(enroll, R.id.memenroll_fname, "Ann");
        // Only a first name and a two-digit phone part are given, so one dialog lists every
        // missing item, one per line.
        type(enroll, R.id.memenroll_mphone1, "55");
        enroll.findViewById(R.id.memenroll_btnnew).performClick();
        assertEquals("You must enter your last name.\nYou must enter a 10 digit mobile phone number.\nYou must enter your email address.",
                dialogMessage());

        // MemEnroll2 is built straight from an intent that carries the member number and its
        // display form, skipping the first screen.
        Intent intent = new Intent(context, MemEnroll2.class)
                .putExtra("RRMemberNew2MemNum", "100002").putExtra("RRMemberNew2MemNumD", "5555550102");
        Activity enroll2 = Robolectric.buildActivity(MemEnroll2.class, intent).setup().get();
        enroll2.findViewById(R.id.memenroll2_btnnew).performClick();
        assertEquals("Username cannot be blank", dialogMessage());
        type(enroll2, R.id.memenroll2_username, "samlee01");
        type(enroll2, R.id.memenroll2_userpass1, "sampass1");
        type(enroll2, R.id.memenroll2_userpass2, "sampass2");
        enroll2.findViewById(R.id.memenroll2_btnnew).performClick();
        assertEquals("Passwords do not match", dialogMessage());
        // After a mismatch, the first password field is emptied.
        assertEquals("", ((TextView) enroll2.findViewById(R.id.memenroll2_userpass1)).getText().toString());
    }
}
