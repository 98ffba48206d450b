/*
 * Lets a member choose a username and password for a member number handed over in the launching
 * Intent. Tapping the enroll image checks the fields on the device and shows a warning on the
 * first problem. Otherwise it starts InfoDownLoadTask with the RRUIDD value stored in preferences.
 * The task shows a spinner, builds and posts a SOAP 1.2 request off the UI thread, then reads the
 * CreateMUPResult children back on the UI thread. An RF4 code then picks either an error dialog
 * or, on success, stored login values and a jump to MHome. The bottom navigation only handles the
 * dashboard item, which closes this screen.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemEnroll2 extends rrlib2AppCompatActivity {
    /**
     * Set to this in onCreate so the anonymous listeners can use it as the dialog context and for
     * view lookups, and so it can be handed to the task as its Activity.
     */
    private Activity myACT;
    BottomNavigationView mnavigation;

    /**
     * Only navigation_dashboard is handled, and it finishes this activity. Any other item returns
     * false, so the bar does not show it as selected.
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
        setContentView(R.layout.activity_mem_enroll2);

        myACT = this;

        mnavigation = findViewById(R.id.navigation);

        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // Marks the first menu item as checked and hides the myinfo and notifications items, so
        // those two cannot be chosen from this screen.
        mnavigation.getMenu().getItem(0).setChecked(true);
        mnavigation.findViewById(R.id.navigation_myinfo).setVisibility(View.GONE);
        mnavigation.findViewById(R.id.navigation_notifications).setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();

        // Both numbers come from the previous screen. The D form is shown in memenroll2_memnum,
        // and both forms are sent in the request, the D form as f4 and the other as f5.
        String intentNum = extras.getString("RRMemberNew2MemNum");
        String intentNumD = extras.getString("RRMemberNew2MemNumD");

        ConstraintLayout myElement = (ConstraintLayout) findViewById(R.id.memenroll2_mainlayout);

        // Both the layout and the scroll view hide the soft keyboard on any touch. They return
        // false so the touch still goes on to scrolling and child views.
        myElement.setOnTouchListener(new View.OnTouchListener() {
                                         @Override
                                         public boolean onTouch(View v, MotionEvent event) {
                                             hideKeyboard(v);
                                             return false;
                                         }
                                     }
        );

        ScrollView mysc = (ScrollView) findViewById(R.id.memenroll2_scrollView);

        mysc.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        hideKeyboard(v);
                                        return false;
                                    }
                                }
        );

        // Null extras become empty strings. Otherwise the label would show nothing useful and
        // String.format would write the text "null" into the request.
        if (intentNum == null) {
            intentNum = "";
        }

        if (intentNumD == null) {
            intentNumD = "";
        }

        // Final copies are needed because the anonymous click listener below captures them.
        final String memberNumber = intentNum;
        final String memberNumberD = intentNumD;

        TextView memDisplay = (TextView) findViewById(R.id.memenroll2_memnum);

        memDisplay.setText(memberNumberD);

        ImageView enroll = (ImageView) findViewById(R.id.memenroll2_btnnew);

        enroll.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // The fields are read on every tap, so each attempt
                                          // checks the text as it is at that moment.
                                          EditText getUserName = (EditText) findViewById(R.id.memenroll2_username);
                                          EditText getPass1 = (EditText) findViewById(R.id.memenroll2_userpass1);
                                          EditText getPass2 = (EditText) findViewById(R.id.memenroll2_userpass2);

                                          String userN = getUserName.getText().toString();
                                          String userP1 = getPass1.getText().toString();
                                          String userP2 = getPass2.getText().toString();

                                          int hasErr = 0;

                                          SharedPreferences myCache = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);

                                          String uuid = myCache.getString("RRUIDD", "");

                                          String errMsg = "";

                                          // The checks run in order and only the first failure is
                                          // reported. For example, username "abc" with a blank
                                          // password reports the blank password, because blank
                                          // checks come before length checks. Only the first
                                          // password is checked for blank and length; the second
                                          // is only compared with it. A 7-character value such as
                                          // "abcdefg" passes the length test.
                                          if (userN.equals("")) {
                                              hasErr = 1;
                                              errMsg = "Username cannot be blank";
                                          } else if (userP1.equals("")) {
                                              hasErr = 1;
                                              errMsg = "Passwords cannot be blank";
                                          } else if (userN.length() < 7) {
                                              hasErr = 1;
                                              errMsg = "Usernames must be 7 or more characters";
                                          } else if (userP1.length() < 7) {
                                              hasErr = 1;
                                              errMsg = "Passwords must be 7 or more characters";
                                          } else if (userP1.equals(userP2)) {
                                              hasErr = 0;
                                          } else {
                                              // On a mismatch both password boxes are cleared, so
                                              // the user has to type both again.
                                              TextView t1 = (TextView) myACT.findViewById(R.id.memenroll2_userpass1);
                                              t1.setText("");
                                              TextView t2 = (TextView) myACT.findViewById(R.id.memenroll2_userpass2);
                                              t2.setText("");

                                              hasErr = 1;
                                              errMsg = "Passwords do not match";
                                          }

                                          if (hasErr == 1) {
                                              AlertDialog.Builder builder = new AlertDialog.Builder(myACT);

                                              builder.setMessage(errMsg)
                                                      .setTitle("Warning")
                                                      .setPositiveButton("OK", null);

                                              AlertDialog theErr = builder.create();
                                              theErr.show();
                                          } else {
                                              // The uuid read from preferences defaults to an
                                              // empty string when none is stored, and it is passed
                                              // to the task as params[0].
                                              InfoDownLoadTask task = new InfoDownLoadTask(myACT, memberNumber, memberNumberD, userN, userP1);
                                              // execute() runs doInBackground off the UI thread.
                                              // The username, password and both member numbers
                                              // reach the task through its constructor, not
                                              // through execute().
                                              task.execute(uuid);
                                          }
                                      }
                                  }
        );
    }

    /**
     * The endpoint the request is posted to. mUrlXML3 below becomes the namespace of the CreateMUP
     * element, with a "/" added after it.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();

    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    // Splits any "]]>" so user text cannot close the surrounding CDATA section
    private static String cdataSafe(String value) {
        // For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b"
        // spread over two CDATA sections. Only the username and password pass through this method.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Takes the stored RRUIDD as its single parameter and publishes no progress. It returns either
     * the raw response text or a plain error message.
     */
    private class InfoDownLoadTask extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        String userN;
        String userP;
        String memNum;
        String memNumD;
        Activity activity;

        public InfoDownLoadTask(Activity activity, String memNum, String memNumD, String userN, String userP) {
            this.activity = activity;
            this.memNum = memNum;
            this.memNumD = memNumD;
            this.userN = userN;
            this.userP = userP;
        }

        @Override
        protected void onPreExecute() {
            //Start Progress Dialog (Message)

            mDialog = new ProgressDialog(activity);

            mDialog.setMessage("Please wait...");
            // The spinner cannot be dismissed by the user; onPostExecute dismisses it when the
            // request ends.
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the stored RRUIDD value passed to execute().
            MRRConnection myCon = new MRRConnection();

            // The arguments fill the request in order: access code, merchant id, the two member
            // numbers, username, password and the stored id.
            String request = generateXMLForcreateUP(

                    CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID, memNum, memNumD, userN,
                    userP, params[0]);

            try {
                return myCon.downloadUrl(mUrl3, request);
            } catch (IOException e) {
                // On IOException a plain message is returned instead of XML, so it still passes
                // through loadThisPage. Any exception thrown there is caught in onPostExecute and
                // shown as a toast.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {

                // The spinner is dismissed before the page loads, so it is gone whether the result
                // is an error dialog or a move to MHome.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                loadThisPage(result);
            } catch (Exception xmlE) {
                // Covers any exception from parsing the response or from the checks in
                // loadThisPage, with one general message.
                Toast.makeText(getApplicationContext(),
                        "Unable to retrieve information at this time",
                        Toast.LENGTH_LONG).show();
            }
        }

        private void loadThisPage(String response) {
            // Each key is the tag name of a child element, and its value is what getValue reads
            // for that tag from the enclosing CreateMUPResult element.
            RRHash<String, String> myResult = new RRHash<>();

            XMLParser myParser = new XMLParser();

            Document doc = myParser.getDomElement(response);

            NodeList nl = doc.getElementsByTagName("CreateMUPResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList children = e.getChildNodes();
                for (int y = 0; y < children.getLength(); y++) {
                    // Every element child of CreateMUPResult is read; whitespace text nodes in the
                    // response are skipped.
                    if (!(children.item(y) instanceof Element)) continue;
                    Element element = (Element) children.item(y);
                    myResult.put(element.getTagName(), myParser.getValue(e, element.getTagName()));
                }
            }

            // RF1 and RF2 are only stored on success, RF4 picks the outcome, and RF3 is read but
            // not used.
            String rF4 = myResult.get("RF4");
            String rF1 = myResult.get("RF1");
            String rF2 = myResult.get("RF2");
            @SuppressWarnings("unused")
            String rF3 = myResult.get("RF3");

            String hadErr = myResult.get("hadErr");

            String validMerch = myResult.get("validMerch");

            int hasErr = 0;

            String errMsg = "";

            // Order matters: the empty-response and server-flag checks come before any RF4 test.
            // A missing hadErr or validMerch reads as "" and passes these two checks.
            if (response.equals("") || hadErr.equals("Y") || validMerch.equals("N")) {
                hasErr = 1;
                errMsg = "An error occurred while processing request, please try again";
            } else if (rF4.equals("0")) {
                hasErr = 1;
                errMsg = "An error occurred while processing request, please try again";
            } else if (rF4.equals("1")) {
                hasErr = 1;
                errMsg = "Unable to find you member information, please try again";
            } else if (rF4.equals("2")) {
                hasErr = 1;
                errMsg = "You have already created a username and password for this account";
            } else if (rF4.equals("3")) {
                hasErr = 1;
                errMsg = "Please use a different username and password";
            } else if (rF4.equals("5")) {
                hasErr = 1;
                errMsg = "An error occurred while processing request, please try again";
            } else if (rF4.equals("6")) {
                hasErr = 1;
                errMsg = "Your Username and Password must be at least 7 characters long (case sensitive).";
            } else if (rF4.equals("7")) {
                hasErr = 1;
                errMsg = "The username and password have been created, but we were unable to log you in";
            } else if (rF4.equals("4") && validMerch.equals("Y") && hadErr.equals("N") && !rF1.equals("") && !rF2.equals("")) {

                // On success, Loggedin is set to "Y" and RF1 and RF2 are saved in MYINFORMATION
                // preferences. apply() writes them in the background.
                SharedPreferences myCache = activity.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);

                SharedPreferences.Editor myCacheEditor = myCache.edit();

                myCacheEditor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "Y");
                myCacheEditor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), rF1);

                myCacheEditor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), rF2);

                myCacheEditor.apply();

                // The same login state is also copied into the CorpMemberInfo singleton, along
                // with the merchant id from CorpInfo.
                CorpMemberInfo memberInfo = CorpMemberInfo.getInstance();
                memberInfo.isLoggedIn = true;
                memberInfo.corpMemAPPMIX = rF1;
                memberInfo.corpMemWEBMIX = rF2;

                CorpInfo corpInfo = CorpInfo.getInstance();
                memberInfo.MERCHANT_ID = corpInfo.MERCHANT_ID;

                Intent intent = new Intent(activity, MHome.class);

                // With CLEAR_TOP, if MHome is already in the task the activities above it are
                // removed. finish() then closes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);
                activity.finish();
            } else {
                hasErr = 1;
                errMsg = "Unable to complete your request, please try again";
            }

            // hasErr stays 0 only on the success branch, so no dialog is shown after the move to
            // MHome.
            if (hasErr == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(errMsg)
                        .setTitle("Error")
                        .setPositiveButton("OK", null);

                AlertDialog theErr = builder.create();
                theErr.show();
            }
        }

        /**
         * After the namespace, the values go into f1 to f10 in order: access code, merchant id,
         * the literal "2", memNumD, memNum, username, password, uuid, then two empty strings. Only
         * the username and password are passed through cdataSafe.
         */
        public String generateXMLForcreateUP(String ACCESS_CODE,
                                             String MERCHANT_ID, String memNum, String memNumD, String userN,
                                             String userP, String uuid) {
            String out = String
                    .format(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                    +
                                    " <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <CreateMUP  xmlns=\"%s/\">"
                                    + " <f1><![CDATA[%s]]></f1>"
                                    + " <f2><![CDATA[%s]]></f2>"
                                    + " <f3><![CDATA[%s]]></f3>"
                                    + " <f4><![CDATA[%s]]></f4>"
                                    + " <f5><![CDATA[%s]]></f5>"
                                    + " <f6><![CDATA[%s]]></f6>"
                                    + " <f7><![CDATA[%s]]></f7>"
                                    + " <f8><![CDATA[%s]]></f8>"
                                    + " <f9><![CDATA[%s]]></f9>"
                                    + " <f10><![CDATA[%s]]></f10>"
                                    + " </CreateMUP>"
                                    + " </soap12:Body> </soap12:Envelope>",
                            MemEnroll2.mUrlXML3, ACCESS_CODE, MERCHANT_ID, "2",
                            memNumD, memNum, cdataSafe(userN), cdataSafe(userP), uuid, "", "");

            return out;
        }

    }
}
