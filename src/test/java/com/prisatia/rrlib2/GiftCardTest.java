/*
 * Tests the gift card balance screen against the test server. Each test logs a member in and sets
 * whether the merchant requires access codes, both in the Merchant singleton and in the server's
 * merchant data. It then opens MGiftCard1Activity directly. askBalance types a card number and
 * code, taps the balance button and reduces the resulting alert to "title: message", so one string
 * covers both success and error. Barcode scanning is checked by feeding results back to the screen
 * as if BarcodeCaptureActivity had returned.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.prisatia.rrlib2.barcodehelper.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: gift card balance, opened from MHome's itgc link, against the stand-in server. */
public class GiftCardTest extends AppTest {

    @After
    public void restoreMerchant() {
        // Merchant is a singleton that outlives each test, so the access-code setting goes back to
        // "N" after every test.
        Merchant.getInstance().giftCardNOAC = "N";
    }

    private MGiftCard1Activity open(String noAccessCode) {
        // The screen reads the setting from the Merchant singleton and the server checks its own
        // copy, so both are set to the same value.
        Merchant.getInstance().giftCardNOAC = noAccessCode;
        server.merchant.put("giftCardRequireNOAC", noAccessCode);
        logIn("9f2c4e7a1b3d5f60718293a4b5c6d7e8", "3e711345073418d53f54aec8e1139675");
        return Robolectric.buildActivity(MGiftCard1Activity.class, new Intent(context, MGiftCard1Activity.class)).setup().get();
    }

    /** Types the card number and access code, taps the balance button and answers the dialog's title and message. */
    private static String askBalance(Activity screen, String card, String code) {
        ((EditText) screen.findViewById(R.id.giftcard1_cardnumber)).setText(card);
        ((EditText) screen.findViewById(R.id.giftcard1_seccode)).setText(code);
        screen.findViewById(R.id.giftcard1_btngetBalance).performClick();
        // Waits for the dialog before reading it, then dismisses it, so a second call in the same
        // test reads a fresh dialog.
        String message = waitForDialogMessage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getTitle() + ": " + message;
    }

    @Test
    public void aSeededCardWithItsAccessCodeShowsItsBalance() {
        MGiftCard1Activity screen = open("N");
        // Card 6006491234567890 with code 4321 is the seeded pair; the same card with code 1111
        // gets the Error title.
        assertEquals("Your Current Balance: $25.50", askBalance(screen, "6006491234567890", "4321"));
        assertEquals("Error: Unable to find information, please try again.", askBalance(screen, "6006491234567890", "1111"));
    }

    @Test
    public void anEmptyCardNumberIsRefusedWithoutAsking() {
        MGiftCard1Activity screen = open("N");
        // Dialog history is reset, so a count of exactly one proves that no other dialog, such as
        // one for a server call, was shown.
        ShadowDialog.reset();
        assertEquals("Error: Your must enter a gift card number.  Please try again.", askBalance(screen, "", "4321"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aScannedBarcodeFillsTheCardNumberAndACancelledScanLeavesItEmpty() {
        MGiftCard1Activity screen = open("N");
        screen.findViewById(R.id.giftcard1_btnscan).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        Barcode barcode = new Barcode();
        // Only displayValue is set, and it is the value the screen copies into the card number
        // field.
        barcode.displayValue = "6006491234567891";
        shadowOf(screen).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        EditText number = screen.findViewById(R.id.giftcard1_cardnumber);
        assertEquals("6006491234567891", number.getText().toString());

        screen.findViewById(R.id.giftcard1_btnscan).performClick();
        // The field held the earlier scan, so its empty text shows that a cancelled scan with no
        // data clears it, and a toast is shown.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("", number.getText().toString());
        assertEquals("Unable to Capture Bardcode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMerchantWithoutAccessCodesHidesThemAndAsksWithoutOne() {
        MGiftCard1Activity screen = open("Y");
        // With "Y" the access code field is hidden, and an empty code still returns the balance of
        // the second seeded card.
        assertEquals(View.GONE, screen.findViewById(R.id.giftcard1_seccode).getVisibility());
        assertEquals("Your Current Balance: $100.00", askBalance(screen, "6006491234567891", ""));
    }
}
