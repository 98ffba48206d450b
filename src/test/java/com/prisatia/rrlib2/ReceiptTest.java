/*
 * Tests the receipt capture screen. open grants the camera permission, registers a camera activity
 * for ACTION_IMAGE_CAPTURE, logs in and builds ReceiptCapture, keeping its controller in screen.
 * takePhoto plays the camera app: it writes a JPEG to the page's chosen file and returns
 * RESULT_OK, after which settle returns the message dialog that follows. The tests check the
 * amount field and the prompt shown when no amount is entered, a first submission, and a repeat of
 * the same photo that the member sends to review. They also check that the page closes when the
 * merchant takes no receipts.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 13: receipt capture (ReceiptCapture), opened from MHome's itreceiptscan.html link. */
public class ReceiptTest extends AppTest {
    /**
     * Kept in a field so the second half of the photo test can recreate the same activity.
     */
    private ActivityController<ReceiptCapture> screen;

    /** A member on a device with a camera app, who has let the app use the camera. */
    private ReceiptCapture open() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        // Without an activity that resolves the capture intent, the package manager would offer
        // the page no camera app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        logIn("9f2c4e7a1b3d5f60718293a4b5c6d7e8", "3e711345073418d53f54aec8e1139675");
        screen = Robolectric.buildActivity(ReceiptCapture.class, new Intent(context, ReceiptCapture.class)).setup();
        settle();
        return screen.get();
    }

    /** Waits for the spinner to go; gives the newest message dialog. */
    private static AlertDialog settle() {
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the latest alert dialog is still the spinner there is no message to give back, so
        // null is returned.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private static void type(ReceiptCapture page, String keys) {
        EditText amount = page.findViewById(R.id.receiptpic_enteredamount);
        for (char key : keys.toCharArray()) {
            // Appending one character at a time, as keystrokes would, lets the field react to each
            // digit; 1234 is expected to read as 12.34.
            amount.append(String.valueOf(key));
        }
    }

    /** The camera app: writes a JPEG to the file the page chose and answers RESULT_OK. */
    private AlertDialog takePhoto(ReceiptCapture page) throws Exception {
        page.findViewById(R.id.btnIntend).performClick();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The output URI must come from the app's file provider, which is where the camera app is
        // told to write.
        assertEquals("com.prisatia.rrlib2.fileprovider", ((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The photo is written before the result is delivered, as a real camera app would do.
        writePhoto(page.mCurrentPhotoPath);
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent());
        return settle();
    }

    private static void writePhoto(String path) throws Exception {
        BufferedImage photo = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        // Draws text onto a 40 by 60 image so the file is a real, decodable JPEG with some
        // content.
        photo.getGraphics().drawString("TOTAL 12.34", 2, 30);
        ImageIO.write(photo, "jpg", new File(path));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void settingsShowTheAmountEntryWhichReadsDigitsAsCents() {
        ReceiptCapture page = open();
        TextView top = page.findViewById(R.id.receiptcapture_topoptionwords);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("Snap a photo of your receipt to earn points.", top.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.receiptpic_enteredamount).getVisibility());
        // With no amount typed, the button shows an Amount Needed dialog and starts no camera.
        page.findViewById(R.id.btnIntend).performClick();
        assertEquals("Amount Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        type(page, "1234");
        assertEquals("12.34", ((EditText) page.findViewById(R.id.receiptpic_enteredamount)).getText().toString());
        ((EditText) page.findViewById(R.id.receiptpic_enteredamount)).setText(".");
        assertEquals("0.00", ((EditText) page.findViewById(R.id.receiptpic_enteredamount)).getText().toString());
    }

    @Test
    public void aPhotoIsSubmittedAndTheSamePhotoAgainCanGoToReview() throws Exception {
        ReceiptCapture page = open();
        type(page, "1234");
        AlertDialog result = takePhoto(page);
        String message = shadowOf(result).getMessage().toString();
        // A 12.34 receipt is expected to earn 12 points.
        assertTrue(message, message.contains("Receipt amount: $12.34\nPoints earned: 12\n"));
        assertTrue(message, message.contains("Your points balance is now 132."));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);

        // the same photo again, with the screen recreated while the camera app was open
        page = open();
        type(page, "1234");
        page.findViewById(R.id.btnIntend).performClick();
        String photo = page.mCurrentPhotoPath;
        // The photo path is read before recreating, because the recreated page is a new object;
        // the result is then delivered to it directly with REQUEST_TAKE_PHOTO.
        page = screen.recreate().get();
        settle();
        writePhoto(photo);
        page.onActivityResult(ReceiptCapture.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, new Intent());
        result = settle();
        // Sending the same image again is flagged as already used.
        assertEquals("It appears this receipt has already been used ", shadowOf(result).getMessage().toString());
        // The neutral button sends the repeat to review, which the server records as its second
        // receipt, with status duplicate and review Y.
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Receipt Submission Successful", shadowOf(settle()).getTitle().toString());
        Map<String, String> second = server.receipts.get(1);
        assertEquals("duplicate", second.get("status"));
        assertEquals("Y", second.get("review"));
    }

    @Test
    public void thePageClosesWhenTheMerchantTakesNoReceipts() {
        // With takesReceipts set to N, the page finishes during set-up, before any user action.
        server.receiptInfo.put("takesReceipts", "N");
        assertTrue(open().isFinishing());
    }
}
