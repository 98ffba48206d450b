/*
 * Covers the settings screen HomerSettings. open logs a member in and starts the screen with
 * bottom-navigation flags, prefs reads the MYINFORMATION preferences, and started names the
 * activity launched next. The tests check log-out, cancelling the membership with and without a
 * reachable server, and the push and geo toggles, each stored locally and sent to the server.
 * Merchant is a shared singleton, so its isFound and usesGEO values are captured when each test
 * instance is built and restored after every test.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 9: settings, opened from the bottom navigation of a logged-in member. */
public class SettingsTest extends AppTest {
    private static final String JANE_APP = "9f2c4e7a1b3d5f60718293a4b5c6d7e8";
    private final Merchant merchant = Merchant.getInstance();
    /**
     * Captured at construction, before any test body runs, so restoreMerchant can undo changes to
     * the singleton that would otherwise carry into later tests.
     */
    private final boolean wasFound = merchant.isFound;
    private final String usedGeo = merchant.usesGEO;

    @After
    public void restoreMerchant() {
        merchant.isFound = wasFound;
        merchant.usesGEO = usedGeo;
    }

    private HomerSettings open() {
        logIn(JANE_APP, "3e8d1c6b9a2f4e5d7c0b8a6f1e2d3c4b");
        Intent intent = new Intent(context, HomerSettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(HomerSettings.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0);
    }

    private static String started(HomerSettings settings) {
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void logOutClearsTheStoredLogInAndOpensHomer() {
        HomerSettings settings = open();
        settings.findViewById(R.id.homersettings_btnlogout).performClick();
        assertEquals("N", prefs().getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), ""));
        // The default x tells a missing key from a stored empty one; log-out must leave both keys
        // present and empty.
        assertEquals("", prefs().getString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "x"));
        assertEquals("", prefs().getString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "x"));
        // The in-memory member state is cleared as well as the stored preferences.
        assertFalse(CorpMemberInfo.getInstance().isLoggedIn);
        assertEquals(Homer.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void confirmedCancellationCancelsTheMemberWhoCanNoLongerLogIn() {
        HomerSettings settings = open();
        settings.findViewById(R.id.homersettings_btncancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the confirmation closes the dialog and leaves the screen open.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.homersettings_btncancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        assertEquals(Homer.class.getName(), started(settings));
        assertEquals("N", prefs().getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), ""));
        Map<String, String> jane = server.memberByNumber("100001");
        // Polled rather than read once, since the cancellation may reach the server after the
        // screen has finished.
        waitFor(() -> "C".equals(jane.get("status")));

        // The login screen should act as if the merchant was found; restoreMerchant puts the old
        // value back afterwards.
        merchant.isFound = true;
        MemLogin login = Robolectric.buildActivity(MemLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.memlogin_memn)).setText("janedoe1");
        ((EditText) login.findViewById(R.id.memlogin_memp)).setText("secret123");
        login.findViewById(R.id.memlogin_btnlogin).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The cancelled member's user name and password are now refused.
        assertEquals("Invalid Username/Password combination.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancellationThatCannotReachTheServerIsReported() {
        HomerSettings settings = open();
        // Stopping the server first makes the cancellation request fail, which is reported in a
        // toast.
        server.stop();
        settings.findViewById(R.id.homersettings_btncancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to update information at this time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flippingPushOffStoresAndSendsIt() {
        HomerSettings settings = open();
        ToggleButton push = settings.findViewById(R.id.homersettings_switchPushNotifcations);
        assertTrue(push.isChecked());
        push.performClick();
        // The local preference changes at once, while the server value is polled below.
        assertEquals("N", prefs().getString(Constants.StringConstant.appmember_okpush.value(), ""));
        Map<String, String> jane = server.memberByNumber("100001");
        waitFor(() -> "N".equals(jane.get("okpush")));
        // Only the push flag changes; the geo flag on the server keeps its Y.
        assertEquals("Y", jane.get("okgeo"));
    }

    @Test
    public void resumingWithGeoOffShowsItOffAndSendsNothingUntilFlipped() {
        // Geo is off both locally and on the server before the screen opens, so the toggle starts
        // unchecked.
        prefs().edit().putString(Constants.StringConstant.appmember_okgeo.value(), "N").commit();
        server.memberByNumber("100001").put("okgeo", "N");
        HomerSettings settings = open();
        ToggleButton geo = settings.findViewById(R.id.homersettings_switchGeoLocations);
        assertFalse(geo.isChecked());
        assertTrue(((ToggleButton) settings.findViewById(R.id.homersettings_switchPushNotifcations)).isChecked());

        // usesGEO is set to Y before the flip; restoreMerchant puts the old value back afterwards.
        merchant.usesGEO = "Y";
        geo.performClick();
        assertEquals("Y", prefs().getString(Constants.StringConstant.appmember_okgeo.value(), ""));
        waitFor(() -> "Y".equals(server.memberByNumber("100001").get("okgeo")));
        // Exactly one PUTMemSet entry in the log shows that resuming sent nothing and only the
        // flip did.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("PUTMemSet")).count());
    }
}
