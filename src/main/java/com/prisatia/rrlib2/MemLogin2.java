/*
 * Runs a member log-in screen: it checks the member number, user name and password typed into the
 * form, and starts async_loginmember only when all three pass. The task shows a blocking spinner
 * and builds a SOAP 1.2 CreateMUP request with generateXMLForCreateMUP. It posts the request
 * through MRRConnection off the main thread, then hands the reply text to doResult back on the
 * main thread. doResult reads the children of CreateMUPResult. On result code "4" it marks the
 * member logged in, both in shared preferences and in the CorpMemberInfo singleton, and replaces
 * this screen with MHome; on any other code it shows a toast. The bottom bar's dashboard item
 * closes the screen.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemLogin2 extends AppCompatActivity {

    private TextView mTextMessage;
    /**
     * Endpoint that doInBackground posts the request to; it is static so the static nested task
     * can read it.
     */
    private final static String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Becomes the xmlns of the CreateMUP element, and the format string adds a trailing slash to
     * it.
     */
    private final static String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    /**
     * Kept so the anonymous click listener, where this refers to the listener, can look up the
     * form fields and hand the activity to the task.
     */
    private Activity myACT;
    BottomNavigationView mnavigation;

    /**
     * Returning true for the dashboard item closes this screen and goes back to the activity below
     * it; returning false for any other item leaves that item unselected.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.navigation_dashboard) {
                finish();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mem_login2);
        myACT = this;

        // Starts with the error text hidden and the log-in form shown.
        View tv    = findViewById(R.id.memlogin2_txterr1);
        tv.setVisibility(View.GONE);

        View scroll    = findViewById(R.id.memlogin2_scrolllogin);
        scroll.setVisibility(View.VISIBLE);

        mnavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

        Menu menu = mnavigation.getMenu();
        MenuItem menuItem = menu.getItem(0);
        menuItem.setChecked(true);

        // The my-info and notifications items are hidden, which leaves the bar's other items,
        // including the dashboard item handled above.
        View v = mnavigation.findViewById(R.id.navigation_myinfo);
        v.setVisibility(View.GONE);
        v = mnavigation.findViewById(R.id.navigation_notifications);
        v.setVisibility(View.GONE);

        ImageView myBTN = (ImageView)findViewById(R.id.memlogin2_btnlogin);
        myBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each failed check appends a line that starts with a newline and sets error, so
                // one dialog lists every problem; for example, an empty user name plus a
                // five-character password gives two lines.
                boolean error = false;
                String message = "";

                // Values are trimmed before any check, so surrounding spaces neither count toward
                // the length limits nor reach the server.
                String memnum = ((EditText) myACT.findViewById(R.id.memlogin2_memnum)).getText().toString().trim();
                String user = ((EditText) myACT.findViewById(R.id.memlogin2_memn)).getText().toString().trim();
                String pass = ((EditText) myACT.findViewById(R.id.memlogin2_memp)).getText().toString().trim();
                if (TextUtils.isEmpty(user)) {
                    message = message + "\nYou must have a username .";
                    error = true;
                } else {

                    // Length must be 6 to 14 inclusive: "abcde" fails, while "abcdef" and any
                    // 14-character name pass.
                    if (user.trim().length()<6 || user.trim().length()>14)
                    {
                        message = message + "\nUser name must be between 6 and 14 alpha-numeric characters.";
                        error = true;
                    }
                    else
                    {
                        // Finds any character outside ASCII letters and digits; "john_doe1" passes
                        // the length test but fails here on the underscore, with the same message
                        // as the length check.
                        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
                        boolean hasSpecialChar = p.matcher(user).find();
                        if (hasSpecialChar)
                        {
                            message = message + "\nUser name must be between 6 and 14 alpha-numeric characters.";
                            error = true;
                        }
                    }
                }
                if (TextUtils.isEmpty(pass)) {
                    message = message + "\nYou must have a password .";
                    error = true;
                } else {

                    // Same 6-to-14 length and letters-and-digits rules as the user name, checked
                    // independently so both fields can report.
                    if (pass.trim().length()<6 || pass.trim().length()>14)
                    {
                        message = message + "\nPasswords must be between 6 and 14 alpha-numeric characters.";
                        error = true;
                    }
                    else
                    {
                        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
                        boolean hasSpecialChar = p.matcher(pass).find();
                        if (hasSpecialChar)
                        {
                            message = message + "\nPasswords must be between 6 and 14 alpha-numeric characters.";
                            error = true;
                        }
                    }
                }
                // The member or phone number only has to be non-empty; there is no length or
                // character rule for it here.
                if (TextUtils.isEmpty(memnum)) {
                    message = message + "\nYou must have a member/phone number entered .";
                    error = true;
                }
                // The task starts only when every check passed; otherwise nothing is sent.
                if (!error)
                {
                    new async_loginmember(myACT,memnum,user,pass).execute();
                }
                else
                {
                    // A null listener on OK just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(myACT);
                    builder.setMessage(message)
                            .setTitle("Error")
                            .setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }
        });

    }

    /**
     * Performs the log-in request. It is static, so it holds no hidden reference to the activity
     * and uses the one passed in. execute is called with no arguments because the inputs arrive
     * through the constructor.
     */
    private static class async_loginmember extends AsyncTask<String, Void, String> {
        String mymemNum = "";
        String mymemU = "";
        String mymemPass = "";
        String mylocCode = "";
        String mymemberMIX = "";
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        ProgressDialog mDialog;
        Activity activity;

        public async_loginmember(Activity act,String memNum, String memU, String memPass) {
            activity=act;
            this.mymemNum = memNum;
            this.mymemU = memU;
            this.mymemPass = memPass;
        }

        @Override
        protected void onPreExecute() {

            // The spinner can't be cancelled, so the user cannot dismiss it with back or reach the
            // form until the reply is handled.
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Access code and merchant id come from the CorpInfo singleton, read on this
            // background thread.
            MRRConnection urlConnector = new MRRConnection();
            String accessCode = CorpInfo.getInstance().MERCHANT_ACCESSCODE;
            String merchantId = CorpInfo.getInstance().MERCHANT_ID;

            String requestXml = generateXMLForCreateMUP(accessCode, merchantId,  mymemNum, mymemU, mymemPass, "");
            try {
                // Returns the raw reply body; on IOException a fixed message string is returned
                // instead, and onPostExecute passes that to doResult like any other reply.
                return urlConnector.downloadUrl(mUrl3, requestXml);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Any exception from dismissing the spinner or from doResult ends in a generic toast
            // rather than a crash.
            try
            {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            }
            catch (Exception ee)
            {
                Toast.makeText(activity, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult(String srvResult)
        {
            // RRHash returns "" for a tag the reply did not contain, so later lookups need no null
            // check for missing tags.
            com.prisatia.rrlib2.RRHash<String, String> replyData = new com.prisatia.rrlib2.RRHash<String, String>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(srvResult);
            boolean trancomplete = false;
            Boolean mymipasswordokay = false;

            // Copies each element child of every CreateMUPResult into replyData by tag name,
            // skipping text and whitespace nodes; if a tag repeats, the last value read wins.
            NodeList  nl = doc.getElementsByTagName("CreateMUPResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to the map key => value
                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (!(children.item(j) instanceof Element)) continue;
                    Element child = (Element) children.item(j);
                    replyData.put(child.getTagName(), parser.getValue(e, child.getTagName()));
                }
            }

            String errMSG = "";
            // Covers both a missing iResult, which RRHash turns into "", and one stored with a
            // null value.
            if (replyData.get("iResult") == null || TextUtils.isEmpty(replyData.get("iResult")))
            {
                errMSG = "We are unable to process you request -- please try again.";
            }
            else
            {
                String resultCode = replyData.get("iResult");
                // Only "4" means success; "1", "2" and "3" each get a specific message, and any
                // other code gets the general one below.
                if (resultCode.equals("4"))
                {
                    trancomplete = true;
                    errMSG = "";
                    // RF1 and RF2 are saved under the MIXAPP and MIXWEB keys and copied into
                    // CorpMemberInfo; RF3 replaces CorpMemberInfo.MERCHANT_ID. A missing RF tag
                    // stores "".
                    String mymixapp = replyData.get("RF1");
                    String mymixweb = replyData.get("RF2");
                    String mydefaultlocationcode = replyData.get("RF3");

                    SharedPreferences settings;
                    SharedPreferences.Editor editor;
                    settings = activity.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);
                    editor = settings.edit();
                    editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "Y");
                    editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), mymixapp);
                    editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), mymixweb);
                    // apply writes to disk in the background; the CorpMemberInfo fields set below
                    // hold the same state in memory.
                    editor.apply();
                    CorpMemberInfo.getInstance().isLoggedIn=true;
                    CorpMemberInfo.getInstance().corpMemAPPMIX=mymixapp;
                    CorpMemberInfo.getInstance().corpMemWEBMIX=mymixweb;
                    CorpMemberInfo.getInstance().MERCHANT_ID=mydefaultlocationcode;

                    // CLEAR_TOP drops any activities above an existing MHome; finish then removes
                    // this screen so back does not return to the log-in form.
                    Intent intent = new Intent(activity, MHome.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else
                {
                    if (resultCode.equals("1"))
                    {
                        errMSG = "Please try again.";
                    }
                    else if (resultCode.equals("2"))
                    {
                        errMSG = "You already have a username and password, please log in using your existing account.";
                    }
                    else if (resultCode.equals("3"))
                    {
                        errMSG = "Please try a different username and passwords.\n They must be between 6 and 14 alpha-numeric characters.";
                    }
                    else
                    {
                        errMSG = "We are unable to log you in, please try again.";
                    }
                }

            }

            // Success shows no toast; every other path, including a missing result code, shows
            // errMSG.
            if (!trancomplete)
            {
                Toast.makeText(activity, errMSG, Toast.LENGTH_LONG).show();
            };


        }

        /**
         * Fills the placeholders in order: the namespace, then f1 access code, f2 merchant id, f3
         * the fixed "2", f4 and f5 both the member number, f6 user name and f7 password; f8 to f10
         * stay empty. Caller values pass through escapeCData, and a null one would appear as the
         * text null because that is how String.format prints null.
         */
        public static String generateXMLForCreateMUP(String accessCode, String merchantId, String memNum, String memU, String memPass, String extra) {

            String xml = String.format(
                    ""+ "<?xml version=\"1.0\" encoding=\"utf-8\"?> "+
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> "+

                            "<soap12:Body> "+
                            "<CreateMUP    xmlns=\"%s/\"> "+
                            "<f1><![CDATA[%s]]></f1> "+
                            "<f2><![CDATA[%s]]></f2> "+
                            "<f3><![CDATA[%s]]></f3> "+
                            "<f4><![CDATA[%s]]></f4> "+
                            "<f5><![CDATA[%s]]></f5> "+
                            "<f6><![CDATA[%s]]></f6> "+
                            "<f7><![CDATA[%s]]></f7> "+
                            "<f8></f8> "+
                            "<f9></f9> "+
                            "<f10></f10> "+
                            "</CreateMUP> "+
                            "</soap12:Body> "+
                            "</soap12:Envelope>", mUrlXML3, escapeCData(accessCode), escapeCData(merchantId), "2", escapeCData(memNum), escapeCData(memNum), escapeCData(memU), escapeCData(memPass) ,escapeCData(extra));

            return xml;
        }

        // Splits any "]]>" so a value cannot close its CDATA section early.
        private static String escapeCData(String value) {
            return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
        }

    }

}
