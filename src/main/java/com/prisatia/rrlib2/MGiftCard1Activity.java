/*
 * Shows a gift card's balance. The user types or scans the card number, and may enter an access
 * code. onCreate sets up the toolbar, the bottom navigation and the scan button, and shows or
 * hides the access-code field based on the merchant's giftCardNOAC flag. Scanning opens
 * BarcodeCaptureActivity, and onActivityResult copies the decoded value into the card-number
 * field. onBTNClick checks the input and starts InfoDownLoadTask, which posts a SOAP 1.2 request
 * off the main thread, reads the GetGCOneResult reply, and shows either the balance or an error in
 * a dialog.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.barcodehelper.BarcodeCaptureActivity;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MGiftCard1Activity extends AppCompatActivity {

    private Context myContext;
    /**
     * Set to this activity in onCreate; used to finish the screen and to look up views from the
     * listeners.
     */
    private Activity myACT;

    /**
     * Written into the shared analytics page-name constant at the start of every onCreate.
     */
    private final static String theGAPageName = "RRA_GiftCardBalance";

    /**
     * mUrl3 is the endpoint the request is posted to; mUrlXML3 becomes the GetGCOne namespace,
     * with a trailing slash added.
     */
    private final static String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private final static String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * Permission results with this code restart the scan when the permission is granted.
     */
    private static final int REQUEST_CAMERA = 22;

    // var for barcode
    private static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * Home goes to MHome, notifications closes this screen, and any other item returns false so it
     * is not shown as selected.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.navigation_home) {
                Intent intent = new Intent(getApplicationContext(), MHome.class);
                // CLEAR_TOP finishes the activities above an existing MHome, including this one,
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.navigation_notifications) {
                myACT.finish();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so that page tracking sees this screen's name.
        Constants.StringConstant.DEFAULT_GOOGLEANALYTICS_PAGENAME.setValue(theGAPageName);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_mgiftcard1);

        View t1 = findViewById(R.id.giftcard1_btngetBalance);
        t1.setVisibility(View.VISIBLE);

        Button scanbutt = (Button) findViewById(R.id.giftcard1_btnscan);

        myACT = this;
        myContext = this;

        DoMenuBar();

        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

        // The access-code label and field appear only when giftCardNOAC is exactly "N"; any other
        // value hides both.
        if (!(Merchant.getInstance().giftCardNOAC.equals("N"))) {
            t1 = findViewById(R.id.giftcard1_seccode1);
            t1.setVisibility(View.GONE);

            EditText e1 = (EditText) findViewById(R.id.giftcard1_seccode);
            e1.setVisibility(View.GONE);
        } else {
            t1 = findViewById(R.id.giftcard1_seccode1);
            t1.setVisibility(View.VISIBLE);

            EditText e1 = (EditText) findViewById(R.id.giftcard1_seccode);
            e1.setVisibility(View.VISIBLE);
        }

        scanbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCameraScan();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CAMERA) {
            // grantResults is empty when the permission request is cancelled, so the length is
            // checked before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doCameraScan();
            }
        }

    }

    private void doCameraScan() {

        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);

    }

    public void onBTNClick(View v) {

        EditText e1;
        Integer hasError = 0;
        String errorVal = "";

        // Only the balance button is handled; taps on other views do nothing.
        if (v.getId() == R.id.giftcard1_btngetBalance) {

            String cardNumber = "";

            String sec_code = "";

            e1 = (EditText) findViewById(R.id.giftcard1_cardnumber);
            cardNumber = e1.getText().toString();

            e1 = (EditText) findViewById(R.id.giftcard1_seccode);
            sec_code = e1.getText().toString();

            // An access code is required unless giftCardNOAC is "Y"; when it is "Y", any typed
            // code is dropped and an empty code is sent.
            if (!(Merchant.getInstance().giftCardNOAC.equals("Y"))) {
                if (sec_code.equals("")) {
                    errorVal = "Your must enter an access code.  Please try again.";
                    hasError = 1;
                } else {
                    hasError = 0;
                }
            } else {
                sec_code = "";
            }

            // Checked after the access code, so its message wins; with both fields empty, the user
            // is told to enter a card number.
            if (cardNumber.equals("")) {
                errorVal = "Your must enter a gift card number.  Please try again.";
                hasError = 1;
            }

            if (hasError == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errorVal)
                        .setTitle("Error")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            // The parameter order matters: doInBackground reads the card number at index 0 and the
            // access code at index 1.
            new InfoDownLoadTask(this).execute(cardNumber, sec_code);

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_BARCODE_CAPTURE) {

            EditText e1 = (EditText) myACT.findViewById(R.id.giftcard1_cardnumber);
            // The field is cleared first, so a failed or cancelled scan never leaves an old number
            // behind.
            e1.setText("");

            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The decoded barcode is read from the extra named "Barcode", and its
                    // displayValue becomes the card number.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    e1.setText(barcode.displayValue);
                } else {
                    e1.setText("");

                    Toast.makeText(getApplicationContext(), "Unable to Capture Bardcode", Toast.LENGTH_LONG).show();

                }
            } else {
                e1.setText("");

                Toast.makeText(getApplicationContext(), "Unable to Capture Bardcode", Toast.LENGTH_LONG).show();

            }


        } else {

            // Results for other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);

        }

    }


    private void DoMenuBar() {

        Toolbar toolbar = myACT.findViewById(R.id.my_toolbar);
        // The toolbar title is the trimmed merchant name from CorpMemberInfo.
        toolbar.setTitle(CorpMemberInfo.getInstance().MERCHANT_NAME.trim());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every options item, including the up arrow, just closes this screen.
        myACT.finish();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly.
        myACT.finish();
    }

    /**
     * Fetches and shows the balance. The constructor keeps the activity so dialogs can be shown on
     * it, onPreExecute shows a spinner, doInBackground does the network call, and onPostExecute
     * dismisses the spinner and parses the reply.
     */
    private class InfoDownLoadTask extends AsyncTask<String, Void, String> {

        Activity activity;
        ProgressDialog mDialog;

        public InfoDownLoadTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            // The spinner cannot be cancelled, which blocks further taps until onPostExecute
            // dismisses it.
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();

        }


        @Override
        protected String doInBackground(String... params) {
            // params[0] is the card number, params[1] the access code
            MRRConnection myConn = new MRRConnection();
            // Request fields: f1 is the merchant access code, f2 the merchant ID, f4 the card
            // number and f5 the user's access code.
            String xmlRequest = generateXMLForgetGetGCOne(CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID, params[0], params[1]);

            try {

                return myConn.downloadUrl(MGiftCard1Activity.mUrl3, xmlRequest);

            } catch (IOException e) {

                // A network failure returns this plain sentence instead of XML, and it then goes
                // through the same parsing path as a real reply.
                return "Unable to retrieve web page. URL may be invalid.";

            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String xml) {

            // Any exception from dismissing the dialog or parsing the reply is reduced to a toast,
            // so no dialog appears in that case.
            try {
                //now close the dialog

                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                loadThisPage(xml);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void loadThisPage(String xml) {

            String tempValue = "";
            boolean hasError = false;

            RRHash<String, String> tempHash = new RRHash<>();

            //init XMLParser
            XMLParser ps = new XMLParser();


            Document doc = null;

            //extract information from XML file
            doc = ps.getDomElement(xml); // getting DOM element

            // Copies every child of each GetGCOneResult into tempHash under its tag name; a tag
            // that appears again overwrites the earlier value.
            NodeList nl = doc.getElementsByTagName("GetGCOneResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                NodeList childNL = e.getChildNodes();
                for (int ii = 0; ii < childNL.getLength(); ii++) {
                    // Only element children are read; text between them, such as whitespace, is skipped.
                    if (!(childNL.item(ii) instanceof Element)) continue;
                    Element childE = (Element) childNL.item(ii);
                    String tagName = childE.getTagName();
                    // The value is looked up by tag name within the parent result element.
                    String value = ps.getValue(e, childE.getTagName());
                    tempHash.put(tagName, value);
                }
            }

            // Success needs iResult to equal "1"; RF1 then holds the text shown as the balance. A
            // missing iResult and any other value both give the same retry message.
            if (tempHash.get("iResult") == null) {
                hasError = true;
                tempValue = "Unable to find information, please try again.";
            } else if (tempHash.get("iResult").equals("1")) {
                tempValue = tempHash.get("RF1");
            } else {
                hasError = true;
                tempValue = "Unable to find information, please try again.";
            }

            // Error and success use the same kind of dialog and differ only in title and message.
            if (hasError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(tempValue)
                        .setTitle("Error")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(tempValue)
                    .setTitle("Your Current Balance")
                    .setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();

        }

        /**
         * Builds the SOAP 1.2 GetGCOne request. Every field is wrapped in CDATA, so characters
         * such as < and & in user input need no escaping.
         */
        public String generateXMLForgetGetGCOne(String accessCode, String merchantId, String cardNumber,
                                                String securityCode) {

            // user input must not close the CDATA sections
            if (cardNumber != null) {
                // Splits the input's CDATA section wherever it contains "]]>". For example,
                // "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as the original
                // "a]]>b".
                cardNumber = cardNumber.replace("]]>", "]]]]><![CDATA[>");
            }
            if (securityCode != null) {
                securityCode = securityCode.replace("]]>", "]]]]><![CDATA[>");
            }

            // Format arguments in order: the namespace, then f1 through f10. f3 is the fixed "2",
            // and f6 through f10 are empty.
            return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                            "<soap12:Body> " +
                            "<GetGCOne xmlns=\"%s/\"> " +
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
                            "</GetGCOne> " +
                            "</soap12:Body> " +
                            "</soap12:Envelope>",
                    mUrlXML3, accessCode, merchantId, "2", cardNumber, securityCode, "", "", "", "", "");
        }


    }

}
