/*
 * Covers member log-in, password reset and creating an online account for an existing member, all
 * reached from Homer's already-a-member image. It also provides the static helpers that EnrollTest
 * imports. openFromHomer and next turn Robolectric's record of started intents into real
 * activities, so each screen is built from the exact intent the previous one sent. Server calls
 * answer asynchronously, so helpers poll with waitFor for a started activity, dialog or toast
 * before reading it. Toasts are reset and dialogs dismissed, so each read sees only the newest
 * one.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.prisatia.rrlib2.Constants.StringConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 2-4: log-in, password reset and online account, from Homer's "already a member" image. */
public class LoginTest extends AppTest {
    /** Launches Homer, waits for the merchant, clicks the view and starts the activity it opens. */
    static Activity openFromHomer(int viewId) {
        // setup runs create, start and resume, so Homer begins loading the merchant at once.
        Homer homer = Robolectric.buildActivity(Homer.class).setup().get();
        // Homer shows a dialog while it loads the merchant; the click waits until that dialog has
        // appeared and closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(homer).clearNextStartedActivities(); // Homer's permission request
        homer.findViewById(viewId).performClick();
        return next(homer);
    }

    /** Starts the activity the given one started last. */
    static Activity next(Activity from) {
        // Takes the oldest unread started intent, so each call consumes one screen change.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded from the component name, so any screen can be built from the
            // intent it was actually given.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the activity to start MHome and checks the member's keys are stored. */
    static void assertLoggedInOnMHome(Activity a, Map<String, String> member) {
        // peek leaves the intent queued, so the next line can consume it and check its target.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MHome.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = a.getSharedPreferences(StringConstant.MYINFORMATION.value(), 0);
        // For example, the stored preferences must read "Y <appKey> <webKey>"; comparing the
        // joined string shows all three values in a failure message.
        String keys = member.get("appKey") + " " + member.get("webKey");
        // Guards against both sides being empty, which would let the joined comparisons pass
        // without a key.
        assertTrue(member.get("appKey").length() > 0);
        assertEquals("Y " + keys, prefs.getString(StringConstant.MYINFORMATION_Loggedin.value(), "") + " "
                + prefs.getString(StringConstant.MYINFORMATION_MIXAPP.value(), "") + " " + prefs.getString(StringConstant.MYINFORMATION_MIXWEB.value(), ""));
        CorpMemberInfo info = CorpMemberInfo.getInstance();
        // The in-memory CorpMemberInfo singleton must agree with the stored preferences.
        assertEquals(true + " " + keys, info.isLoggedIn + " " + info.corpMemAPPMIX + " " + info.corpMemWEBMIX);
        assertTrue(a.isFinishing());
    }

    /** The message of the newest result dialog, which is then closed so the next one can be told apart. */
    static String dialogMessage() {
        String message = waitForDialogMessage();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    private static String clickForToast(Activity a, int id) {
        // Resetting first means the wait below ends only on a toast raised by this click.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void memberLogsInAndLandsOnMHome() {
        // A push id is stored before log-in; the test then checks that log-in passed it to the
        // server for member 100001.
        context.getSharedPreferences(StringConstant.MYINFORMATION.value(), 0).edit()
                .putString(StringConstant.appdevice_pushid.value(), "push-token-1").commit();
        Activity login = openFromHomer(R.id.homer_img_alreadyamember);
        type(login, R.id.memlogin_memn, "janedoe1");
        type(login, R.id.memlogin_memp, "secret123");
        login.findViewById(R.id.memlogin_btnlogin).performClick();
        assertLoggedInOnMHome(login, server.memberByNumber("100001"));
        assertEquals("push-token-1", server.memberByNumber("100001").get("pushId"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        Activity login = openFromHomer(R.id.homer_img_alreadyamember);
        type(login, R.id.memlogin_memn, "janedoe1");
        type(login, R.id.memlogin_memp, "wrongpass");
        assertEquals("Invalid Username/Password combination.", clickForToast(login, R.id.memlogin_btnlogin));
        // A refused log-in starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetAnswersForMembersWithAndWithoutEmail() {
        Activity login = openFromHomer(R.id.homer_img_alreadyamember);
        // The forgot-password link shows the reset field on the same screen, with no new activity.
        login.findViewById(R.id.memlogin_txtForgotPassword).performClick();
        // Member 100003 has an email on file, so the reset is sent.
        type(login, R.id.memlogin_resetmemn, "100003");
        assertEquals("An email has been sent with information on resetting your password.", clickForToast(login, R.id.memlogin_btnReset));
        // Phone number 5555550102 belongs to a member with no email, so the reset is refused.
        type(login, R.id.memlogin_resetmemn, "5555550102");
        assertEquals("Unable to send you a reset email.  The account does not have a valid email on file.",
                clickForToast(login, R.id.memlogin_btnReset));
    }

    private Activity openMemLogin2() {
        Activity login = openFromHomer(R.id.homer_img_alreadyamember);
        // The already-a-member text starts the online account screen, which next then builds.
        login.findViewById(R.id.memlogin_txtAlreadyMember).performClick();
        return next(login);
    }

    @Test
    public void onlineAccountIsCreatedForAnExistingMember() {
        Activity login2 = openMemLogin2();
        type(login2, R.id.memlogin2_memnum, "100003");
        type(login2, R.id.memlogin2_memn, "mariag1");
        type(login2, R.id.memlogin2_memp, "maria123");
        login2.findViewById(R.id.memlogin2_btnlogin).performClick();
        assertLoggedInOnMHome(login2, server.memberByNumber("100003"));
        assertEquals("mariag1", server.memberByNumber("100003").get("username"));
    }

    @Test
    public void onlineAccountChecksTheInputAndTheServersAnswer() {
        Activity login2 = openMemLogin2();
        login2.findViewById(R.id.memlogin2_btnlogin).performClick();
        // trim removes any surrounding whitespace, so only the three lines are compared.
        assertEquals("You must have a username .\nYou must have a password .\nYou must have a member/phone number entered .",
                dialogMessage().trim());
        type(login2, R.id.memlogin2_memnum, "100001");
        // "jan" is three characters, under the six-character minimum, so it is refused in a
        // dialog.
        type(login2, R.id.memlogin2_memn, "jan");
        type(login2, R.id.memlogin2_memp, "secret123");
        login2.findViewById(R.id.memlogin2_btnlogin).performClick();
        assertEquals("User name must be between 6 and 14 alpha-numeric characters.", dialogMessage().trim());
        // A valid name for member 100001, who already has a log-in, is refused by the server with
        // a toast instead of a dialog.
        type(login2, R.id.memlogin2_memn, "janedoe2");
        assertEquals("You already have a username and password, please log in using your existing account.",
                clickForToast(login2, R.id.memlogin2_btnlogin));
    }
}
