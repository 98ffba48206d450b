/*
 * An activity that shows a member login form and a password-reset form on one screen, switching
 * between them by toggling two scroll panels. The login button starts a background task that posts
 * a SOAP 1.2 VerifyAPPL request to mUrl3, reads each child of VerifyAPPLResult into a map, and on
 * success saves the login state to shared preferences and the CorpMemberInfo singleton before
 * opening MHome. The reset button posts a MemRSP request and only shows a toast with the outcome.
 * devicePushID is read from preferences in onCreate and passed into the login task. onResume sends
 * the user back to Homer whenever the Merchant singleton reports no merchant.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemLogin extends rrlib2AppCompatActivity {
    /**
     * Both tasks post to mUrl3; mUrlXML3 goes, followed by a slash, into the xmlns attribute of
     * the request element.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * Stays empty until onCreate reads it; if no push ID was ever stored, the login request sends
     * an empty f5.
     */
    String  devicePushID ="";
    private Activity myACT;
    BottomNavigationView mnavigation;


    private TextView mTextMessage;

    /**
     * Only the dashboard item is handled, and it just finishes this screen. Every other item
     * returns false, so the bar does not mark it selected.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.navigation_dashboard) {
                MemLogin.this.finish();
                return true;
            }

            return false;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_mem_login );
        // The listeners and the static tasks reach this activity through this reference.
        myACT = this;

        (this.findViewById( R.id.memlogin_txterr1 )).setVisibility( View.GONE);
        (this.findViewById( R.id.memlogin_scrolllogin )).setVisibility( View.VISIBLE);
        (this.findViewById( R.id.memlogin_scrollresetpassword )).setVisibility( View.GONE);


        mnavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // The first item is checked so that the bar highlights it; the myinfo and notifications
        // items are hidden on this screen.
        Menu menu = mnavigation.getMenu();MenuItem menuItem = menu.getItem(0);menuItem.setChecked(true);
        mnavigation.findViewById(R.id.navigation_myinfo).setVisibility( View.GONE);
        mnavigation.findViewById(R.id.navigation_notifications).setVisibility( View.GONE);

        // This must run after setContentView, because it looks up the login button in the inflated
        // layout.
        merchantSpecific();


        SharedPreferences settings2 = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        // This falls back to an empty string when no push ID has been stored.
        devicePushID = settings2.getString(Constants.StringConstant.appdevice_pushid.value(), "");



        ((TextView)findViewById(R.id.memlogin_txtForgotPassword )).setOnClickListener( new View.OnClickListener() {
            // Switches to the reset panel. Nothing typed in either panel is cleared.
            public void onClick( View v ) {
                (MemLogin.this.findViewById( R.id.memlogin_scrolllogin )).setVisibility( View.GONE);
                (MemLogin.this.findViewById( R.id.memlogin_scrollresetpassword )).setVisibility( View.VISIBLE);

            }
        } );

        ((TextView)findViewById(R.id.memlogin_txtAlreadyMember )).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // Finishing after the start means Back from MemLogin2 does not return to this
                // screen.
                Intent i = new Intent(myACT,MemLogin2.class);
                myACT.startActivity(i);
                myACT.finish();
            }
        } );


        ((ConstraintLayout)findViewById(R.id.memlogin_clayout1 )).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the touch go on to other handlers after the keyboard is
                // hidden.
                hideKeyboard(v);

                return false;
            }
        });



        ((ConstraintLayout)findViewById(R.id.memlogin_layout_resetpassword )).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard(v);

                return false;
            }
        });

        ((TextView)findViewById(R.id.memlogin_txtreturntologin )).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                (MemLogin.this.findViewById( R.id.memlogin_scrolllogin )).setVisibility( View.VISIBLE);
                (MemLogin.this.findViewById( R.id.memlogin_scrollresetpassword )).setVisibility( View.GONE);

            }
        } );

        ((ImageView) findViewById(R.id.memlogin_btnlogin)).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            EditText v1  = ((EditText) myACT.findViewById(R.id.memlogin_memn));
            // Both fields are trimmed but not checked, so empty values are still sent to the
            // server.
            String memn = v1.getText().toString().trim();
            v1  = ((EditText) myACT.findViewById(R.id.memlogin_memp));
            String memp = v1.getText().toString().trim();

            // Each tap builds a new task from the current field values. The task gets the activity
            // and string copies and reads no views itself.
            new async_loginmember(MemLogin.this.myACT,memn,memp,devicePushID).execute();
        } });

        ((ImageView) findViewById(R.id.memlogin_btnReset)).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            EditText v1  = ((EditText) myACT.findViewById(R.id.memlogin_resetmemn));
            String memNum = v1.getText().toString().trim();

            new async_resetpassword(MemLogin.this.myACT,memNum).execute();
        } });
    } //onCreate

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, including the first one after onCreate. CLEAR_TOP with
        // NEW_TASK brings Homer to the top, and finish removes this screen.
        if (Merchant.getInstance().isFound == false){
            // no merchant loaded: go back to the start screen
            Intent i = new Intent(myACT,Homer.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);

            myACT.startActivity(i);
            myACT.finish();
        }
    }

    private void merchantSpecific(){
        // The login button image is swapped only for this one merchant ID; every other merchant
        // keeps the image from the layout.
        if (CorpInfo.getInstance().MERCHANT_ID.equals("33403")){
            ((ImageView) myACT.findViewById(R.id.memlogin_btnlogin)).setImageResource(R.drawable.b_login2);
        }
    }


    /**
     * Being a static nested class, it keeps no implicit reference to MemLogin. The activity passed
     * in is used for the dialog, preferences, toasts and navigation.
     */
    private static class async_loginmember extends AsyncTask<String,Void,String>{
        Activity myACT2;
        ProgressDialog mDialog;

        String mydevicePushID, mymemU,mymemPass;

        String  mylocCode = "", mymemberMIX="";



        public async_loginmember(Activity act1, String memU, String memPass,String pushID){
            myACT2 = act1;
            mymemU = memU;
            mymemPass = memPass;
            mydevicePushID =pushID;
        }


        protected void onPreExecute(){

            // The spinner cannot be cancelled and stays up until onPostExecute dismisses it.
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mDialog.show();
        }



        @Override
        protected String doInBackground(String... param)
        {
            // This runs off the UI thread. The request combines the CorpInfo access code and
            // merchant ID with the member's inputs.
            MRRConnection http = new MRRConnection();
            String sXml = generateXMLForVerifyAPPL(CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID,mymemU,mymemPass,mydevicePushID);

            String data = "";
            try {
                data = http.downloadUrl(mUrl3,sXml);
            } catch (IOException e) {
                // On an IOException the result is this plain message, not XML, and it still goes
                // to doResult as if it were a response.
                data = "Unable to retrieve web page. URL may be invalid.";
            }
            return data;
        }

        protected void onPostExecute(String result)
        {
            try {
                // The dialog is dismissed before doResult, so it is gone even when doResult
                // throws. Any exception from parsing or handling ends in the generic toast.
                if (mDialog.isShowing()){
                    mDialog.dismiss();
                }
                doResult(result);
            }
            catch(Exception ex) {
                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult( String xml ) {

            RRHash resultz = new RRHash<String, Object>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xml); // getting DOM element
            Boolean isSuccess =false;



            // Each child element's tag becomes a map key. If there are several result nodes, a
            // later node overwrites values with the same tag.
            NodeList nl = doc.getElementsByTagName("VerifyAPPLResult");

            // looping through all result nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // adding each child node to HashMap key => value
                NodeList nl2 = e.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++) {
                    // Every element child of the result node is read; any other node type, such as
                    // whitespace between tags, is skipped.
                    if (!(nl2.item(j) instanceof Element)) continue;
                    Element el2 = (Element) nl2.item(j);

                    // The value is looked up by tag name under the parent e, not read directly
                    // from el2.
                    resultz.put(el2.getTagName(), parser.getValue(e, el2.getTagName()));
                }
            }

            String myError="";
            // A missing iResult means no usable result element was parsed, which leads to the last
            // error message below.
            if (resultz.get("iResult")!=null){
                // Success needs iResult "1" and RF3 equal to this app's merchant ID. For example,
                // "1" with another merchant's RF3 goes to the else branch, where "1" is not "10",
                // so the generic message shows. A missing RF3 makes equals throw, and
                // onPostExecute then shows its own toast.
                if (((String)resultz.get("iResult")).equals("1") &&
                        ((String)resultz.get("RF3")).equals(CorpInfo.getInstance().MERCHANT_ID)){

                    // store the member mixes and go to the member home
                    String thisMerchantMIX = (String)resultz.get("RF1");
                    String thisWebUserMIX  = (String)resultz.get("RF2");
                    String MID = (String)resultz.get("RF3");

                    // Writes to the same preferences file that onCreate reads the push ID from.
                    // apply saves in the background and does not block the UI thread.
                    SharedPreferences settings = myACT2.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "Y");
                    editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), thisMerchantMIX);
                    editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), thisWebUserMIX);
                    editor.apply();

                    // The same values are also set on the in-memory singleton, so the running
                    // process sees the login without reading preferences.
                    CorpMemberInfo.getInstance().isLoggedIn = true;
                    CorpMemberInfo.getInstance().corpMemAPPMIX= thisMerchantMIX;
                    CorpMemberInfo.getInstance().corpMemWEBMIX= thisWebUserMIX;
                    CorpMemberInfo.getInstance().MERCHANT_ID = MID;


                    Intent i2 = new Intent(myACT2, MHome.class);

                    // MHome opens at the top of the stack, and finishing here removes the login
                    // screen so Back cannot return to it.
                    i2.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i2.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    myACT2.startActivity(i2);

                    myACT2.finish();

                    isSuccess= true;

                }else{
                    if (((String)resultz.get("iResult")).equals("10")) {
                        myError = "Invalid Username/Password combination.";
                    }else{
                        myError = "We are not able to log you in, please try again.";
                    }
                }
            }else{
                myError = "We are unable to process you request -- please try again.";
            }


            // A toast appears only on failure; a successful login leaves through navigation
            // without a message.
            if (isSuccess==false){
                Toast.makeText(myACT2, myError, Toast.LENGTH_LONG).show();
            }
        } // DO result



        /**
         * Static and without side effects. String.format fills six %s in order: the namespace,
         * then f1 to f5 with the access code, merchant ID, username, password and push ID. f6 is a
         * fixed "2", and f7 to f10 are sent empty.
         */
        public static String generateXMLForVerifyAPPL(String accessCode, String merchantId ,
                                                      String memU, String memPass,
                                                      String pushID) {


            String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +

                    "<soap12:Body> " +
                    "<VerifyAPPL    xmlns=\"%s/\"> " +
                    "<f1><![CDATA[%s]]></f1> " +
                    "<f2><![CDATA[%s]]></f2> " +
                    "<f3><![CDATA[%s]]></f3> " +
                    "<f4><![CDATA[%s]]></f4> " +
                    "<f5><![CDATA[%s]]></f5> " +
                    "<f6>2</f6> " +
                    "<f7></f7> " +
                    "<f8></f8> " +
                    "<f9></f9> " +
                    "<f10></f10> " +
                    "</VerifyAPPL> " +
                    "</soap12:Body> " +
                    "</soap12:Envelope>";

            out = String.format(out,mUrlXML3,accessCode,merchantId,memU,memPass,pushID);
            return out;
        }
    }


    /**
     * Follows the same dialog, request and parse steps as the login task. It posts a MemRSP
     * request for the entered member number and ends with a toast instead of navigation.
     */
    private static class async_resetpassword extends AsyncTask<String,Void,String>{
        Activity myACT2;
        ProgressDialog mDialog;

        String  mylocCode = "", mymemberMIX="";
        String myMemNumD;


        public async_resetpassword(Activity act1, String memNumD){
            myACT2 = act1;
            myMemNumD = memNumD;
        }


        protected void onPreExecute(){

            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mDialog.show();
        }



        @Override
        protected String doInBackground(String... param)
        {
            // The only input from the member is the single text field from the reset panel; the
            // access code and merchant ID again come from CorpInfo.
            MRRConnection http = new MRRConnection();
            String sXml = generateXMLForMemRSP(CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID,myMemNumD);

            String data = "";
            try {
                data = http.downloadUrl(mUrl3,sXml);
            } catch (IOException e) {
                // As in the login task, this message string is passed on to doResult as if it were
                // the response.
                data = "Unable to retrieve web page. URL may be invalid.";
            }
            return data;
        }

        protected void onPostExecute(String result)
        {
            try {
                // The dialog is dismissed first, so an exception from doResult still leaves the
                // screen usable and shows the generic toast.
                if (mDialog.isShowing()){
                    mDialog.dismiss();
                }
                doResult(result);
            }
            catch(Exception ex) {
                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult( String xml ) {

            RRHash resultz = new RRHash<String, Object>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xml); // getting DOM element
            Boolean isSuccess =false;


            // The keys come from the children of MemRSPResult, read the same way as in the login
            // task.
            NodeList nl = doc.getElementsByTagName("MemRSPResult");

            // looping through all result nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // adding each child node to HashMap key => value
                NodeList nl2 = e.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++) {
                    // Only element children are read; text nodes such as whitespace between tags
                    // are skipped.
                    if (!(nl2.item(j) instanceof Element)) continue;
                    Element el2 = (Element) nl2.item(j);

                    resultz.put(el2.getTagName(), parser.getValue(e, el2.getTagName()));
                }
            }


            String myError="";
            if (resultz.get("iResult")!=null){
                // "1" shows the email-sent message and sets isSuccess. "10" and "61" each get
                // their own message, and any other code gets the generic one.
                if (((String)resultz.get("iResult")).equals("1") ){
                        myError = "An email has been sent with information on resetting your password.";
                    isSuccess= true;

                }else{
                    if (((String)resultz.get("iResult")).equals("10")) {
                        myError = "Unable to send you a reset email.  Please try again with a member number or phone number.";
                    }else if (((String)resultz.get("iResult")).equals("61")) {
                        myError = "Unable to send you a reset email.  The account does not have a valid email on file.";
                    }else{
                        myError = "We are unable complete your request, please try again.";
                    }
                }
            }else{
                myError = "We unable to complete your request, please try again.";
            }


            // Both branches show the same long toast, so the outcome only changes the message
            // text.
            if (isSuccess==false){
                Toast.makeText(myACT2, myError, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(myACT2, myError, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * String.format fills eleven %s in order: the namespace, f1 with the access code, f2 with
         * the merchant ID, f3 with the member number, f4 with "2", and f5 to f10 with empty
         * strings.
         */
        public static String generateXMLForMemRSP(String accessCode, String merchantId , String memNum) {


            String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                    "<soap12:Body> " +
                    "<MemRSP    xmlns=\"%s/\"> " +
                    "<f1><![CDATA[%s]]></f1> " +
                    "<f2><![CDATA[%s]]></f2> " +
                    "<f3><![CDATA[%s]]></f3> " +
                    "<f4><![CDATA[%s]]></f4> " +
                    "<f5><![CDATA[%s]]></f5> " +
                    "<f6><![CDATA[%s]]></f6> " +
                    "<f7><![CDATA[%s]]></f7> " +
                    "<f8><![CDATA[%s]]></f8> " +
                    "<f9><![CDATA[%s]]></f9> " +
                    "<f10><![CDATA[%s]]></f10> " +
                    "</MemRSP> " +
                    "</soap12:Body> " +
                    "</soap12:Envelope>";

            out = String.format(out,mUrlXML3,accessCode,merchantId,memNum,"2","","","","","","");
            return out;
        }
    }

}
