/*
 * Builds an enrollment screen whose visible fields follow the Merchant settings, copies what was
 * typed into an RRMemberAdd and validates it on the UI thread. Only when checkForm returns an
 * empty message does a click start InfoDownLoadTask. The task wraps the member in a SOAP 1.2 body
 * and posts it with MRRConnection off the main thread. Back on the UI thread, it flattens the
 * reply's POSTMemEnrollResult into a map and either moves on or shows the server's error. readForm
 * reads the same Merchant flags that onCreate uses to hide fields, so hidden fields are never
 * read.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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

/**
 * Enrolls a new member: a form shaped by the merchant's enrollment settings, checked on the device,
 * posted as POSTMemEnroll; the new member number goes on to MemEnroll2 for a username and password.
 */
public class MemEnroll extends rrlib2AppCompatActivity {
    /**
     * The activity itself, kept so the click listener can build its warning dialog against it and
     * hand it to the task.
     */
    private Activity myACT;
    BottomNavigationView mnavigation;

    /**
     * mUrl3 is the address the request is posted to; mUrlXML3 is used only as the namespace of the
     * POSTMemEnroll element.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * Only the dashboard item acts, by closing this screen; any other item returns false, so the
     * selection is not treated as handled.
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
        setContentView(R.layout.activity_mem_enroll);
        myACT = this;

        mnavigation = findViewById(R.id.navigation);
        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // Marks the first menu item as current and hides the my-info and notifications items on
        // this screen.
        mnavigation.getMenu().getItem(0).setChecked(true);
        mnavigation.findViewById(R.id.navigation_myinfo).setVisibility(View.GONE);
        mnavigation.findViewById(R.id.navigation_notifications).setVisibility(View.GONE);

        // Hides the soft keyboard on any touch of the background or the scroll view; returning
        // false lets the touch still reach the view, so scrolling keeps working.
        View.OnTouchListener hideKeyboardOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        };
        ((ConstraintLayout) findViewById(R.id.memenroll_mainlayout)).setOnTouchListener(hideKeyboardOnTouch);
        ((ScrollView) findViewById(R.id.memenroll_scrollView)).setOnTouchListener(hideKeyboardOnTouch);

        // A SHORT enrollment asks only for names, email and mobile phone; the anniversary shows
        // only when the merchant asks for it.
        Merchant merchant = Merchant.getInstance();
        if (merchant.mobileEnrollmentType.equals("SHORT")) {
            findViewById(R.id.memenroll_fullpart).setVisibility(View.GONE);
        }
        if (!merchant.enrollShowAN.equals("Y")) {
            findViewById(R.id.memenroll_aday).setVisibility(View.GONE);
        }

        ImageView enroll = (ImageView) findViewById(R.id.memenroll_btnnew);
        enroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before any network work; when the message is not empty, the form
                // stays open with one warning listing every problem and no request is sent.
                RRMemberAdd member = readForm();
                String message = checkForm(member);
                if (!message.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(myACT);
                    builder.setMessage(message)
                            .setTitle("Warning")
                            .setPositiveButton("OK", null);
                    builder.create().show();
                } else {
                    // A new task is built for each click, because an AsyncTask can be executed
                    // only once.
                    new InfoDownLoadTask(myACT, member).execute();
                }
            }
        });
    }

    /**
     * Trims the typed text, so a field holding only spaces counts as empty in checkForm.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Checkbox opt-ins become "Y" or "N", and the country is always the merchant's
     * enrollDefaultCountry rather than anything typed. Address, birthday and home phone are read
     * only when the enrollment is not SHORT, and the anniversary only when enrollShowAN is also
     * "Y". The fields left unread keep whatever RRMemberAdd starts them with.
     */
    private RRMemberAdd readForm() {
        RRMemberAdd member = new RRMemberAdd();
        member.memFName = text(R.id.memenroll_fname);
        member.memLName = text(R.id.memenroll_lname);
        member.memEmail = text(R.id.memenroll_email);
        member.memEmailOPT = ((CheckBox) findViewById(R.id.memenroll_emailopt)).isChecked() ? "Y" : "N";
        member.memMPhone1 = text(R.id.memenroll_mphone1);
        member.memMPhone2 = text(R.id.memenroll_mphone2);
        member.memMPhone3 = text(R.id.memenroll_mphone3);
        member.memMPhoneOPT = ((CheckBox) findViewById(R.id.memenroll_mphoneopt)).isChecked() ? "Y" : "N";
        member.memCountry = Merchant.getInstance().enrollDefaultCountry;
        if (!Merchant.getInstance().mobileEnrollmentType.equals("SHORT")) {
            member.memAddress1 = text(R.id.memenroll_address1);
            member.memAddress2 = text(R.id.memenroll_address2);
            member.memCity = text(R.id.memenroll_city);
            member.memState = text(R.id.memenroll_state);
            member.memZip = text(R.id.memenroll_zip);
            member.memBDay = text(R.id.memenroll_bday);
            member.memHPhone1 = text(R.id.memenroll_hphone1);
            member.memHPhone2 = text(R.id.memenroll_hphone2);
            member.memHPhone3 = text(R.id.memenroll_hphone3);
            if (Merchant.getInstance().enrollShowAN.equals("Y")) {
                member.memADay = text(R.id.memenroll_aday);
            }
        }
        return member;
    }

    /** A date as MM/DD/YYYY. */
    private static final String DATE = "(0[1-9]|1[0-2])/(0[1-9]|[12][0-9]|3[01])/[0-9]{4}";

    /**
     * Every check runs; each problem adds its own line, so one dialog lists them all.
     */
    static String checkForm(RRMemberAdd member) {
        // Each failed check appends "\n" and its text; the final trim drops the leading newline.
        // For example, a missing last name and a nine-digit mobile give "You must enter your last
        // name.\nYou must enter a 10 digit mobile phone number.", and a clean form gives "".
        String message = "";
        if (member.memFName.equals("")) {
            message = message + "\nYou must enter your first name.";
        }
        if (member.memLName.equals("")) {
            message = message + "\nYou must enter your last name.";
        }
        // The mobile phone is required: its three boxes must hold exactly 3, 3 and 4 digits.
        // matches tests the whole string, so "5551" in the first box fails.
        if (!member.memMPhone1.matches("[0-9]{3}") || !member.memMPhone2.matches("[0-9]{3}")
                || !member.memMPhone3.matches("[0-9]{4}")) {
            message = message + "\nYou must enter a 10 digit mobile phone number.";
        }
        // The home phone is optional and is checked only when the three boxes together hold
        // something. The joined text must then be exactly 10 digits, so boxes split 3, 2 and 5
        // still pass.
        String home = member.memHPhone1 + member.memHPhone2 + member.memHPhone3;
        if (!home.equals("") && !home.matches("[0-9]{10}")) {
            message = message + "\nThe home phone number must have 10 digits.";
        }
        if (member.memEmail.equals("")) {
            if (Merchant.getInstance().enrollRequireEmail.equals("Y")) {
                message = message + "\nYou must enter your email address.";
            }
        } else if (!member.memEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            message = message + "\nThe email address is not valid.";
        }
        // Dates are optional, but a given one must match DATE: month 01 to 12 and day 01 to 31,
        // with any four-digit year. The day is not checked against the month, so 02/31/2020
        // passes.
        if (!member.memBDay.equals("") && !member.memBDay.matches(DATE)) {
            message = message + "\nThe birthday must be written MM/DD/YYYY.";
        }
        if (!member.memADay.equals("") && !member.memADay.matches(DATE)) {
            message = message + "\nThe anniversary must be written MM/DD/YYYY.";
        }
        return message.trim();
    }

    // Splits any "]]>" so user text cannot close the surrounding CDATA section
    private static String cdataSafe(String value) {
        // For example, a]]>b becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Fields are identified only by position, as f1 to f17: access code, merchant id, first name,
     * last name, two address lines, city, state, zip, country, email, email opt-in, birthday,
     * anniversary, joined mobile, mobile opt-in and joined home phone. Reordering values changes
     * what each field carries.
     */
    public static String generateXMLForPOSTMemEnroll(String accessCode, String merchantId, RRMemberAdd m) {
        String[] values = {accessCode, merchantId, m.memFName, m.memLName, m.memAddress1, m.memAddress2,
                m.memCity, m.memState, m.memZip, m.memCountry, m.memEmail, m.memEmailOPT, m.memBDay,
                m.memADay, m.memMPhone1 + m.memMPhone2 + m.memMPhone3, m.memMPhoneOPT,
                m.memHPhone1 + m.memHPhone2 + m.memHPhone3};
        // The namespace is the MERCHANT_URL_INXML3 value followed by a slash.
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <POSTMemEnroll xmlns=\""
                + mUrlXML3 + "/\">");
        // Wrapping every value in CDATA lets characters such as < and & in names pass without
        // escaping; index 0, for example, yields <f1><![CDATA[access code]]></f1>.
        for (int i = 0; i < values.length; i++) {
            out.append(" <f").append(i + 1).append("><![CDATA[").append(cdataSafe(values[i])).append("]]></f").append(i + 1).append(">");
        }
        return out.append(" </POSTMemEnroll> </soap12:Body> </soap12:Envelope>").toString();
    }

    /**
     * Posts the enrollment behind a spinner that cannot be cancelled, then acts on the reply on
     * the main thread. Being an inner class, it also reaches the activity's getApplicationContext
     * for its toast.
     */
    private class InfoDownLoadTask extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        Activity activity;
        RRMemberAdd member;

        public InfoDownLoadTask(Activity activity, RRMemberAdd member) {
            this.activity = activity;
            this.member = member;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // The access code and merchant id come from CorpInfo. An IOException, including a
            // non-200 status from MRRConnection, becomes a plain message. That text is not XML, so
            // loadThisPage reads no result fields from it.
            String request = generateXMLForPOSTMemEnroll(CorpInfo.getInstance().MERCHANT_ACCESSCODE,
                    CorpInfo.getInstance().MERCHANT_ID, member);
            try {
                return new MRRConnection().downloadUrl(mUrl3, request);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed before parsing. Any exception raised while parsing or
            // reading the result map ends in a toast instead of a dialog.
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                loadThisPage(result);
            } catch (Exception xmlE) {
                Toast.makeText(getApplicationContext(),
                        "Unable to retrieve information at this time",
                        Toast.LENGTH_LONG).show();
            }
        }

        private void loadThisPage(String response) {
            // Flattens every element child of each POSTMemEnrollResult into a map from tag to
            // text; a later result with the same tag overwrites an earlier one. Non-element
            // children, such as whitespace text, are skipped before the cast.
            RRHash<String, String> myResult = new RRHash<>();
            XMLParser myParser = new XMLParser();
            Document doc = myParser.getDomElement(response);
            NodeList nl = doc.getElementsByTagName("POSTMemEnrollResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList children = e.getChildNodes();
                for (int y = 0; y < children.getLength(); y++) {
                    if (!(children.item(y) instanceof Element)) continue;
                    Element element = (Element) children.item(y);
                    myResult.put(element.getTagName(), myParser.getValue(e, element.getTagName()));
                }
            }

            // Success needs iResult "1" and a non-empty RF1. RF1 and RF2 go to MemEnroll2 as
            // RRMemberNew2MemNum and RRMemberNew2MemNumD, and this screen finishes, so Back does
            // not return to the filled form. Any other reply shows errMsg, or a generic message
            // when errMsg is empty.
            if (myResult.get("iResult").equals("1") && !myResult.get("RF1").equals("")) {
                Intent intent = new Intent(activity, MemEnroll2.class);
                intent.putExtra("RRMemberNew2MemNum", myResult.get("RF1"));
                intent.putExtra("RRMemberNew2MemNumD", myResult.get("RF2"));
                activity.startActivity(intent);
                activity.finish();
            } else {
                String errMsg = myResult.get("errMsg");
                if (errMsg.equals("")) {
                    errMsg = "Unable to complete your request, please try again";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(errMsg)
                        .setTitle("Error")
                        .setPositiveButton("OK", null);
                builder.create().show();
            }
        }
    }
}
