/*
 * Shows the start screen for visitors who are not logged in as members, offering buttons to log in
 * or to enroll, and sends logged-in members straight to MHome from onResume. onCreate sets up the
 * bottom navigation and a notification channel. It then starts a background task that posts a SOAP
 * request for the merchant's location info, and the task's result decides whether the enroll
 * button shows and whether geofencing starts. On Android 13 and later the push permission is
 * requested, and on older versions the Firebase token is fetched at once. Each path that yields a
 * token stores it in the MYINFORMATION shared preferences.
 */
package com.prisatia.rrlib2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.prisatia.rrlib2.geofencing.MainGeo;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Homer extends rrlib2AppCompatActivity {
    /**
     * Both this field and myACT hold this activity, so the anonymous listeners and the inner task
     * can reach it without a qualified this.
     */
    private Context myCONTEXT;
    private Activity myACT;
    private int screenwidth =1200;
    BottomNavigationView mnavigation;
    /**
     * This code is only compared in onRequestPermissionsResult; the permission launcher below uses
     * its own callback and never arrives there.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * The endpoint that the location-info SOAP request is posted to in doInBackground.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value() ;
    /**
     * This value becomes the XML namespace of the GetAPPI element, with a trailing slash appended
     * in generateXMLForgetLocationInfo.
     */
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value() ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homer);
        myCONTEXT = this;
        this.myACT = this;

        mnavigation = findViewById(R.id.navigation);
        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // The first menu item is marked as selected, because this screen is the first tab.
        mnavigation.getMenu().getItem(0).setChecked(true  );

        // Create channel to show notifications.
        String channelId  = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        // Running this on every onCreate does no harm, since creating a channel whose ID already
        // exists keeps that channel and only updates its name.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW));

        // This has to run after setContentView, because it looks up a view from the inflated
        // layout.
        merchantSpecific();

        ScrollView v = (ScrollView) findViewById(R.id.homer_scrollnew);
        v.setVisibility(View.VISIBLE);

        // *******************  SET UP MEMBER BUTTONS  ******************************
        ImageView vbut = (ImageView) findViewById(R.id.homer_img_alreadyamember);
        // The already-a-member image opens the login screen on top of this one.
        vbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(myACT, MemLogin.class);
                startActivity(intent);
            }
        });
        // The get-started image opens enrollment, and loadThisPage later hides or shows it based
        // on the merchant's mobileEnrollment flag.
        vbut = (ImageView) findViewById(R.id.homer_img_getstarted);
        vbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(myACT, MemEnroll.class);
                startActivity(intent);
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        screenwidth = dm.widthPixels;
        // The download runs behind a spinner that cannot be dismissed; its result, handled in
        // onPostExecute, controls the enroll button and geofencing.
        new InfoDownLoadTask_LOCKINFO(myACT).execute();

        startService(new Intent(this, RegistrationIntentService.class));
        // For >= 33, always get permission. <33, no permission needed now get push key
        askPushNotificationPermission() ;
  }

    @Override
    public void onResume() {
        super.onResume();
        // The member singleton is cleared before it is rebuilt from preferences, so values from an
        // earlier session never carry over.
        CorpMemberInfo.getInstance().reset() ;
        SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        String loggedin = appmember.getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "");
        String mixApp = appmember.getString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
        String mixWeb = appmember.getString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");

        // A user counts as logged in only when the flag is exactly "Y" and both mix values are
        // non-empty. For example, a flag of "Y" with an empty web mix is treated as logged out.
        if (loggedin.equals("Y")
                && !mixApp.equals("") && !mixWeb.equals("") ) {
            CorpMemberInfo.getInstance().isLoggedIn = true;
            CorpMemberInfo.getInstance().corpMemAPPMIX= mixApp;
            CorpMemberInfo.getInstance().corpMemWEBMIX= mixWeb;
            // The member's merchant ID is copied from the corporate singleton rather than read
            // from preferences.
            CorpMemberInfo.getInstance().MERCHANT_ID= CorpInfo.getInstance().MERCHANT_ID;
        } else {
            CorpMemberInfo.getInstance().isLoggedIn = false;
            CorpMemberInfo.getInstance().reset() ;
        }
        // Logged-out users keep this screen, with the member-only tabs for info and notifications
        // hidden.
        if (CorpMemberInfo.getInstance().isLoggedIn==false)
        {
            ScrollView v = (ScrollView) findViewById(R.id.homer_scrollnew);
            v.setVisibility(View.VISIBLE);
            View mview = mnavigation.findViewById(R.id.navigation_myinfo);
            mview.setVisibility(View.GONE);
            View lview = mnavigation.findViewById(R.id.navigation_notifications);
            lview.setVisibility(View.GONE);
        }
        else {
            // Logged-in users are redirected each time this activity resumes; this activity itself
            // is not finished here.
            Intent intent = new Intent(myACT, MHome.class);
            //**** We do not want a back-stack **********
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
        }
    }

    /**
     * Dashboard restarts this activity and finishes the current instance, notifications opens
     * HomerSettings, and myinfo opens HomerMyInfo. Any other item returns false, so the bar does
     * not mark it as selected.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener()
    {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() == R.id.navigation_dashboard) {
                Intent intent = new Intent(myACT, Homer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(intent);

                myACT.finish();
                return true;
            }
            else if (item.getItemId() == R.id.navigation_notifications) {
                Intent intent = new Intent(myACT, HomerSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            else if (item.getItemId()== R.id.navigation_myinfo) {
                Intent intent = new Intent(myACT, HomerMyInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            return false;
        }
    };

    private void merchantSpecific() {
        // For one fixed merchant ID, the main layout's background is set to white; every other
        // merchant keeps the layout's default.
        if (CorpInfo.getInstance().MERCHANT_ID.equals("33403") ) {
            LinearLayout mll = (LinearLayout)myACT.findViewById(R.id.homer_layout1) ;
            mll.setBackgroundResource(R.color.rr_white);
        }

    }

    //*************************************************************************************
    //******************************PUSH NOTIFICATION PERMISSION***************************
    //*************************************************************************************
    private void askPushNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permission is already granted, so the token is fetched only while okpush is empty or
            // blank; any stored value, "N" included, skips the fetch.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {

                // Permission granted: fetch the token only if okpush has not been set yet
                SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
                String okPUSH = appmember.getString(Constants.StringConstant.appmember_okpush.value(), "");
                if (okPUSH == null || okPUSH.isEmpty() || okPUSH.trim().isEmpty()) {

                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    // A failed token fetch stores nothing, and the fetch is tried
                                    // again on the next onCreate while okpush is still empty.
                                    if (!task.isSuccessful()) {
                                        return;
                                    }

                                    String token = task.getResult();
                                    sendRegistrationToServer(token) ;
                                }
                            });


                }

            } else {
                // Directly ask for the permission
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {

                    // Only ask again when okpush is set to Y
                    SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
                    String okPUSH = appmember.getString(Constants.StringConstant.appmember_okpush.value(), "");
                    // The explanatory dialog appears only when okpush is "Y". A denial through the
                    // launcher writes "N", which stops this dialog from showing again.
                    if ( "Y".equals(okPUSH)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
                        builder.setMessage("This app would like to send you occational information about our loyalty" +
                                " program and events.  Would you like to receive these notifications?") ;
                        builder.setTitle("Notification Request");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "Yes",
                                (dialog, which) -> {
                                    // Tapping Yes reuses the same launcher, so its result handling
                                    // below applies here too.
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                });

                        builder.setNegativeButton(
                                "No",
                                (dialog, which) -> dialog.cancel());

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        } else {
            // Device is <33 so just grab the token NO PERMISSION NECESSARY
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }

                String token = task.getResult();
                sendRegistrationToServer(token) ;
            });
        }
      }

    // Register the launcher and result handler. Grab the token and send to local pref
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // On a grant the token is fetched and stored just as it is on the
                    // already-granted path.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        sendRegistrationToServer(token) ;
                    });
                } else {
                    //Set okpush to N until user changes this later
                    SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
                    SharedPreferences.Editor appmemberedit = appmember.edit();
                    appmemberedit.putString(Constants.StringConstant.appmember_okpush.value(), "N");
                    appmemberedit.apply();
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for request code 34 with its first permission granted starts geofencing;
        // empty results, which come from a cancelled request, do nothing.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainGeo.getInstance().runRRGeo1(myCONTEXT, myACT) ;
            }
        }
    }
    /**
     * The token is only saved locally under the push-id key, and apply writes it asynchronously.
     * Nothing in this method contacts a server.
     */
    private void sendRegistrationToServer(String token ) {
         SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        SharedPreferences.Editor appmemberedit = appmember.edit();
        appmemberedit.putString(Constants.StringConstant.appdevice_pushid.value(), token);
        appmemberedit.apply();
    }
 //*************************************************************************************
 //******************************ASYNCS BELOW HERE**************************************
 //*************************************************************************************
     private class InfoDownLoadTask_LOCKINFO extends AsyncTask<String, Void, String> {
        Activity myACT;
        ProgressDialog mDialog;
        String myLocID;
        boolean IsMemLoyalty;
        public InfoDownLoadTask_LOCKINFO(Activity mycontext) {
            super();
            myACT=mycontext;
        }
        /**
         * onPreExecute runs on the UI thread before doInBackground, so the spinner is showing
         * before the network call starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(myACT);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {

            // Cannot be run on the MainThread
            MRRConnection httpConnect = new MRRConnection();
            String request = generateXMLForgetLocationInfo(CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID);
            try {
                return httpConnect.downloadUrl(mUrl3,request);
            }
            catch(IOException e){
                // On an IOException this plain message becomes the result. loadThisPage then
                // either throws while parsing, which shows the e.12 toast, or finds no iResult and
                // shows the connectivity toast.
                return "Unable to retrieve web page. URL may be invalid....";
            }
        }

        protected void onPostExecute(String result) {
            try{
                // The spinner is dismissed before parsing, so a parse exception caught below still
                // leaves the screen usable.
                if (mDialog.isShowing()) {mDialog.dismiss();}
                loadThisPage(result);
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time (e.12)", Toast.LENGTH_LONG).show();
            }
        }
        private void loadThisPage(String result) {
            // Every element child of each GetAPPIResult is flattened into this map, keyed by tag
            // name; a tag name that repeats keeps the value stored last.
            Map<String,String> resultInfo = new HashMap<String,String>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            NodeList nl;
            nl = doc.getElementsByTagName("GetAPPIResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element resultElement = (Element) nl.item(i);
                NodeList children = resultElement.getChildNodes();
                for(int f=0; f < children.getLength(); f++){
                    // Every element child of GetAPPIResult is read; text or whitespace nodes
                    // between its child tags are skipped.
                    if (!(children.item(f) instanceof Element)) continue;
                    Element e = (Element)children.item(f);
                    String name = e.getTagName();
                    resultInfo.put(name, parser.getValue(resultElement, name));
                }
            }
            SharedPreferences appmember = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
            SharedPreferences.Editor memEdit = appmember.edit();
            // The default member type is written as "M" whenever IsMemLoyalty is false, before the
            // result code is checked.
            if (!IsMemLoyalty) {
                memEdit.putString("typeDefault", "M") ;
                memEdit.apply();
            }
            // A missing iResult is treated as a connectivity problem, "1" as success, and any
            // other value prompts the user to retry.
            if (resultInfo.get("iResult")!=null) {
                if (resultInfo.get("iResult").equals("1")) {
                    // The merchant singleton parses the full raw XML itself, rather than using the
                    // flattened map built above.
                    Merchant.getInstance().SetMerchantInfo(result, myLocID);
                    if ( Merchant.getInstance().mobileEnrollment.equals("Y")) {
                        myACT.findViewById(R.id.homer_img_getstarted).setVisibility(View.VISIBLE);
                    }
                    else {
                        myACT.findViewById(R.id.homer_img_getstarted).setVisibility(View.GONE);
                    }
                    // okgeo defaults to "Y" when unset, so geofencing starts whenever the merchant
                    // uses GEO and the user has not explicitly stored "N".
                    String okGeo = appmember.getString(Constants.StringConstant.appmember_okgeo.value(), "Y") ;
                    if ( Merchant.getInstance().usesGEO.equals("Y") && !okGeo.equals("N")) {
                        MainGeo.getInstance().runRRGeo1(myCONTEXT, myACT);
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Please verify you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds a SOAP 1.2 GetAPPI request with ten fields. f1 and f2 carry the access code and
         * merchant ID inside CDATA, so characters such as ampersands need no escaping. f3 carries
         * the query type, and f4 through f10 are left empty.
         */
        public String generateXMLForgetLocationInfo(String accessCode, String merchantCodeRR) {
            // outer string, then all parms
            String envelopeStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <GetAPPI ";
            String namespaceToF1 = " xmlns=\"" + mUrlXML3 + "/\"> <f1><![CDATA[";
            String f1ToF2 = "]]></f1> <f2><![CDATA[";
            String f2ToF3 = "]]></f2> <f3>";
            String f3ToF4 = "</f3> <f4>";
            String f4ToF5 = "</f4> <f5>";
            String f5ToF6 = "</f5> <f6>";
            String f6ToF7 = "</f6> <f7>";
            String f7ToF8 = "</f7> <f8>";
            String f8ToF9 = "</f8> <f9>";
            String f9ToF10 = "</f9> <f10>";
            String envelopeEnd = "</f10> </GetAPPI> </soap12:Body> </soap12:Envelope>";
            // query type 2
            String typeOfQuery="2";
            // For an access code "A" and merchant ID "B", the body becomes <f1><![CDATA[A]]></f1>
            // <f2><![CDATA[B]]></f2> <f3>2</f3> <f4></f4>, and so on through an empty <f10></f10>,
            // all inside the envelope.
            String request = envelopeStart + namespaceToF1 + accessCode +
                    f1ToF2 + merchantCodeRR + f2ToF3 + typeOfQuery +  f3ToF4 + "" + f4ToF5 + "" + f5ToF6 + "" + f6ToF7 + "" +
                    f7ToF8 + "" + f8ToF9 + "" + f9ToF10 + "" + envelopeEnd;
            return (request);
        }
    }
}
