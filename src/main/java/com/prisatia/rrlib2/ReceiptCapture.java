/*
 * Lets a logged-in member photograph a receipt, optionally enter its total, and submit both to a
 * SOAP web service, which may answer with an offer to request a manual review. On creation the
 * activity starts async_getpageinfo, whose GetRecInfo reply decides whether the page stays open
 * and whether the amount box is shown; that visibility later decides whether the capture button
 * insists on a non-zero amount. The capture button checks the camera permission, has
 * createImageFile reserve a file whose path is kept in mCurrentPhotoPath across recreation, and
 * launches the camera with a FileProvider URI. onActivityResult reads that file, compresses and
 * Base64-encodes it and hands it to async_submitreceipt, whose result dialog may start
 * async_submitreceiptreview with the receipt key from the reply. All three tasks build XML with
 * the generator methods, post it to mUrl3 through MRRConnection, and copy the children of the
 * reply's result element into an RRHash keyed by tag name.
 */
package com.prisatia.rrlib2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


/**
 * The activity is the context for every task and dialog below; the static task classes reach its
 * views only by looking up ids on the Activity they were given.
 */
public class ReceiptCapture extends AppCompatActivity {

    /**
     * Shows the captured photo after onActivityResult; async_submitreceiptreview clears it by
     * finding the same view id on the activity.
     */
    ImageView mImageView;
    /**
     * Its trimmed text is sent as enteredAmount; it holds "0.00" until the user types, so a hidden
     * box still sends "0.00".
     */
    EditText myedit_amount;
    /**
     * Endpoint that every request in this activity is posted to through MRRConnection.downloadUrl.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Namespace written into each SOAP body element, with a slash appended by the format strings.
     */
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * value works as long as the two places agree.
     */
    private static final int REQUEST_CAMERA = 22;

    /**
     * Stays null until onCreate assigns it, so DoMenuBar, the listeners and the page-info task
     * must run only after that assignment.
     */
    Activity myACT = null;
    /**
     * Absolute path of the file the camera writes to; set by createImageFile, saved and restored
     * across recreation, and read by onActivityResult, which never looks at the returned intent's
     * data.
     */
    String mCurrentPhotoPath = "";

    /**
     * Returning true marks the tapped item as handled and selected; false for any other id leaves
     * the bottom bar's selection unchanged.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Home closes this page instead of starting a new one, returning to whatever activity
            // is below it in the stack.
            if (item.getItemId() == R.id.navigation_home) {
                myACT.finish(); //this will close the current page
                return true;
            } else if (item.getItemId() == R.id.navigation_notifications) {
                // CLEAR_TOP reuses an existing instance of the target if it is already in the task
                // and removes the activities above it, which can include this page.
                Intent intent = new Intent(myACT, HomerSettings.class);
                intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return true;
            } else if (item.getItemId() == R.id.navigation_myinfo) {
                Intent intent = new Intent(myACT, HomerMyInfo.class);
                intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return true;
            }
            return false;
        }
    };

    /**
     * Order matters: the layout must be set before any findViewById, myACT before DoMenuBar and
     * the task that read it, and the amount watcher is attached only after the initial "0.00" is
     * written, so that first setText is not reformatted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_capture);
        if (savedInstanceState != null) {
            // recreated while the camera app was open: the photo goes to the path chosen before
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath", "");
        }

        myACT = this;   //passed on to the listeners and background tasks below

        DoMenuBar();

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener); //click handled above

        // Runs GetRecInfo in the background; its reply may hide or show the amount fields or
        // finish the activity, so the page can change after it first appears.
        new async_getpageinfo(myACT).execute(new String[0]);

        //this is the elements on the page that will display the picture and allow the user to enter a amount value
        mImageView = (ImageView) findViewById(R.id.imageView1);
        myedit_amount = (EditText) findViewById(R.id.receiptpic_enteredamount);


        Button myButton = (Button)findViewById(R.id.btnIntend);
        myButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(myACT.findViewById(R.id.receiptpic_enteredamount).getVisibility() == View.VISIBLE) //an amount is only required when the box is shown
                {
                    // The check reads the visible box's trimmed text; because the watcher always
                    // rewrites it to two decimals, "0.00" is what an untouched or cleared box
                    // holds.
                    EditText myEditText = (EditText) myACT.findViewById(R.id.receiptpic_enteredamount);

                    String receiptAmount = myEditText.getText().toString().trim();
                    // Both the seeded "0.00" and an empty string count as no amount; the dialog's
                    // OK has no handler, so it only dismisses the dialog and no photo is taken.
                    if (receiptAmount.equals("0.00") || receiptAmount.equals("")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(myACT);
                        builder.setMessage("You must enter in the total on the receipt for verification.")
                                .setTitle("Amount Needed")
                                .setPositiveButton("OK", null);
                        builder.create().show();
                        return;
                    }
                }


                // Without the CAMERA grant the capture is deferred: onRequestPermissionsResult
                // launches the camera if the user allows it, and nothing happens on a denial.
                if (ContextCompat.checkSelfPermission(myACT,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                {

                    myACT.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
                else
                {
                    dispatchTakePictureIntent();
                }

            }
        });



        // Seeding "0.00" before the watcher is added keeps the box in the same two-decimal form
        // the watcher produces.
        myedit_amount.setText("0.00");
        myedit_amount.setSelection(myedit_amount.getText().toString().length()); //sets cursor in edit text box


        myedit_amount.addTextChangedListener(new TextWatcher() { //formats the amount as the user types -- no decimal point needs to be entered

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Every edit is turned back into a two-decimal amount by reading all its digits as
            // cents. Typing 5 after "0.00" gives "0.005", digits "0005", 5/100, shown as "0.05";
            // typing 2 then gives "0.052", shown as "0.52"; deleting the last character of "0.52"
            // leaves "0.5", digits "05", shown as "0.05".
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                s.toString();
                if (s.toString().length() > 0){
                    // The listener is taken off around setText because setText fires onTextChanged
                    // again; left attached, each rewrite would call this method recursively
                    // without end.
                    myedit_amount.removeTextChangedListener(this); //remove listener

                    String value = s.toString();
                    // The pattern requires a leading $, which the formatted text never has, so an
                    // edit is left as typed only when the whole text matches a $-prefixed amount
                    // such as "$0.05" or "$1,234.56".
                    if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) { //if it doesnt match the allowed input -- then reformat it
                        String originalString = s.toString();
                        // Keep only the digits

                        originalString = originalString.replaceAll("[^\\d]", "");

                        String userinput = "";
                        // the digits are read as cents, so the input 000 becomes 0.00, and text
                        // with no digits at all, such as ".", becomes 0.00 too
                        userinput = userinput + originalString;
                        // Capping at 7 digits keeps the amount at most 99999.99 by dropping the
                        // leftmost digits: typing 1 after "12345.67" gives digits "12345671", the
                        // first is dropped, and the box shows "23456.71".
                        if(userinput.length() > 7) //keep at most the last 7 digits
                        {
                            while(userinput.length() > 7)
                            {
                                userinput = userinput.substring(1);
                            }
                        }
                        // An empty digit string becomes "0" because Float.parseFloat("") throws
                        // NumberFormatException; the division then formats with Locale.US so the
                        // separator is a dot whatever the device locale.
                        value = userinput.equals("") ? "0" : userinput;

                        // Move the decimal point two places to get dollars and cents
                        value = String.format(Locale.US, "%.2f",Float.parseFloat(value) / 100);
                        if (value.equals("0.0")){
                            value = "0.00";
                        }


                        // Set the text
                        myedit_amount.setText(value);
                        // Put the cursor at the end
                        myedit_amount.setSelection(myedit_amount.getText().toString().length());
                    }
                    // Re-attached after either outcome of the match so the watcher keeps handling
                    // later edits.
                    myedit_amount.addTextChangedListener(this);  //now put back listener on the inputbox

                }
                else
                {
                    // Clearing the box entirely resets it to "0.00" instead of leaving it empty,
                    // so the box never stays blank.
                    myedit_amount.removeTextChangedListener(this); //remove listener

                    myedit_amount.setText("0.00");
                    myedit_amount.setSelection(myedit_amount.getText().toString().length()); //sets cursor in edit text box

                    myedit_amount.addTextChangedListener(this); //put back
                }
            }
        });



    }

    /**
     * Runs on every return to the page, including after the camera app, so a member who is no
     * longer logged in is sent to MHome and this page closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!CorpMemberInfo.getInstance().isLoggedIn){ //because they are not logged in -- go to the home page
            Intent intent = new Intent(getApplicationContext(), MHome.class);
            intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            myACT.finish();
        }
    }


    /**
     * Only REQUEST_CAMERA is handled; on a grant the capture starts at once, so the user need not
     * press the button again, and a denial or an empty result leaves the page unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode) {
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dispatchTakePictureIntent();

                }
                return;
            }
        }

    }


    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * REQUEST_TAKE_PHOTO is the code startActivityForResult sends and onActivityResult matches.
     */
    static final int REQUEST_TAKE_PHOTO = 1;


    /**
     * Launches the camera app only if one can handle ACTION_IMAGE_CAPTURE and the target file was
     * created; either failure returns silently with no message to the user.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also records the path in mCurrentPhotoPath, which
                // onActivityResult later decodes.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException; the content URI lets the camera
                // app write into this app's directory without a file URI.
                Uri photoUri = FileProvider.getUriForFile(myACT, CorpInfo.getInstance().PACKAGENAME + ".fileprovider", photoFile);

                // With EXTRA_OUTPUT the camera writes the full-size image to the file and need not
                // return any image in the result intent, which is why onActivityResult ignores its
                // data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent fromCamera) {
        // Only a successful REQUEST_TAKE_PHOTO result is acted on; a cancelled capture sends
        // nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {


            // Decodes the full-resolution file written by the camera, from the path saved before
            // launch or restored in onCreate.
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 20 trades image detail for a much smaller upload; Base64.DEFAULT output
            // contains line breaks, which the CDATA section carries through unchanged.
            bitmap.compress(Bitmap.CompressFormat.JPEG,20, stream);
            byte[] byteArray = stream.toByteArray();
            String image64 =  Base64.encodeToString(byteArray,Base64.DEFAULT);

            mImageView.setImageBitmap(bitmap); //so they can see the image they took


            String myimgtype = "jpg";
            // The amount is read at submit time, trimmed and sent as text; the image type is "jpg"
            // to match the JPEG compression above.
            new async_submitreceipt(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, myedit_amount.getText().toString().trim(), myimgtype,image64).execute(new String[0]);

        }
    }

    /**
     * Keeps the photo path across recreation, since the system may destroy this activity while the
     * camera app is in the foreground; onCreate restores it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * File.createTempFile adds a generated unique part between prefix and suffix, so two captures
     * in the same second still get separate files in the app-specific Pictures directory; it
     * throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path, it is read back in onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }


    /**
     * Builds the MemReceiptSubmit SOAP 1.2 envelope by plain string formatting; each value is
     * wrapped in CDATA so characters such as < and & need no escaping, and the Base64 image is by
     * far the largest part of the request.
     */
    public static String generateXMLForPUTMemReceiptSubmit(String corpMemAPPMIX, String CORPID, String enteredAmount, String imageType, String image64)	{

        String xml = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                        "<soap12:Body> " +
                        "<MemReceiptSubmit   xmlns=\"%s/\"> " +
                        "<f1><![CDATA[%s]]></f1> " +
                        "<f2><![CDATA[%s]]></f2> " +
                        "<enteredAmount><![CDATA[%s]]></enteredAmount> " +
                        "<imageType><![CDATA[%s]]></imageType> " +
                        "<enteredImage64><![CDATA[%s]]></enteredImage64> " +
                        "</MemReceiptSubmit> " +
                        "</soap12:Body> " +
                        "</soap12:Envelope>" , mUrlXML3, corpMemAPPMIX, CORPID,enteredAmount,imageType,  image64);
        return xml;
    }

    /**
     * Builds the MemReceiptSubmitReview envelope, posted to the same endpoint as the submission;
     * its f2 element is always sent empty.
     */
    public static String generateXMLForMemReceiptSubmitReview(String corpMemAPPMIX, String CORPID, String receiptK)	{

        String xml = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                        "<soap12:Body> " +
                        "<MemReceiptSubmitReview   xmlns=\"%s/\"> " +
                        "<f1><![CDATA[%s]]></f1> " +
                        "<f2></f2> " +
                        "<receiptK><![CDATA[%s]]></receiptK> " +

                        "</MemReceiptSubmitReview> " +
                        "</soap12:Body> " +
                        "</soap12:Envelope>" , mUrlXML3, corpMemAPPMIX, CORPID,receiptK);
        return xml;
    }

    /**
     * Posts the receipt off the UI thread and turns the reply into a result dialog; being static,
     * it reaches the page only through the Activity passed to its constructor.
     */
    private static class async_submitreceipt extends AsyncTask<String, Void, String> {
        String mycorpMemAPPMIX = "";
        String myenteredAmount ="";
        String myimageType="";
        String myimage64 = "";
        Activity activity = null;
        ProgressDialog mDialog = null;
        public async_submitreceipt(Activity a,String corpMemAPPMIX,String enteredAmount, String imageType, String image64) {
            mycorpMemAPPMIX = corpMemAPPMIX;
            myenteredAmount = enteredAmount;
            myimageType = imageType;
            myimage64 = image64;
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is not cancelable, so the user cannot use the page until onPostExecute
            // dismisses it.
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }


        @Override
        protected String doInBackground(String... urls) {
            MRRConnection mrrConnection = new MRRConnection();
            // Runs on a background thread; an IOException becomes a plain text message, which is
            // then passed to doResult like any reply, and if reading it throws, onPostExecute
            // shows the toast.
            String xmlIn = generateXMLForPUTMemReceiptSubmit(mycorpMemAPPMIX,CorpInfo.getInstance().MERCHANT_ID, myenteredAmount, myimageType,myimage64);
            try {
                return mrrConnection.downloadUrl(mUrl3, xmlIn);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Dismissing first keeps the spinner from staying up when doResult throws; any
            // exception from parsing or from a missing field is reported only as a generic toast.
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            } catch (Exception localException) {

                Toast.makeText(
                        activity,
                        "Unable to retrieve information at this time"
                        ,Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Collects the children of every MemReceiptSubmitResult element into one map, then picks
         * the message and buttons from iResult; a missing iResult keeps the default failure
         * message with a plain OK and no review button.
         */
        private void doResult(String result) {

            RRHash<String,String> hashmapTotals = new RRHash<>();// holds each returned field by tag name
            XMLParser parser = new XMLParser();    		// parses the returned xml
            Document doc = parser.getDomElement(result);

            // getElementsByTagName searches the whole document, so the result element is found
            // whatever SOAP wrapping surrounds it.
            NodeList nodeList = doc.getElementsByTagName("MemReceiptSubmitResult");

            Boolean iResult = false;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);

                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    // Whitespace text between tags is skipped; each element child is kept.
                    if (!(children.item(j) instanceof Element)) continue;
                    Element child = (Element) children.item(j);
                    //add the information to the hashmap
                    hashmapTotals.put(child.getTagName(), parser.getValue(e, child.getTagName()) );
                }
            }

            // Becomes 1 only for the codes that allow a manual review, and only when the reply
            // carried a non-zero receipt key.
            int myReturnButton = 0;
            String myOkmessage = "We are unable to process you receipt -- please try again";
            String returnedK = "";
            if (hashmapTotals.get("iResult") != null) {
                if (hashmapTotals.get("memberReceiptK") != null) {
                    returnedK = hashmapTotals.get("memberReceiptK");
                }
                // A missing or empty memberReceiptK becomes "0", which the branches below treat as
                // no key, so no review button appears.
                if (returnedK.equals("")) returnedK ="0";

                    // iResult "1" is success: the message is RF2, RF3, a blank line, then RF1 and
                    // RF4 split on "|||", one part per line; if RF2 is empty the lines follow the
                    // generic retry text set first. RF1 through RF4 must all be present, since
                    // each is read with equals. Example: RF2 "Thanks", RF3 "" and RF1 "A|||B" give
                    // "Thanks", a blank line, "A" and "B".
                    if (hashmapTotals.get("iResult").equals("1"))
                    {
                        myOkmessage = "Unable to retrieve information at this time.\n\n  Please try again later";
                        if(!hashmapTotals.get("RF2").equals(""))
                        {
                            myOkmessage = hashmapTotals.get("RF2") + "\n";
                        }
                        if(!hashmapTotals.get("RF3").equals(""))
                        {
                            myOkmessage = myOkmessage + hashmapTotals.get("RF3")+  "\n";
                        }

                        myOkmessage = myOkmessage + "\n"; //adds a empty line

                        if(!hashmapTotals.get("RF1").equals(""))
                        {
                            // Each | is escaped because a bare | is regex alternation; "A|||B"
                            // splits into "A" and "B".
                            String[] lines = hashmapTotals.get("RF1").split("\\|\\|\\|");

                            for (String str : lines) {
                                myOkmessage = myOkmessage + str+  "\n";

                            }

                        }
                        if(!hashmapTotals.get("RF4").equals(""))
                        {
                            String[] lines = hashmapTotals.get("RF4").split("\\|\\|\\|");

                            for (String str : lines) {
                                // Only RF4 parts are trimmed; RF1 parts keep their surrounding
                                // spaces.
                                myOkmessage = myOkmessage + str.trim()+  "\n";

                            }

                        }

                        // Marks success, which clears the amount box and makes OK close the page.
                        iResult = true;
                    }
                    else if (hashmapTotals.get("iResult").equals("0"))
                    {
                        // Code "0" keeps the default failure text and adds the review option only
                        // when a key came back.
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                    else if (hashmapTotals.get("iResult").equals("2"))
                    {
                        myOkmessage = "We are unable to process you receipt - please try again";
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                    else if (hashmapTotals.get("iResult").equals("10"))
                    {

                        myOkmessage = "We were unable to verify your receipt.\n Please verify the amount you entered and try to take another picture of your receipt";
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                    else if (hashmapTotals.get("iResult").equals("11"))
                    {

                        myOkmessage = "We were unable to verify your receipt.\n Please try to take another picture of your receipt";
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                    else if (hashmapTotals.get("iResult").equals("12"))
                    {

                        myOkmessage = "We were unable to verify the date on your receipt.\n Please try to take another picture of your receipt";
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                    else if (hashmapTotals.get("iResult").equals("30"))
                    {

                        myOkmessage = "It appears this receipt has already been used ";
                        if (!returnedK.equals("0"))
                        {
                            myReturnButton = 1;
                        }
                    }
                     else if (hashmapTotals.get("iResult").equals("13"))
                     {

                         // Codes 13, 20, 21 and 101 show their text without a review button even
                         // when a key was returned.
                         myOkmessage = "We were unable to verify the date on your receipt.\n Receipts from the past are only eligible for a certain amount of time.";
                         //NO REVIEW HERE
                     }
                    else if (hashmapTotals.get("iResult").equals("20"))
                    {

                        myOkmessage = "We were unable to process your receipt.\n The date of the receipt already match one we have processed.";
                        //NO REVIEW HERE
                    }
                    else if (hashmapTotals.get("iResult").equals("21"))
                    {

                        myOkmessage = "We were unable to process your receipt.\n Only one valid receipt per calendar date is allowed per member.";
                        //NO REVIEW HERE
                    }
                    else if (hashmapTotals.get("iResult").equals("101"))
                    {

                        myOkmessage = "We had problems processing part of your request.  Please contact us regarding this purchase.";
                        //NO REVIEW HERE

                    }
                    else
                    {
                        //generic message
                        myOkmessage = "Unable to retrieve information at this time.\n\n  Please try again later";
                    }

            }
            // Clears the amount by view id on the activity, since this static task holds no
            // reference to the field itself.
            if( iResult)
            {
                EditText myEditText = (EditText) activity.findViewById(R.id.receiptpic_enteredamount);
                myEditText.setText("0.00");

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(myOkmessage)
                .setTitle("Result");
               // On success OK finishes the activity; every other outcome uses a plain OK that
               // only dismisses the dialog and leaves the photo and amount in place for another
               // try.
               if (iResult == true) {
                   builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          // a successful submission also closes this page
                          activity.finish();
                      }
                  });
               }
               else {
                 builder.setPositiveButton("OK", null);
               }
                if (myReturnButton == 1) {
                    // returnedK is reassigned above, so it is copied into a final local that the
                    // anonymous listener can capture.
                    final String returnKFinal = returnedK;
                    builder.setNeutralButton("Request Manual Review", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                  // Starts the review request from the dialog button on the same
                                  // activity, reusing the corpMemAPPMIX captured when this
                                  // submission was made.
                                  new async_submitreceiptreview(activity, mycorpMemAPPMIX, CorpMemberInfo.getInstance().MERCHANT_ID, returnKFinal).execute(new String[0]);

                            }
                        }
                    );
                }

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Sends a manual-review request for a receipt the service declined and reports the outcome,
     * with the same spinner, background post and toast-on-exception pattern as
     * async_submitreceipt.
     */
    private static class async_submitreceiptreview extends AsyncTask<String, Void, String> {
        String mymemberReceiptK = "";
        String mycorpMemAPPMIX = "";
        String myCorpID ="";

        Activity activity = null;
        ProgressDialog mDialog = null;
        public async_submitreceiptreview(Activity a,String corpMemAPPMIX,String memberReceiptK, String CorpID) {
            mymemberReceiptK = memberReceiptK;
            activity = a;
            mycorpMemAPPMIX = corpMemAPPMIX;
            myCorpID = CorpID;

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
            MRRConnection mrrConnection = new MRRConnection();
           String xmlIn = generateXMLForMemReceiptSubmitReview(mycorpMemAPPMIX,myCorpID, mymemberReceiptK);
            try {
                return mrrConnection.downloadUrl(mUrl3, xmlIn);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            } catch (Exception localException) {

                Toast.makeText(
                        activity,
                        "Unable to retrieve information at this time"
                        ,Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Only iResult "1" counts as accepted: the amount box and photo are cleared and a fixed
         * confirmation is shown; any other value, or none, shows its message with a plain OK and
         * leaves the page as it is.
         */
        private void doResult(String result) {

            RRHash<String,String> hashmapTotals = new RRHash<>();// holds each returned field by tag name
            XMLParser parser = new XMLParser();    		// parses the returned xml
            Document doc = parser.getDomElement(result);

            // Same flattening as the submission reply, keyed on the MemReceiptSubmitReviewResult
            // element instead.
            NodeList nodeList = doc.getElementsByTagName("MemReceiptSubmitReviewResult");

            Boolean iResult = false;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);

                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (!(children.item(j) instanceof Element)) continue;
                    Element child = (Element) children.item(j);
                    //add the information to the hashmap
                    hashmapTotals.put(child.getTagName(), parser.getValue(e, child.getTagName()) );
                }
            }

            String myOkmessage = "We are unable to process you receipt -- please try again";
            if (hashmapTotals.get("iResult") != null) {
                if (hashmapTotals.get("iResult").equals("1"))
                {
                    myOkmessage = "We have received your request and will review";
                    iResult = true;
                }
                else
                {
                    myOkmessage = "We are unable to process you request -- please bring your receipt in-store for review.";
                }

            }
            if( iResult)
            {
                EditText myEditText = (EditText) activity.findViewById(R.id.receiptpic_enteredamount);
                myEditText.setText("0.00");

                ImageView myimg = activity.findViewById(R.id.imageView1);
                // Passing null removes the shown photo, so the preview is empty before the next
                // capture.
                myimg.setImageBitmap(null);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Your receipt has been submitted for review.")
                        .setTitle("Receipt Submission Successful")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(myOkmessage)
                        .setTitle("Result")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();

            }

        }


    }


    /**
     * Looks up the toolbar through myACT, so it must run after that field is set; the Up arrow it
     * enables is handled by onOptionsItemSelected, which closes the page.
     */
    private void DoMenuBar(){
        Toolbar myToolbar = (Toolbar) myACT.findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpMemberInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
    }

    // -------------------------------------------------------------------------------------------------//
    private class async_getpageinfo extends AsyncTask<String, Void, String> {
        /**
         * Declared as an inner class, so its toast can use the enclosing activity's
         * getApplicationContext.
         */
        ProgressDialog mDialog;
        Activity activity = null;

        public async_getpageinfo(Activity a) {
            activity = a;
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
            MRRConnection mrrConnection = new MRRConnection();
            // GetRecInfo carries the merchant id and corpMemAPPMIX; the reply tells loadThisPage
            // how to lay out the page.
            String xmlIn = generateXMLForGetRecInfo(CorpInfo.getInstance().MERCHANT_ID,CorpMemberInfo.getInstance().corpMemAPPMIX );
            try {
                return mrrConnection.downloadUrl(mUrl3, xmlIn);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // loadThisPage catches exceptions in its own field handling, so a toast here comes
                // only from code outside that try block, such as building the document or reading
                // its nodes.
                loadThisPage(result);

            } catch (Exception localException) {

                Toast.makeText(
                        getApplicationContext(),
                        "Unable to retrieve information at this time"
                        ,Toast.LENGTH_LONG).show();
            }
        }

        /**
         * f1 carries corpMemAPPMIX and f2 carries merchantId. f3 through f10 are always sent empty.
         */
        public String generateXMLForGetRecInfo(String merchantId,String corpMemAPPMIX) {
            String xml = String.format(

                    "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                            "<soap12:Body> " +
                            "<GetRecInfo  xmlns=\"%s/\"> " +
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
                            "</GetRecInfo> " +
                            "</soap12:Body> " +
                            "</soap12:Envelope>", mUrlXML3, corpMemAPPMIX, merchantId, "", "", "", "", "", "", "", "");

            return xml;

        }

        /**
         * The page is kept only when the reply has iResult "1" and RF1 "1"; a missing RF field,
         * any exception in the try block, or any other iResult leaves iResult false, and the
         * activity finishes.
         */
        private void loadThisPage(String result) {

            com.prisatia.rrlib2.RRHash<String,String> hashmapTotals = new com.prisatia.rrlib2.RRHash<>();// holds each returned field by tag name
            XMLParser parser = new XMLParser();    		// parses the returned xml

            Document doc = parser.getDomElement(result);

            boolean iResult = false;

            // Both views start hidden here, and only the branches below can show them again.
            activity.findViewById(R.id.receiptcapture_topoptionwords).setVisibility(View.GONE);
            activity.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.GONE);

            NodeList nodeList = doc.getElementsByTagName("GetRecInfoResult");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);

                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (!(children.item(j) instanceof Element)) continue;
                    Element child = (Element) children.item(j);
                    //add the information to the hashmap
                    hashmapTotals.put(child.getTagName(), parser.getValue(e, child.getTagName()) );
                }
            }

            try {
                //from here on pull information from the hashmap to display and set up the page
                if (hashmapTotals.get("iResult") != null) {
                    if (hashmapTotals.get("iResult").equals("1"))
                    {

                        String RF1 = hashmapTotals.get("RF1").trim(); //"1" when receipt capture is enabled
                        String RF2 = hashmapTotals.get("RF2").trim(); //"1" to show the RF3 text at the top
                        String RF3 = hashmapTotals.get("RF3").trim(); //text shown at the top
                        String RF4 = hashmapTotals.get("RF4").trim();
                        String RF5 = hashmapTotals.get("RF5").trim(); //RF5 or RF6 "1" shows the amount entry
                        String RF6 = hashmapTotals.get("RF6").trim();

                        if(!RF1.equals("1"))
                        {
                            //receipt capture is not enabled -- close this page
                            activity.finish();
                        }
                        else
                        {
                            // Showing the amount box is what makes the capture button require a
                            // non-zero amount, since that button tests this view's visibility.
                            if (RF5.equals("1") || RF6.equals("1")) //show the amount entry
                            {
                                activity.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.receiptpic_enteredamount_word).setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.receiptpic_enteredamount).setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Hiding the box also drops the amount check on the capture
                                // button, and the step label then asks only for a photo.
                                activity.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.GONE);
                                activity.findViewById(R.id.receiptpic_enteredamount_word).setVisibility(View.GONE);
                                activity.findViewById(R.id.receiptpic_enteredamount).setVisibility(View.GONE);

                                TextView mytview=(TextView)activity.findViewById(R.id.receiptcapture_step2_txt);
                                mytview.setText("Take A Picture Of Your Receipt");

                            }

                            if (RF2.equals("1"))
                            {
                                TextView mytview=(TextView)activity.findViewById(R.id.receiptcapture_topoptionwords);
                                mytview.setText(RF3);

                                activity.findViewById(R.id.receiptcapture_topoptionwords).setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Any RF2 value other than "1" shows the top option image, and the
                                // top text view stays hidden from the start of this method.
                                activity.findViewById(R.id.receiptcapture_topoptionimg).setVisibility(View.VISIBLE);

                            }
                        }

                        // Also reached when RF1 is not "1"; that path has already called finish,
                        // so the check below does not call it again.
                        iResult = true;

                    }

                }

            }	 catch (Exception ex)
            {
            }

                if (iResult == false) {
                    //leave this page if the information could not be loaded
                    activity.finish();
                }

        }

    }
// -------------------------------------------------------------------------------------------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item, including the Up arrow enabled in DoMenuBar, closes the page.
        myACT.finish(); //this will close the current page
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity, the same as the Home tab and the Up arrow.
        myACT.finish(); //this will close the current page
    }

}
