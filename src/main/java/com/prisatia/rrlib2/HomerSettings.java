/*
 * Settings screen for a logged-in loyalty member that lets the member log out, cancel the account,
 * and switch push and geolocation permissions. Each action first rewrites entries in the
 * MYINFORMATION shared preferences. The server-side actions then use a static AsyncTask to post a
 * SOAP 1.2 envelope, built with String.format, to the MERCHANT_URL3 endpoint, carrying the
 * member's app-mix id from the CorpMemberInfo singleton. onResume allows the screen only when the
 * stored logged-in flag is "Y" and otherwise redirects to Homer; when logged in, it copies the
 * stored Y/N choices into the two toggles. The startTracking flag is lowered while onResume sets
 * the toggles, so only user changes are saved and sent.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.geofencing.MainGeo;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import org.w3c.dom.NodeList;

public class HomerSettings extends AppCompatActivity {
    /**
     * Endpoint both background tasks post to; it is static so the static nested tasks can reach it
     * without an activity reference.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Namespace placed in the PUTMemSet and PUTCancelMe elements; both templates append a trailing
     * slash to it.
     */
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    /**
     * Set to this activity in onCreate, together with myContext; the anonymous listeners use these
     * fields instead of the outer this.
     */
    Activity myACT;
    Context myContext;
    BottomNavigationView navigation;
    /**
     * Gate for both toggle listeners: it is false until onResume finishes loading stored values,
     * so programmatic setChecked calls neither write preferences nor send requests.
     */
    Boolean startTracking = false;


    /**
     * Each recognised item starts its screen with CLEAR_TOP and NEW_TASK and finishes this one,
     * including the notifications item, which restarts HomerSettings itself; an unknown id returns
     * false, so the item is not selected.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            if (item.getItemId() == R.id.navigation_notifications) {
                Intent intent = new Intent(myACT,HomerSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(intent);
                myACT.finish();
                return true;
            } else if (item.getItemId() == R.id.navigation_myinfo) {
                Intent intent = new Intent(myACT,HomerMyInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(intent);
                myACT.finish();
                return true;
            } else if (item.getItemId() == R.id.navigation_home) {

                Intent intent = new Intent(myACT, MHome.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(intent);
                myACT.finish();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homer_settings);

        myContext = this;
        myACT = this;
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.getMenu();

        ImageView mbtnlogout = (ImageView) findViewById(R.id.homersettings_btnlogout);
        mbtnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logging out only sets the flag to "N" and blanks both mix values; other stored
                // choices such as okpush and okgeo are kept, and no server call is made on this
                // path.
                SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
                editor.apply();

                // The singleton is reset before Homer starts, so the next screen finds no member
                // in memory.
                CorpMemberInfo.getInstance().reset();
                Intent intent = new Intent(myACT,Homer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(intent);
                myACT.finish();

            }
        });
        Button mbtncancel = (Button) findViewById(R.id.homersettings_btncancel);
        mbtncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing changes until the positive button is pressed; the dialog keeps one tap
                // from triggering the cancellation.
                AlertDialog.Builder builder = new AlertDialog.Builder(myACT);
                builder.setMessage("Are you sure you wish to cancel your loyalty account?  By cancelling you will miss out on all our great loyalty offers and special promotions. ")
                        .setTitle("Cancel Loyalty Confirmation");

                builder.setPositiveButton("Confirm Cancellation",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                        editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N");
                        editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
                        editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
                        editor.apply();

                        // The app-mix id is read and handed to the task before reset() runs on the
                        // singleton on the next line, so the request carries the member's id. The
                        // task is started but not awaited, and the activity finishes right away.
                        new async_cancelmember(myACT,CorpMemberInfo.getInstance().corpMemAPPMIX).execute();

                        CorpMemberInfo.getInstance().reset();
                        Intent intent = new Intent(myACT,Homer.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myACT.startActivity(intent);
                        myACT.finish();

                    }
                });
                // Empty handler: the dialog's standard button behaviour dismisses it and nothing
                // else happens.
                builder.setNegativeButton("Forget it -- I want to stay",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                // Create the AlertDialog object and show it
                AlertDialog alertdialog =  builder.create();
                alertdialog.show();

            }
        });

        ToggleButton mPushOK = (ToggleButton) findViewById(R.id.homersettings_switchPushNotifcations);
        mPushOK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Skips the change fired by onResume's setChecked, so only user taps reach the
                // save and send below.
                if (startTracking)
                {
                    SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                    String myOK = "N";
                    if (b) {myOK = "Y";}
                    // Stored as "Y" or "N"; onResume treats any value other than "N", including an
                    // unset one, as on.
                    editor.putString(Constants.StringConstant.appmember_okpush.value(), myOK);
                    editor.apply();

                    // The server call always sends both settings, so the geo value is taken from
                    // the other toggle's current state.
                    new async_updatememberinfo(myACT,CorpMemberInfo.getInstance().corpMemAPPMIX,b,((ToggleButton) myACT.findViewById(R.id.homersettings_switchGeoLocations)).isChecked()).execute();
                }
            }
        });
        ToggleButton mGeoOK = (ToggleButton) findViewById(R.id.homersettings_switchGeoLocations);
        mGeoOK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (startTracking)
                {
                    SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                    String myOK = "N";
                    if (b) {myOK = "Y";}
                    editor.putString(Constants.StringConstant.appmember_okgeo.value(), myOK);
                    editor.apply();


                    // Turning geo off always stops tracking, but turning it on starts tracking
                    // only when the merchant's usesGEO is "Y"; the preference is saved either way.
                    if (myOK.equals("N"))
                    {
                        MainGeo.getInstance().stopRRGeo1( myContext,myACT);
                    }
                    else {
                        if (Merchant.getInstance().usesGEO.equals("Y")) {
                            MainGeo.getInstance().runRRGeo1( myContext,myACT);
                        }
                    }

                    // Mirror of the push handler: the push value comes from the other toggle, and
                    // b is sent as the geo setting.
                    new async_updatememberinfo(myACT,CorpMemberInfo.getInstance().corpMemAPPMIX,((ToggleButton) myACT.findViewById(R.id.homersettings_switchPushNotifcations)).isChecked(),b).execute();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing Loggedin entry reads as "", which is not "Y", so an unset state counts as
        // logged out.
        SharedPreferences sharedPref = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        Boolean amloggedIn = sharedPref.getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(),"").equals("Y");

        if (amloggedIn)
        {
            CorpMemberInfo.getInstance().isLoggedIn = true;
        } else
        {
            CorpMemberInfo.getInstance().isLoggedIn = false;
        }

        //Check if we are still logged in
        //------------------------------------------------------------------------------------------
        if (!CorpMemberInfo.getInstance().isLoggedIn)
        {
            // When not logged in, the screen hides logout, leaves for Homer and returns before any
            // toggle is touched, so startTracking stays false.
            ImageView mlogout = (ImageView) findViewById(R.id.homersettings_btnlogout);
            mlogout.setVisibility(View.GONE);
            Intent intent = new Intent(myACT,Homer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
            myACT.finish();
            return;
        } else
        {
            // Lowered before the toggles are set below so their listeners skip saving and sending.
            startTracking = false;
            ImageView mlogout = (ImageView) findViewById(R.id.homersettings_btnlogout);
            mlogout.setVisibility(View.VISIBLE);
        }

        //------------------------------------------------------------------------------------------


        if (CorpMemberInfo.getInstance().isLoggedIn)
        {
            // The bottom menu is cleared and inflated again from R.menu.navigation on every
            // resume; the notifications item is then marked as current.
            BottomNavigationView mb = (BottomNavigationView) findViewById(R.id.navigation);
            mb.getMenu().clear();
            BottomNavigationView b = (BottomNavigationView) findViewById(R.id.navigation);
            b.inflateMenu(R.menu.navigation);
        }

        navigation.getMenu().findItem(R.id.navigation_notifications).setChecked(true);

        SharedPreferences sp = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);

        // sharedPref and sp open the same preferences file, so both values come from one store.
        String geoOK = sharedPref.getString(Constants.StringConstant.appmember_okgeo.value(),"");

        String okpush = sp.getString(Constants.StringConstant.appmember_okpush.value(),"");
        // Only an explicit "N" turns a toggle off. For example, a fresh install with no okpush
        // entry reads "" and shows push as on; geo follows the same rule below.
        if (okpush.equals("N"))
        {
            ((ToggleButton) myACT.findViewById(R.id.homersettings_switchPushNotifcations)).setChecked(false);
        } else
        {
            ((ToggleButton) myACT.findViewById(R.id.homersettings_switchPushNotifcations)).setChecked(true);
        }

        if (geoOK.equals("N"))
        {
            ((ToggleButton) myACT.findViewById(R.id.homersettings_switchGeoLocations)).setChecked(false);
        } else
        {
            ((ToggleButton) myACT.findViewById(R.id.homersettings_switchGeoLocations)).setChecked(true);
        }


        // Raised last, after both setChecked calls, so later user changes are acted on.
        startTracking = true;

    }

    /**
     * Whether the server took a change: its reply carries iResult 1. Any other reply, such as the
     * text of a failed connection, means it did not.
     */
    private static boolean serverTookIt(String result) {
        NodeList nl = new XMLParser().getDomElement(result).getElementsByTagName("iResult");
        return nl.getLength() > 0 && nl.item(0).getTextContent().equals("1");
    }

    /**
     * Declared static so it holds no implicit reference to the activity; the activity it needs for
     * a toast is passed in.
     */
    private static class async_updatememberinfo extends AsyncTask<String, Void, String> {
        String mynotifPush = "";
        String mynotifGeo = "";
        String myAPPMix = "";
        ProgressDialog mDialog;
        Activity activity;

        /**
         * Converts the two flags to "Y"/"N" strings for the request; the Boolean arguments are
         * unboxed, so null cannot be passed.
         */
        public async_updatememberinfo(Activity act,String emixAPP,Boolean pushnotif,Boolean geonotif) {

            myAPPMix = emixAPP;

            activity=act;

            if (pushnotif) {mynotifPush = "Y";} else {mynotifPush = "N";}
            if (geonotif) {mynotifGeo = "Y";} else {mynotifGeo = "N";}
        }
        @Override
        protected void onPreExecute(){
        }
        @Override
        protected String doInBackground(String... params) {
            MRRConnection httpManager = new MRRConnection();
            String request = generateXMLForPUTMemSet(myAPPMix,mynotifPush,mynotifGeo);
            String httpresult ="";
            try {
                // Runs on the background thread; an IOException becomes a fixed message string, so
                // onPostExecute always receives a String rather than an exception.
                httpresult = httpManager.downloadUrl(mUrl3,request);
            } catch (IOException e1) {

                httpresult = "Unable to retrieve web page. URL may be invalid.";
            }
            return httpresult;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // Any exception thrown while handling the reply is shown as a long toast on the
                // stored activity instead of propagating.
                doResult(result);
            } catch (Exception e) {
                Toast.makeText(activity, "Unable to update information at this time", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Fills four %s slots in order: the namespace from mUrlXML3, then the app-mix id, okPush
         * and okGeo, each inside CDATA; f4 to f10 are sent empty. For example,
         * ("abc","Y","N") yields <f1><![CDATA[abc]]></f1> <f2><![CDATA[Y]]></f2>
         * <f3><![CDATA[N]]></f3>.
         */
        static public String generateXMLForPUTMemSet(String appMix, String okPush,String okGeo)
        {
            String xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <PUTMemSet xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2><![CDATA[%s]]></f2> <f3><![CDATA[%s]]></f3> <f4></f4> <f5></f5> <f6></f6> <f7></f7> <f8></f8> <f9></f9> <f10></f10> </PUTMemSet> </soap12:Body> </soap12:Envelope>";
            return String.format(xmlStr,mUrlXML3,appMix,okPush,okGeo);
        }

        private void doResult(String result) {
            if (!serverTookIt(result)) {
                Toast.makeText(activity, "Unable to update information at this time", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same request flow as async_updatememberinfo, but it sends the PUTCancelMe operation carrying
     * only the app-mix id.
     */
    private static class async_cancelmember extends AsyncTask<String, Void, String> {
        String mynotifPush = "";
        String mynotifGeo = "";
        String myAPPMix = "";
        ProgressDialog mDialog;
        Activity activity;

        public async_cancelmember(Activity act,String emixAPP) {

            myAPPMix = emixAPP;

            activity=act;

        }
        @Override
        protected void onPreExecute(){
        }
        @Override
        protected String doInBackground(String... params) {
            MRRConnection httpManager = new MRRConnection();
            String request = generateXMLPUTCancelMe(myAPPMix);
            String httpresult ="";
            try {
                httpresult = httpManager.downloadUrl(mUrl3,request);
            } catch (IOException e1) {

                httpresult = "Unable to retrieve web page. URL may be invalid.";
            }
            return httpresult;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                doResult(result);
            } catch (Exception e) {
                Toast.makeText(activity, "Unable to update information at this time", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Two %s slots: the namespace, and appMix as f1 inside CDATA; f2 to f10 are empty.
         */
        static public String generateXMLPUTCancelMe(String appMix)
        {
            String xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <PUTCancelMe xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2></f2> <f3></f3> <f4></f4> <f5></f5> <f6></f6> <f7></f7> <f8></f8> <f9></f9> <f10></f10> </PUTCancelMe> </soap12:Body> </soap12:Envelope>";
            return String.format(xmlStr,mUrlXML3,appMix);
        }

        private void doResult(String result) {
            if (!serverTookIt(result)) {
                Toast.makeText(activity, "Unable to update information at this time", Toast.LENGTH_LONG).show();
            }
        }
    }
}
