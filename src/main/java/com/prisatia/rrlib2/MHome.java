/*
 * Shows a signed-in member's merchant home page in a WebView by posting the member's web token as
 * the form field cmwm to mhome1.aspx, and turns taps on special page names from the merchant host
 * into app actions: opening other screens, dialing, mailing or opening outside links. The page can
 * call back through a JavaScript bridge named PPMIRR3RD to show toasts or, while the last seen
 * page is mevents1a.aspx, to ask for one event by key. That request runs in a background task that
 * posts a SOAP envelope, parses the reply into a hash and hands the event to the device calendar.
 * The WebView client writes the last page name into myLastURLPAGE for the bridge to read. It also
 * counts ireload.html hits in failureCount, reloading the home page up to two times in a row
 * before the member is logged out. Back and up navigation lead to mhome1.aspx or back through the
 * WebView history.
 */
package com.prisatia.rrlib2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MHome extends AppCompatActivity {
    private static final String TAG = "MyActivity";
    private Activity myACT;
    Toolbar myToolbar;
    WebView mymhome_web1;
    String corpTopName = "";
    /**
     * File name of the last URL seen by shouldOverrideUrlLoading, such as "mevents1a.aspx"; the
     * bridge reads it to decide whether an event may be added.
     */
    String myLastURLPAGE = "";
    /**
     * Counts ireload.html hits with no other page in between; every other branch of
     * shouldOverrideUrlLoading sets it back to zero.
     */
    private int failureCount = 0;

    /**
     * mUrl3 is the endpoint the event request posts to, mUrlXML3 becomes the XML namespace in the
     * envelope, and mWEBURL3 is the base of every page URL and of the host check.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    private static final String mWEBURL3 = Constants.StringConstant.MERCHANT_URL_WEB3.value();

    BottomNavigationView navigation;

    private TextView mTextMessage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mhome);
        myACT = this;

        // A member who is not logged in is sent to Homer with the back stack cleared, and this
        // activity finishes.
        if (CorpMemberInfo.getInstance().isLoggedIn == false) {
            //----switch to home
            Intent intent = new Intent(myACT,Homer.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
            myACT.finish();
        }


        corpTopName = CorpMemberInfo.getInstance().MERCHANT_NAME;

        DoMenuBar();


        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.getMenu();



        mymhome_web1 = (WebView) findViewById(R.id.mhome_web1);
        // JavaScript must be on for the page scripts and the PPMIRR3RD bridge; LOAD_NO_CACHE makes
        // each page come from the server rather than the cache.
        mymhome_web1.getSettings().setJavaScriptEnabled(true);
        mymhome_web1.setWebChromeClient(new WebChromeClient());
        mymhome_web1.setWebViewClient(new MyCustomWebViewClient());
        mymhome_web1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mymhome_web1.getSettings().setBuiltInZoomControls(false);
        mymhome_web1.getSettings().setDisplayZoomControls(false);
        mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");

        String postData = "";
        try {
            // The token is trimmed, then form-encoded, so " a b " becomes "a+b" and the body reads
            // "cmwm=a+b". UTF-8 is always supported, so the empty catch leaves postData empty only
            // in theory.
            postData="cmwm=" + URLEncoder.encode(CorpMemberInfo.getInstance().corpMemWEBMIX.trim(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // The POST replaces the GET started just above, so the home page is rendered with the
        // member's token in the request body.
        mymhome_web1.postUrl(mWEBURL3 + "/mhome1.aspx", postData.getBytes());
        // Form autofill is turned off and any saved form data cleared, so entries typed into these
        // pages are not offered again.
        mymhome_web1.getSettings().setSaveFormData(false);
        mymhome_web1.clearFormData();

        //--javascript from page to android, called from the page as PPMIRR3RD.<method>(...)
        mymhome_web1.addJavascriptInterface(new WebAppInterface(this), "PPMIRR3RD");
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pausing the WebView stops its timers and media while the activity is hidden; a
            // failure here is ignored so the activity lifecycle still goes on.
            mymhome_web1.onPause();
        } catch (Exception e) { }

    }


    public void onResume() {
        super.onResume();
        try {
            mymhome_web1.onResume();
        } catch (Exception e) { }

        // Login is checked again on each resume, because other screens can log the member out
        // while this one sits in the back stack.
        if (CorpMemberInfo.getInstance().isLoggedIn == false) {
            //----switch to home
            Intent intent = new Intent(myACT,Homer.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
            myACT.finish();
        } else {
            // Reloads whatever page is showing through JavaScript; this runs on every resume, the
            // first one right after onCreate included.
            mymhome_web1.loadUrl("javascript:window.location.reload( true )");
        }


    }

    /**
     * Home reloads mhome1.aspx by plain GET, with no token in the body, and turns zoom controls
     * on; the other two items open settings and member info. Returning true marks the item as
     * handled, while an unknown id returns false and the selection stays as it was.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() == R.id.navigation_home) {
                // Looks up the same view held in mymhome_web1.
                WebView webView = (WebView) findViewById(R.id.mhome_web1);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setBuiltInZoomControls(true);

                webView.loadUrl(mWEBURL3 + "/mhome1.aspx");
                webView.clearFormData();

                return true;
            }
            if (item.getItemId() == R.id.navigation_notifications) {
                Intent intent = new Intent(myACT, HomerSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            if (item.getItemId() == R.id.navigation_myinfo) {
                Intent intent = new Intent(myACT, HomerMyInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            return false;
        }
    };



    /**
     * Sets the merchant's trimmed name as the toolbar title and shows the up arrow; taps on it
     * arrive in onOptionsItemSelected.
     */
    private void DoMenuBar()
    {
        //---
        myToolbar = (Toolbar) myACT.findViewById(R.id.my_toolbar);
        myToolbar.setTitle(Merchant.getInstance().merchantName.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //----


    }
    /**
     * Every menu item, the up arrow among them, is treated as back navigation. On the home page it
     * returns false so default handling applies; elsewhere it steps back one entry in the WebView
     * history if there is one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (mymhome_web1.getUrl().toLowerCase().contains("mhome1.aspx")) {
            return false;
        }
        mymhome_web1.clearFormData();
        // Check if we can return to a previous page in history.
        if (mymhome_web1.canGoBack()) {
            mymhome_web1.goBack();
            return true;
        }



        return false;
    }

    /**
     * Without a call to super the back key never closes this screen. On the home page it does
     * nothing; on any other page it loads mhome1.aspx by GET instead of stepping back through the
     * history.
     */
    @Override
    public void onBackPressed() {
        if (mymhome_web1.getUrl().toLowerCase().contains("mhome1.aspx")) {
            return;
        }
        WebView webView = (WebView) findViewById(R.id.mhome_web1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);


        webView.loadUrl(mWEBURL3 + "/mhome1.aspx");
        webView.clearFormData();
    }





    //-----------------
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showPPMIRDmsg(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showPPMIRDaddC1(String toast ) {
            // Events are added only while the last URL seen ends in mevents1a.aspx. The string
            // from the page is passed on as the event key.
            // This runs on the WebView's bridge thread, so the check and the task are handed to
            // the UI thread, where the page name is set and the task's dialog belongs.
            myACT.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (myLastURLPAGE.equals("mevents1a.aspx")) {
                        async_getOneEvent process = new async_getOneEvent(myACT,toast);
                        process.execute();
                    }
                }
            });
        }

    }

    //-----------------




    //------------------------------------------------------
    private class MyCustomWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older string overload and the request overload below both pass the URL text to
            // the shared helper, so each routing decision is made in one place.
            return shouldOverrideUrlLoading(url);
        }
        /**
         * The request-based overload exists from API level 24 (N); the URI is turned back into a
         * string for the helper.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            final String path = request.getUrl().getLastPathSegment();

            return shouldOverrideUrlLoading(uri.toString());
        }
        /**
         * Routes by the last path segment: ".../itspin.html?a=1" gives "itspin.html", starts
         * GameRRSpin and returns true, so the WebView stays on the current page. Any other
         * merchant page returns false and the WebView loads it.
         */
        public boolean shouldOverrideUrlLoading(final String sURL ) {
            Log.i(TAG, "shouldOverrideUrlLoading() URL : " + sURL);

            // true: the app handles the url itself, false: the WebView loads it

            URL url = null;
            try {
                url = new URL(sURL);
            } catch (MalformedURLException e) {
                // not a web address (tel:, sms: and the like): the WebView handles it
                e.printStackTrace();
                return false;
            }

            // Taken before the host check, so pages from any host update it. getName keeps only
            // the text after the last slash: "/app/mevents1a.aspx" gives "mevents1a.aspx", and an
            // empty path gives "".
            myLastURLPAGE = FilenameUtils.getName(url.getPath());

            // the app pages below are only handled when they come from the merchant web site
            if (!isMerchantWebHost(url)) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                return false;
            }

            // Trace: count 0 reloads and becomes 1; count 1 reloads and becomes 2; at count 2 the
            // member is logged out. So two reloads come before a logout unless some other URL
            // resets the count in between.
            if (FilenameUtils.getName(url.getPath()).equals("ireload.html")) {
                if (failureCount <= 1) {
                    failureCount++;

                    // Same GET-then-POST pair as onCreate, so the reloaded home page again carries
                    // the cmwm token.
                    mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");

                    String postData = "";
                    try {
                        postData="cmwm=" + URLEncoder.encode(CorpMemberInfo.getInstance().corpMemWEBMIX.trim(),"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    mymhome_web1.postUrl(mWEBURL3 + "/mhome1.aspx", postData.getBytes());

                    return true;
                }

                //--- returning to 'HOME'
                CorpMemberInfo.getInstance().isLoggedIn = false;
                // Logout clears the in-memory member record and the stored login flag and both
                // tokens. apply() writes in the background, and finish() closes this screen.
                CorpMemberInfo.getInstance().reset();
                SharedPreferences settings =
                        myACT.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = settings.edit();
                editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
                editor.apply();
                //---
                finish();
                return true;
            }
            // Each of the four pages from here opens its own screen on top of this one; returning
            // true stops the WebView from loading the placeholder page.
            if (FilenameUtils.getName(url.getPath()).equals("itreceiptscan.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                //-----------
                Intent intent = new Intent(myACT, ReceiptCapture.class);
                startActivity(intent);
                return true;
            }
            if (FilenameUtils.getName(url.getPath()).equals("itspin.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                //-----------
                Intent intent = new Intent(myACT, GameRRSpin.class);
                startActivity(intent);
                return true;
            }
            if (FilenameUtils.getName(url.getPath()).equals("itevisit.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                //-----------
                Intent intent = new Intent(myACT, MEvisit.class);
                startActivity(intent);
                return true;
            }

            if (FilenameUtils.getName(url.getPath()).equals("itgc.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                //-----------
                Intent intent = new Intent(myACT, MGiftCard1Activity.class);
                startActivity(intent);
                return true;
            }

            // Opens a fixed outside page with ACTION_VIEW, which goes to whatever app handles web
            // links.
            if (FilenameUtils.getName(url.getPath()).equals("itfb.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;
                //---------------------
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SamplePage/"));
                startActivity(browserIntent);
                return true;
            }


            // Opens the iil link in an outside viewer. If the link is empty or no app can open it,
            // false lets the WebView load ilinkout.html itself.
            if (FilenameUtils.getName(url.getPath()).equals("ilinkout.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;

                String mLink = getQueryLink(url);
                if (!mLink.equals("")) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                        startActivity(browserIntent);
                        return true;
                    } catch (Exception ex) {
                        //---------------------

                    }
                }
                //-----------
                return false;
            }

            // Opens the iil link inside the app, in MGenWeb, which reads it from the
            // MERCHANTWEBPAGE extra.
            if (FilenameUtils.getName(url.getPath()).equals("ilinkin.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;

                String mLink = getQueryLink(url);
                if (!mLink.equals("")) {
                    Intent intent = new Intent(myACT, MGenWeb.class);
                    intent.putExtra("MERCHANTWEBPAGE", mLink);
                    startActivity(intent);
                    return true;
                }
                //-----------
                return false;
            }

            if (FilenameUtils.getName(url.getPath()).equals("ilinkph.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;

                String mLink = getQueryLink(url);
                if (!mLink.equals("")) {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to place the call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    // the link holds the bare number, tel: is added here
                    phoneIntent.setData(Uri.parse("tel:" + mLink));
                    startActivity(phoneIntent);
                    return true;
                }
                //-----------
                return false;
            }

            if (FilenameUtils.getName(url.getPath()).equals("ilinkem.html")) {
                //fail-safe:  set the failure count to zero
                failureCount = 0;

                String mLink = getQueryLink(url);
                if (!mLink.equals("")) {
                    // The address goes in as a one-element array, as EXTRA_EMAIL expects. The
                    // chooser lets the user pick a mail app, and if none can take the intent a
                    // toast says so; either way the URL counts as handled.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mLink});
                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(myACT, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                //-----------
                return false;
            }
            //fail-safe:  set the failure count to zero
            failureCount = 0;

            // The member has left the special pages, so the count was reset just above and the
            // WebView loads the URL as usual.
            return false;
        }


        /**
         * Only the host names are compared, ignoring case; scheme, port and path are not checked.
         * If the base URL cannot be parsed, false is returned, so no page is ever intercepted.
         */
        private boolean isMerchantWebHost(URL url) {
            try {
                URL base = new URL(mWEBURL3);
                return base.getHost().equalsIgnoreCase(url.getHost());
            } catch (MalformedURLException e) {
                return false;
            }
        }

        /**
         * Finds the parameter named iil and URL-decodes it: "x=1&iil=a%20b" gives "a b". When iil
         * appears more than once the last one wins. Because each pair is split on every "=",
         * "iil=a=b" keeps only "a".
         */
        public String getQueryLink(URL url) {
            String query = url.getQuery();

            // getQuery() returns null for a URL with no query, and a parameter with no "=" or an
            // empty value has no index 1: both give an empty link.
            String[] params = query == null ? new String[0] : query.split("&");
            String myValue = "";
            String mLink = "";
            for (String param : params)
            {
                String[] pair = param.split("=");
                String name = pair[0];
                String value = pair.length > 1 ? pair[1] : "";
                if (name.equals("iil")) {
                    myValue = value;
                }
            }
            if (!myValue.equals("")) {
                //---------------------
                try {
                    // StandardCharsets.UTF_8.toString() gives "UTF-8", the charset name decode
                    // expects, and URLDecoder also turns "+" into a space.
                    mLink = URLDecoder.decode(myValue, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    mLink = "";
                }
            }
            return mLink;

        }

        @Override
        @SuppressWarnings("deprecation")
        public void onPageFinished(WebView view, String url) {
            // Writes the cookie store to persistent storage after each page finishes, so cookies
            // set by the pages are kept if the process ends.
            CookieManager.getInstance().flush();
        }

    }
    //------------------------------------------------------

    private static class async_getOneEvent extends AsyncTask<String, Void, String> {

        /**
         * Being static, the task reaches the activity only through myACT2, which it needs for the
         * dialog, toasts and starting the calendar intent.
         */
        Activity myACT2;
        ProgressDialog mDialog;
        String eventKey ;

        public async_getOneEvent(Activity act,String eventKey){
            this.myACT2 = act;
            this.eventKey = eventKey;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog cannot be cancelled, so the
            // page stays blocked until onPostExecute dismisses it.
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread: builds the envelope from the merchant id, the member's app
            // token and the event key, then posts it to mUrl3. An IOException becomes a plain
            // message string, which goes through doResult like a reply.
            MRRConnection REST_API = new MRRConnection();
            //--generate 'in'  xml
            String stringXMLin = "";
            String merchantID = CorpInfo.getInstance().MERCHANT_ID;
            String myAPPMIX = CorpMemberInfo.getInstance().corpMemAPPMIX;
            stringXMLin = generateXMLForGetOneEv(merchantID, myAPPMIX, eventKey);
            String returnStatusText = "";
            try {
                returnStatusText = REST_API.downloadUrl(mUrl3,stringXMLin);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
            return returnStatusText;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed before parsing, so any toast from doResult shows with
                // the page usable again. Any exception thrown while parsing or starting the
                // calendar ends in the generic toast in the catch.
                if (mDialog.isShowing())
                {
                    mDialog.dismiss();
                }
                doResult(result);
            }
            catch (Exception e){
                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }


        /**
         * Copies each child element of every GetOneEvResult element into the hash by tag name,
         * using the parser's value for that tag. If several result elements come back, later
         * values overwrite earlier ones.
         */
        private void doResult(String result) {
            RRHash<String,String> myhash = new RRHash();
            XMLParser parser = new XMLParser();

            Document doc =  parser.getDomElement(result); // getting DOM element
            NodeList nl,nl2;

            Boolean theXMLok = false;
            //--------- start parse xml INTO hash-------------------
            nl = doc.getElementsByTagName("GetOneEvResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                nl2 = e.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    // Whitespace text nodes between tags are skipped, so only elements are cast.
                    if (!(nl2.item(j) instanceof Element)) continue;
                    Element item2 = (Element) nl2.item(j);
                    String tagName2 = item2.getTagName();
                    String value2 = parser.getValue(e, tagName2);
                    myhash.put(tagName2,value2);
                }

            }
            //--------- end parse xml into hash-------------------
            String errorMsg;
            try {
                Object iResult = myhash.get("iResult");
                errorMsg = "We are to complete your request, please try again.";
                // Only an iResult of "1" adds an event; any other value, or no iResult, shows the
                // first message.
                if ((iResult != null) && myhash.get("iResult").equals("1")) {
                    //--CreateCal for event---
                    // RF4 - date (yyyyMMdd)
                    // RF5 - start (HHmm)
                    // RF6 - end (HHmm)
                    // RF2 - title
                    // RF3 - location for the event
                    String eventDate = myhash.get("RF4").trim();
                    String eventTitle = myhash.get("RF2").trim();
                    String eventLocation = myhash.get("RF3").trim();
                    String eventStart = myhash.get("RF5").trim();
                    String eventEnd = myhash.get("RF6").trim();

                    // Months are cut from positions 4–6 of RF4 and lowered by one because Calendar
                    // months count from 0, so "07" becomes 6. A start of "0930" gives hour 9,
                    // minute 30. A short field or one that is not numeric throws, and the catch
                    // shows "Please try again".
                    AddEventToCal(
                            Integer.parseInt(eventDate.substring(0,4)),
                            Integer.parseInt(eventDate.substring(4,6))-1,
                            Integer.parseInt(eventDate.substring(6,8)),
                            Integer.parseInt(eventStart.substring(0,2)),
                            Integer.parseInt(eventStart.substring(2,4)),
                            Integer.parseInt(eventEnd.substring(0,2)),
                            Integer.parseInt(eventEnd.substring(2,4)),
                            eventTitle,eventLocation);
                    errorMsg = "";
                    theXMLok = true;
                }
            } catch (Exception e) {
                errorMsg = "Please try again";
            }

            if (!theXMLok) {
                Toast.makeText(myACT2, errorMsg, Toast.LENGTH_LONG).show();
            }

        }//end-- doResult

        //============
        public static String generateXMLForGetOneEv(String merchantid,String corpmemappmix, String eventdbkey) {
            String EvEnvelope = "";
            EvEnvelope = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <GetOneEv " +
                            "   xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2><![CDATA[%s]]></f2> <f3><![CDATA[%s]]></f3> <f4><![CDATA[%s]]></f4> <f5><![CDATA[%s]]></f5> <f6><![CDATA[%s]]></f6> <f7><![CDATA[%s]]></f7> <f8><![CDATA[%s]]></f8> <f9><![CDATA[%s]]></f9> <f10><![CDATA[%s]]></f10> </GetOneEv> </soap12:Body> </soap12:Envelope>", mUrlXML3 ,
                    corpmemappmix, merchantid, eventdbkey, "", "", "", "", "", "", "");
            return EvEnvelope;
        }
        //---
        public void AddEventToCal(int year,int month,int day,int startHour,int startMinute,int endHour,int endMinute,String title,String location) {
            // getInstance starts from the current moment in the default time zone, and set()
            // changes only the fields it is given, so both times keep the current seconds and
            // milliseconds.
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(year, month, day, startHour, startMinute);
            Calendar endTime = Calendar.getInstance();
            endTime.set(year, month, day, endHour, endMinute);
            // ACTION_INSERT opens the calendar app's new-event screen already filled in and marked
            // busy; the user saves it there. If no app handles it, the exception reaches
            // doResult's catch.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            myACT2.startActivity(intent);
        }


    }


}
