package com.prisatia.rrlib2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubserver.LoyaltyServer;

/**
 * What every test of a job shares: the stand-in server on the address Constants names, reset to its
 * seed, and a way to wait for the app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected LoyaltyServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = LoyaltyServer.start(8642);
        server.reset();
        context = RuntimeEnvironment.getApplication();
        CorpMemberInfo.getInstance().reset();
    }

    /** Creates the manifest's Firebase provider as Android does when the app's process starts: Firebase starts from it. */
    protected void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(context.getPackageName() + ".firebaseinitprovider", 0);
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create(provider);
    }

    /** Runs the main looper until the condition holds, while background requests go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores a logged-in member as the log-in screens do. */
    protected void logIn(String appKey, String webKey) {
        SharedPreferences.Editor edit = context.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0).edit();
        edit.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "Y");
        edit.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), appKey);
        edit.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), webKey);
        edit.commit();
        CorpMemberInfo member = CorpMemberInfo.getInstance();
        member.isLoggedIn = true;
        member.corpMemAPPMIX = appKey;
        member.corpMemWEBMIX = webKey;
        member.MERCHANT_ID = CorpInfo.getInstance().MERCHANT_ID;
    }

    /** The message of the newest dialog that is not a request's progress dialog, once one shows. */
    protected static String waitForDialogMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
