/*
 * Shows the signed-in member's profile as an editable form and sends edits back to the server. On
 * each resume, onResume reads the login flag from shared preferences. If the member is not logged
 * in, it opens Homer; otherwise async_getmemberinfo posts a GetMemI SOAP envelope to mUrl3, parses
 * the GetMemIResult children and fills the form. The update button collects the form into
 * async_updatememberinfo, which posts PUTMemI and, on success, confirms and opens MHome. Both date
 * pickers share one listener, one Calendar and the updateCalType flag, which the pick buttons set
 * before opening a dialog.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomerMyInfo extends rrlib2AppCompatActivity {
    /**
     * Shared by both date pickers: it starts at the current date and keeps the last picked date,
     * so the next dialog for either field opens on that date.
     */
    Calendar myCalendar;
    TextView etAnniversary;
    TextView etBDay;
    BottomNavigationView mnavigation;
    /**
     * Reference to this activity for the anonymous listeners and the async tasks, which show
     * dialogs and look up views through it.
     */
    Activity myACT;
    /**
     * Endpoint that both tasks post their SOAP envelopes to; mUrlXML3 becomes the request
     * element's default namespace, with a slash appended by the format strings.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    Spinner statespinner;
    ArrayAdapter<CharSequence> stateadapter;
    /**
     * Selects which field onDateSet writes: 0 for birthday, 1 for anniversary. Each pick button
     * sets it just before opening its dialog.
     */
    int updateCalType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homer_my_info);
        myACT = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        etAnniversary = (TextView) findViewById(R.id.homermyinfo_nowmem_annday);
        etBDay = (TextView) findViewById(R.id.homermyinfo_nowmem_birthday);

        mnavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mnavigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // Checks the second menu item on creation; onResume later rebuilds the menu and checks
        // navigation_myinfo by id instead.
        mnavigation.getMenu().getItem(1).setChecked(true);

        final ConstraintLayout mymain = (ConstraintLayout) findViewById(R.id.homermyinfo_newnowmem);
        mymain.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch on the background layout hides the soft keyboard, so tapping outside a
                // field dismisses it.
                hideKeyboard(v);
                // do not consume the touch event
                return false;
            }
        });

        // States Spinner2
        statespinner = (Spinner) findViewById(R.id.homermyinfo_nowmem_state);

        // Spinner entries come from the liststates array. Closed rows use spinner_states2 and open
        // rows use spinner_searchby.
        stateadapter = ArrayAdapter.createFromResource(this, R.array.liststates, R.layout.spinner_states2);
        stateadapter.setDropDownViewResource(R.layout.spinner_searchby);

        statespinner.setAdapter(stateadapter);
        // newDrawable makes a separate drawable, so the white color filter tints only this
        // spinner's background and not the shared constant state other views may draw from.
        Drawable drw = statespinner.getBackground().getConstantState().newDrawable();
        drw.setColorFilter(getResources().getColor(R.color.rr_white), PorterDuff.Mode.SRC_ATOP);
        statespinner.setBackground(drw);


        myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth)
            {
                // DatePicker months are 0-based like Calendar.MONTH, so the value is stored
                // unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (updateCalType == 0)
                    updateetBDay();
                else
                    updateetAnniversary();
            }
        };


        ImageView anniversaryPick = findViewById(R.id.homermyinfo_nowmem_btnanndaychoose);
        anniversaryPick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateCalType = 1;
                // Opens the picker on myCalendar's date. The listener above writes the chosen date
                // into whichever field updateCalType selects.
                new DatePickerDialog(myACT, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ImageView birthdayPick = findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose);
        birthdayPick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateCalType = 0;
                new DatePickerDialog(myACT, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        Button anniversaryClear = findViewById(R.id.homermyinfo_nowmem_btnannday);
        anniversaryClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An emptied date field is sent as an empty string by the update button.
                etAnniversary.setText("");
            }
        });

        Button birthdayClear = findViewById(R.id.homermyinfo_nowmem_btnbirthday);
        birthdayClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                etBDay.setText("");
            }
        });

        ImageView update = findViewById(R.id.homermyinfo_nowmem_btnUpdate);
        update.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Spinner mySpinner = (Spinner)myACT.findViewById(R.id.homermyinfo_nowmem_state);
                // The selected spinner text is sent only when it has at most two characters. For
                // example, "TX" is kept, while a six-character entry is replaced by an empty
                // string.
                String mymemStateV = mySpinner.getSelectedItem().toString().trim();
                if (mymemStateV.length() > 2) mymemStateV = "";
                // Fields are read from the views at click time, trimmed and sent in constructor
                // order. The country is always "USA", and the dates go as their displayed
                // MM/dd/yyyy text.
                new async_updatememberinfo(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX.trim(),
                        ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_fname)).getText().toString().trim(),
                        ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_lname)).getText().toString().trim(),
                        ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_add1)).getText().toString().trim(),
                        ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_addr2)).getText().toString().trim(),
                        ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_city)).getText().toString().trim(),
                        mymemStateV,
                        ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_zip)).getText().toString().trim(),
                        "USA",
                        ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_emname)).getText().toString().trim(),
                        ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_birthday)).getText().toString().trim(),
                        ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_annday)).getText().toString().trim()
                ).execute();
            }
        });
    }

    /**
     * Writes myCalendar to the anniversary field as MM/dd/yyyy with US locale. For example, year
     * 1990, month index 4 and day 7 become "05/07/1990".
     */
    private void updateetAnniversary()
    {
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        etAnniversary.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Same formatting as updateetAnniversary, written to the birthday field.
     */
    private void updateetBDay()
    {
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        etBDay.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Each of the four known items starts its activity with CLEAR_TOP and NEW_TASK, finishes this
     * screen and returns true. Any other id returns false, and the selection is left unchanged.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            if (item.getItemId() == R.id.navigation_dashboard)
            {
                Intent mapIntent = new Intent(myACT, Homer.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(mapIntent);
                myACT.finish();
                return (true);
            } else if (item.getItemId() == R.id.navigation_notifications)
            {

                Intent mapIntent = new Intent(myACT, HomerSettings.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(mapIntent);
                myACT.finish();
                return (true);
            } else if (item.getItemId() == R.id.navigation_myinfo)
            {
                // Selecting My Info again relaunches this screen, and its onResume then reloads
                // the member data.
                Intent mapIntent = new Intent(myACT, HomerMyInfo.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(mapIntent);
                myACT.finish();
                return (true);
            } else if (item.getItemId() == R.id.navigation_home)
            {
                Intent mapIntent = new Intent(myACT, MHome.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(mapIntent);
                myACT.finish();
                return (true);
            }
            return false;
        }
    };

    /**
     * Static nested task, so it holds no implicit outer instance. The activity and state spinner
     * it writes to are passed in explicitly, while the static mUrl3 stays reachable.
     */
    private static class async_getmemberinfo extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        Activity myACT;
        String mycorpMemAPPMIX;
        Spinner mystatespinner;

        public async_getmemberinfo(Activity ACT, String mycMemAPPMIX, Spinner mstatespinner) {
            mycorpMemAPPMIX = mycMemAPPMIX;
            myACT = ACT;
            mystatespinner = mstatespinner;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable spinner dialog blocks input until onPostExecute dismisses it.
            mDialog = new ProgressDialog(myACT);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(String... params) {
            MRRConnection mrr = new MRRConnection();
            String res = "";
            // The lookup request carries only the member value and the merchant id. Every other
            // field tag is sent empty.
            String xmlString = generateXMLForGetMemI(CorpInfo.getInstance().MERCHANT_ID, mycorpMemAPPMIX);

            try {
                res = mrr.downloadUrl(mUrl3, xmlString);
            } catch (IOException e) {
                // On an IOException, this message string becomes the result and reaches doResult
                // in place of a server response.
                return "Unable to retrieve web page. URL may be invalid.";
            }
            return res;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed before doResult runs. Any exception thrown while
                // handling the result ends in the toast below instead of crashing the activity.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            } catch (Exception ex) {
                // Display error to user
                Toast.makeText(myACT, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult(String result) {
            RRHash<String, String> map = new RRHash<>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element

            Boolean ok = false;

            // Every GetMemIResult element's element children are stored in the map under their tag
            // names.
            NodeList nl = doc.getElementsByTagName("GetMemIResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList nlc = e.getChildNodes();
                for (int k = 0; k < nlc.getLength(); k++) {
                    // Only element children of the result are read; a text node such as whitespace
                    // between tags is skipped.
                    if (!(nlc.item(k) instanceof Element)) continue;
                    Element ec = (Element) nlc.item(k);
                    // The value is looked up through the parser by tag name within the result
                    // element, not read from ec directly.
                    map.put(ec.getTagName(), parser.getValue(e, ec.getTagName()));
                }
            }

            // The form is filled only when iResult is exactly "1". A missing iResult or any other
            // value sends the member to Homer and closes this screen.
            if (map.get("iResult") != null) {
                String myresultStatus = map.get("iResult");
                // Response tags map to the arguments as f1 phone, f2 second number, f3 first name,
                // f4 last name, f5 email, f11 birthday, f12 anniversary, and f6 to f10 address 1,
                // address 2, city, state and zip. A missing tag reads as an empty string.
                if (myresultStatus.equals("1")) {
                    // Load information
                    LoadAPPMemberInfo(map.get("f1").trim(), map.get("f2").trim(), map.get("f3").trim(), map.get("f4").trim(),
                            map.get("f5").trim(),
                            map.get("f11").trim(),
                            map.get("f12").trim(), map.get("f6").trim(),
                            map.get("f7").trim(), map.get("f8").trim(), map.get("f9").trim(), map.get("f10").trim());
                    ok = true;
                }
            }
            if (!ok) {
                Intent mapIntent = new Intent(myACT, Homer.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myACT.startActivity(mapIntent);
                myACT.finish();
            }
        }

        /**
         * Fills the form views from the lookup response. It runs on the UI thread from
         * onPostExecute, since it touches views.
         */
        private void LoadAPPMemberInfo(String mymemPhoneNo,
                                       String anothernumber1, String mymemFName, String mymemLName,
                                       String mymemEmName,
                                       String mymemBDay,
                                       String mymemADay, String mymemAddr1, String mymemAddr2,
                                       String mymemCity, String mymemState, String mymemZip) {
            ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_phone1)).setText(mymemPhoneNo);
            ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_fname)).setText(mymemFName);
            ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_lname)).setText(mymemLName);
            ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_add1)).setText(mymemAddr1);
            ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_addr2)).setText(mymemAddr2);
            ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_city)).setText(mymemCity);
            ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_zip)).setText(mymemZip);
            ((EditText) myACT.findViewById(R.id.homermyinfo_nowmem_emname)).setText(mymemEmName);
            ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_birthday)).setText(mymemBDay);
            ((TextView) myACT.findViewById(R.id.homermyinfo_nowmem_annday)).setText(mymemADay);

            // A non-empty state is matched to a spinner entry through getIndex. Any exception here
            // is swallowed, so the date and layout steps below still run.
            try {
                if (mymemState != null) {
                    if (!mymemState.equals("")) {
                        mystatespinner.setSelection(getIndex(mystatespinner, mymemState));
                    }
                }
            } catch (Exception ex) {
                ex.toString();
                // do nothing
            }

            // The birthday clear and pick controls are made visible only when the response had no
            // birthday. Otherwise their visibility stays as the layout set it.
            if (mymemBDay == null || mymemBDay.isEmpty()) {
                myACT.findViewById(R.id.homermyinfo_nowmem_btnbirthday).setVisibility(View.VISIBLE);
                myACT.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).setVisibility(View.VISIBLE);
            }

            // Same rule for the anniversary controls.
            if (mymemADay == null || mymemADay.isEmpty()) {
                myACT.findViewById(R.id.homermyinfo_nowmem_btnannday).setVisibility(View.VISIBLE);
                myACT.findViewById(R.id.homermyinfo_nowmem_btnanndaychoose).setVisibility(View.VISIBLE);
            }

            // Set Visible after its loaded with data
            myACT.findViewById(R.id.homermyinfo_layout1).setVisibility(View.VISIBLE);
        }

        // private spinner helper
        private int getIndex(Spinner spinner, String myString) {
            // Linear, case-insensitive scan over the entries' text, so "tx" matches "TX". When
            // nothing matches, it returns 0 and the first entry is selected.
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * Eleven placeholders map to: the namespace (mUrlXML3 plus "/"), f1 as the member value in
         * CDATA, f2 as the merchant id in CDATA, and f3 to f10, which are all empty.
         */
        public static String generateXMLForGetMemI(String mMerchantId,
                                                   String mycorpMemAPPMIX) {
            return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                            " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                            " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                            "<soap12:Body> " +
                            "<GetMemI   " +
                            " xmlns=\"%s/\"> " +
                            "<f1><![CDATA[%s]]></f1> " +
                            "<f2><![CDATA[%s]]></f2> " +
                            "<f3>%s</f3> " +
                            "<f4>%s</f4> " +
                            "<f5>%s</f5> " +
                            "<f6>%s</f6> " +
                            "<f7>%s</f7> " +
                            "<f8>%s</f8> " +
                            "<f9>%s</f9> " +
                            "<f10>%s</f10> " +
                            "</GetMemI > " +
                            "</soap12:Body> " +
                            "</soap12:Envelope>",
                    mUrlXML3,
                    mycorpMemAPPMIX,
                    mMerchantId,
                    "", "", "", "", "",
                    "", "", "");
        }
    }

    /**
     * Inner (non-static) task built by the update button with the form values captured at click
     * time. Its request and response parsing mirror async_getmemberinfo, but it uses PUTMemI.
     */
    private class async_updatememberinfo extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        Activity myACT;
        String mycorpMemAPPMIX;
        String mymemFName;
        String mymemLName;
        String mymemAddr1;
        String mymemAddr2;
        String mymemCity;
        String mymemState;
        String mymemZip;
        String mymemCountry;
        String mymemEmail;
        String mymemBDay;
        String mymemADay;

        public async_updatememberinfo(Activity ACT, String mycMemAPPMIX,
                                      String memFName, String memLName, String memAddr1, String memAddr2, String memCity,
                                      String memState, String memZip, String memCountry, String memEmail, String mymemBDay, String mymemADay) {
            mycorpMemAPPMIX = mycMemAPPMIX;
            myACT = ACT;
            mymemFName = memFName;
            mymemLName = memLName;
            mymemAddr1 = memAddr1;
            mymemAddr2 = memAddr2;
            mymemCity = memCity;
            mymemState = memState;
            mymemZip = memZip;
            mymemCountry = memCountry;
            mymemEmail = memEmail;
            this.mymemBDay = mymemBDay;
            this.mymemADay = mymemADay;

        }

        @Override
        protected void onPreExecute() {
            // Same blocking progress dialog as the lookup task, dismissed in onPostExecute.
            mDialog = new ProgressDialog(myACT);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(String... params) {
            MRRConnection mrr = new MRRConnection();
            String res = "";
            // Builds the PUTMemI envelope from the captured values plus the merchant id, then
            // posts it to the same endpoint as the lookup.
            String xmlString = generateXMLForPUTMemI(CorpInfo.getInstance().MERCHANT_ID, mycorpMemAPPMIX,
                    mymemFName, mymemLName,
                    mymemAddr1, mymemAddr2, mymemCity, mymemState, mymemZip,
                    mymemCountry, mymemEmail, mymemBDay, mymemADay);

            try {
                res = mrr.downloadUrl(mUrl3, xmlString);
            } catch (IOException e) {
                // As in the lookup task, the error text replaces the response and is handled by
                // doResult.
                return "Unable to retrieve web page. URL may be invalid.";
            }
            return res;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed first. A failure inside doResult shows the generic
                // toast.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            } catch (Exception ex) {
                // Display error to user
                Toast.makeText(myACT, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult(String result) {
            RRHash<String, String> map = new RRHash<>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element

            Boolean ok = false;

            // Parses PUTMemIResult children into the map in the same way as the lookup task.
            NodeList nl = doc.getElementsByTagName("PUTMemIResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList nlc = e.getChildNodes();
                for (int k = 0; k < nlc.getLength(); k++) {
                    if (!(nlc.item(k) instanceof Element)) continue;
                    Element ec = (Element) nlc.item(k);
                    map.put(ec.getTagName(), parser.getValue(e, ec.getTagName()));
                }
            }

            if (map.get("iResult") != null) {
                String myresultStatus = map.get("iResult");
                // Only an iResult of exactly "1" counts as a successful update.
                if (myresultStatus.equals("1")) {
                    ok = true;
                }
            }
            // On failure, the screen stays open with the member's edits intact, so they can retry.
            if (!ok) {
                // Display error to user
                Toast.makeText(myACT, "Unable to update your information, please try again", Toast.LENGTH_LONG).show();
            } else {

                // Hide the date buttons
                myACT.findViewById(R.id.homermyinfo_nowmem_btnbirthday).setVisibility(View.GONE);
                // After a successful save, both date controls are hidden, and the server's dates
                // stay as entered.
                myACT.findViewById(R.id.homermyinfo_nowmem_btnbirthdaychoose).setVisibility(View.GONE);

                myACT.findViewById(R.id.homermyinfo_nowmem_btnannday).setVisibility(View.GONE);
                myACT.findViewById(R.id.homermyinfo_nowmem_btnanndaychoose).setVisibility(View.GONE);

                // The confirmation has only an OK button, which opens MHome with CLEAR_TOP and
                // NEW_TASK and finishes this screen. Dismissing the dialog any other way leaves
                // the member here.
                AlertDialog dialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(myACT);

                builder.setMessage("Your information has been updated!")
                        .setTitle("Result");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent mapIntent = new Intent(myACT, MHome.class);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myACT.startActivity(mapIntent);
                        myACT.finish();
                    }
                });

                dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Twenty-six placeholders. The namespace comes first, then f1 holds the member value, f2
         * the merchant id, f3 to f11 first name, last name, address 1, address 2, city, state,
         * zip, country and email, f12 is empty, f13 is the birthday, f14 the anniversary, and f15
         * to f25 are empty.
         */
        public String generateXMLForPUTMemI(String mMerchantId,
                                            String mycorpMemAPPMIX,
                                            String mymemFName,
                                            String mymemLName,
                                            String mymemAddr1,
                                            String mymemAddr2,
                                            String mymemCity,
                                            String mymemState,
                                            String mymemZip,
                                            String mymemCountry,
                                            String mymemEmail,
                                            String mymemBDay, String mymemADay) {
            // Tags f1 to f14 wrap their values in CDATA, so user text containing & or < is sent
            // without XML escaping.
            return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                            " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                            " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                            "<soap12:Body> " +
                            "<PUTMemI" +
                            " xmlns=\"%s/\"> " +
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
                            "<f11><![CDATA[%s]]></f11> " +
                            "<f12><![CDATA[%s]]></f12> " +
                            "<f13><![CDATA[%s]]></f13> " +
                            "<f14><![CDATA[%s]]></f14> " +
                            "<f15>%s</f15> " +
                            "<f16>%s</f16> " +
                            "<f17>%s</f17> " +
                            "<f18>%s</f18> " +
                            "<f19>%s</f19> " +
                            "<f20>%s</f20> " +
                            "<f21>%s</f21> " +
                            "<f22>%s</f22> " +
                            "<f23>%s</f23> " +
                            "<f24>%s</f24> " +
                            "<f25>%s</f25> " +
                            "</PUTMemI> " +
                            "</soap12:Body> " +
                            "</soap12:Envelope>",
                    mUrlXML3,
                    mycorpMemAPPMIX,
                    mMerchantId,
                    mymemFName, mymemLName, mymemAddr1, mymemAddr2,
                    mymemCity, mymemState, mymemZip, mymemCountry, mymemEmail, "",
                    mymemBDay, mymemADay,
                    "", "", "", "", "", "", "", "", "", "", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login flag is re-read on every resume. Only the exact value "Y" counts as logged in;
        // a missing key reads as "" and counts as logged out.
        SharedPreferences cred = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        String loggedin = cred.getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "");
        if (loggedin.equals("Y"))
            CorpMemberInfo.getInstance().isLoggedIn = true;
        else CorpMemberInfo.getInstance().isLoggedIn = false;

        if (CorpMemberInfo.getInstance().isLoggedIn == false) {
            // A logged-out member is sent to Homer. The early return stops the lookup and the menu
            // steps below.
            Intent mapIntent = new Intent(myACT, Homer.class);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(mapIntent);
            myACT.finish();
            return;
        } else {
            // Reloads the profile on every resume, replacing whatever the fields held. The spinner
            // is passed in because the static task cannot reach this activity's fields.
            new async_getmemberinfo(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX.trim(), statespinner).execute();
        }
        // This point is reached only when the member is logged in, so the navigation menu is
        // rebuilt from R.menu.navigation here.
        if (CorpMemberInfo.getInstance().isLoggedIn == true) {
            BottomNavigationView nav = (BottomNavigationView) findViewById(R.id.navigation);
            nav.getMenu().clear();
            nav.inflateMenu(R.menu.navigation);
        }
        // Rebuilding the menu resets its checked item, so My Info is re-checked by id on the same
        // navigation view.
        mnavigation.getMenu().findItem(R.id.navigation_myinfo).setChecked(true);
    }
}
