package com.prisatia.rrlib2.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.prisatia.rrlib2.Constants;
import com.prisatia.rrlib2.R;
import com.prisatia.rrlib2.RRHash;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Then we use:

 MainGeo useGEOObj= MainGeo.getInstance(); //uses a singleton
 useGEOObj.runRRGeo1( getApplicationContext(), myACT);

 // where "REQUEST_PERMISSIONS_REQUEST_CODE" is defined like this...

 "private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;"

 and "myACT" is your main activity

 **/


public class MainGeo {

    /**
     * Must match the request code the host activity checks in onRequestPermissionsResult; nothing
     * in this class receives the permission result.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final String TAG = "MainGeo";
    private static final String mUrl= Constants.StringConstant.MERCHANT_URL3.value().toString();
    private static final String mUrlXML= Constants.StringConstant.MERCHANT_URL_INXML3.value();
    private static final String mCorpAccess= Constants.StringConstant.MERCHANT_ACCESSCODE.value().toString();

    private Context useThisContext;
    private Activity useThisActivity;

    // Provides access to the Geofencing API.
    private GeofencingClient mGeofencingClient;

    // A list of geofences to be monitored.
    private ArrayList<Geofence> mGeofenceList;

    // Stores the PendingIntent used to request geofence monitoring.
    private PendingIntent mGeofencePendingIntent;

    // Persistent storage for geofences.
    private SimpleGeofenceStore mGeofenceStorage;

    /**
     * Filled only by doWebResult on the main thread after the download; reset to an empty list on
     * each doGEOF call.
     */
    List<RRGeoLoc> mRRGeoLoc;

    /**
     * The single instance of the MainGeo class
     */
    private static final MainGeo ourInstance = new MainGeo();

    /**
     * Returns the current instance of the MainGeo class
     */
    public static MainGeo getInstance() {
        return ourInstance;
    }

    /**
     * Called from your main activity to start geofencing
     */
    public void runRRGeo1(Context myContext, Activity myActivity) {

        // Both references are kept on the singleton, so the last caller's context and activity are
        // used by every later step, including the async callback.
        useThisContext=myContext;
        useThisActivity=myActivity;

        // Without Play services neither the geofencing client nor the permission path is reached,
        // so nothing is registered.
        if (!isGooglePlayServicesAvailable()) {
            return;
        }

        // When permission is missing only the request is made; geofencing does not start until
        // runRRGeo1 is called again after the user grants it.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            doGEOF();
        }
    }

    /**
     * Gets your geofencing coordinates from server and populates geofences for monitoring by Google.
     */
    private void doGEOF() {

        /*** get SharedPreferences information ***/
        useThisContext.getSharedPreferences( Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);

        /*** initialize geofencing listeners and get/write geofence coordinates from server ***/
        // Empty list for storing geofences.
        mGeofenceList = new ArrayList<Geofence>();

        // Cleared so getGeofencePendingIntent builds a new one against the current context.
        mGeofencePendingIntent = null;

        mRRGeoLoc = new ArrayList<RRGeoLoc>();

        /*** Get the locations from RR server... ***/
        InfoDownLoadTask_GEOLOCS downloadInfoTask_GEOLOCS = new InfoDownLoadTask_GEOLOCS(useThisActivity);
        // The download runs off the main thread; geofences are added later from onPostExecute, so
        // this method returns before anything is registered.
        downloadInfoTask_GEOLOCS.execute();

    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // An empty geofence list makes build() throw; callers only reach here when at least one
        // location was downloaded.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addGeofences() {

        // Checked again because permission can be revoked between the request and the end of the
        // download.
        if (!checkPermissions()) {
            showSnackbar(useThisActivity.getString(R.string.insufficient_permissions));
            return;
        }
        try {
            // Listeners are bound to the activity, so they are dropped if it stops before the task
            // finishes; failures from the call itself are caught below and not reported.
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(useThisActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    })
                    .addOnFailureListener(useThisActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        } catch(Exception errY) {
            String myErrorStr = errY.toString().trim();
        }

    }

    /** Stops geofence monitoring
     */
    public void stopRRGeo1(Context myContext, Activity myActivity) {

        useThisContext=myContext;
        useThisActivity=myActivity;

        if (!isGooglePlayServicesAvailable()) {
            return;
        }

        // The client may be null if this singleton never finished a download in this process, so
        // one is created here before removing.
        if (checkPermissions()) {
            if (mGeofencingClient == null)
                mGeofencingClient = LocationServices.getGeofencingClient(useThisActivity);
            removeGeofences();
        }
    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    private void removeGeofences() {
        if (checkPermissions()) {
            if(mGeofencingClient != null) {
                // Removal is matched by PendingIntent, so it must equal the one used when adding:
                // same service class and request code 0.
                mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(useThisActivity, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        })
                        .addOnFailureListener(useThisActivity, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                String errorMessage = e.toString();
                            }
                        });
            }
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(useThisContext, GeofenceTransitionsIntentService.class);
        // Before API 31 we use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().

        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 a mutability flag is required; it must be FLAG_MUTABLE, as Play services
            // fills the transition into the intent.
            mGeofencePendingIntent = PendingIntent.getService(useThisContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            mGeofencePendingIntent = PendingIntent.getService(useThisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param text The Snackbar text.
     */
    private void showSnackbar(final String text) {
        // Returns quietly when the activity has no content view, for example after it has been
        // destroyed.
        View container = useThisActivity.findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a {@link Snackbar} using text from a resource.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // Indefinite duration keeps the rationale visible until the user taps the action that
        // triggers the permission request.
        Snackbar.make(
                useThisActivity.findViewById(android.R.id.content),
                useThisActivity.getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(useThisActivity.getString(actionStringId), listener).show();
    }

    /**
     * Returns true if geofences were added, otherwise false.
     */
    private boolean getGeofencesAdded() {
        // Reads the same key that updateGeofencesAdded writes; false when nothing has been stored
        // yet.
        return PreferenceManager.getDefaultSharedPreferences(useThisContext).getBoolean(
                "GEOFENCES_ADDED_KEY", false);
    }

    /**
     * Stores whether geofences were added or removed in the default shared preferences.
     *
     * @param added Whether geofences were added or removed.
     */
    private void updateGeofencesAdded(boolean added) {
        PreferenceManager.getDefaultSharedPreferences(useThisContext)
                .edit()
                .putBoolean("GEOFENCES_ADDED_KEY", added)
                .apply();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked; coarse-only grants count as not permitted.
        int permissionState = ActivityCompat.checkSelfPermission(useThisContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // True only after an earlier denial without "never ask again", so the snackbar is shown
        // before asking again.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(useThisActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        // Provide an additional rationale to the user. This happens if the user denied the permission
        // previously.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(useThisActivity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(useThisActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /** Sets up the parm string as needed
     */
    public String generateXMLForGETActBcnLOC(String MERCHANT_ID) {
        //Returns a string that contains the GETActBcnLOC command
        String sOutput = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " + "<soap12:Body> " + "<GETActBcnLOC   " + "xmlns=\"%s/\"> " + "<f1><![CDATA[%s]]></f1> " + "<f2><![CDATA[%s]]></f2> " + "<f3>2</f3> " + "<f4></f4> " + "<f5></f5> " + "<f6></f6> " + "<f7></f7> " + "<f8></f8> " + "<f9></f9> " + "<f10></f10> " + "</GETActBcnLOC > " + "</soap12:Body> " + "</soap12:Envelope>"
                , mUrlXML, mCorpAccess, MERCHANT_ID);
        // Values go inside CDATA, so they are not escaped; a value holding "]]>" would break the
        // envelope.
        return sOutput;
    }

    /**
     * Async server task that downloads the geofence locations.
     */
    private class InfoDownLoadTask_GEOLOCS extends AsyncTask<String, Void, String> {

        Activity myACT2;

        public InfoDownLoadTask_GEOLOCS(Activity myACT){
            myACT2 = myACT;
        }

        @Override
        protected String doInBackground(String... urls) {

            /*** Get the locations from RR server... ***/
            MRRConnection myConn = new MRRConnection();

            // The merchant id is read on the background thread each time the task runs.
            String requestXML = generateXMLForGETActBcnLOC(Constants.StringConstant.MERCHANT_ID.value().toString());

            try {
                return myConn.downloadUrl(mUrl, requestXML);
            } catch (IOException e) {
                // The error text is returned as the result and then fed to the XML parser, which
                // ends up in the toast path in onPostExecute.
                return "Unable to retrieve web page. URL may be invalid.";
            }

        }
        // onPostExecute handles the results of the AsyncTask.

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any parse or number-format failure in doWebResult is caught here and shown as a
                // toast instead of crashing.
                doWebResult(result);

            } catch (Exception errX) {
                Toast.makeText(myACT2, "Unable to retrieve information at this time (e.101)", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Expects a GETActBcnLOCResult element holding iResult and geoRange, plus one geoloc
         * element for each location.
         */
        private void doWebResult(String result) {

            ArrayList<RRHash<String, String>> menuItems2 = new ArrayList<RRHash<String, String>>();
            RRHash<String, String> map = new RRHash<String, String>();

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element

            // Every element child of each result element is read; whitespace text nodes between
            // tags are skipped.
            NodeList nl = doc.getElementsByTagName("GETActBcnLOCResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value

                NodeList nl2 = e.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    if (!(nl2.item(j) instanceof Element)) continue;
                    Element e2 = (Element) nl2.item(j);
                    // Later tags with the same name overwrite earlier ones, so only the last value
                    // of each key is kept.
                    map.put(e2.getTagName(), parser.getValue(e, e2.getTagName()));
                }
            }

            // Geofences are added only when iResult is exactly "1"; anything else, including a
            // missing key, leaves nothing registered.
            if (map.get("iResult") != null) {
                if(map.get("iResult").equals("1")) {
                    // geoRange
                    float geoRange= Float.valueOf(map.get("geoRange"));

                    // geoRange is a single value for the response and is used as the radius of
                    // every location.
                    NodeList nl5 = doc.getElementsByTagName("geoloc");
                    for (int k = 0; k < nl5.getLength(); k++) {
                        Element e5 = (Element) nl5.item(k);

                        String mygeoLat = parser.getValue(e5, "geoLat");
                        String mygeoLong = parser.getValue(e5, "geoLong");
                        String mygeoLocationid = parser.getValue(e5, "geoLocationid");

                        RRGeoLoc myLoc = new RRGeoLoc();

                        // skip locations without coordinates: an empty or non-numeric one makes
                        // Double.valueOf throw, which skips just this entry
                        try {
                            myLoc.geoLat = Double.valueOf(mygeoLat);
                            myLoc.geoLong = Double.valueOf(mygeoLong);
                            myLoc.geoLocID = mygeoLocationid;
                            myLoc.geoRange = geoRange;

                            // A location is kept unless both coordinates are exactly 0, so 0,0 is
                            // treated as "no coordinates" while a single zero axis is allowed.
                            if(myLoc.geoLat !=0 || myLoc.geoLong != 0) {
                                mRRGeoLoc.add(myLoc);
                            }
                        } catch(Exception errM) {
                            String myErrorStr = errM.toString().trim();
                        }
                    }

                    // No client is created and nothing is added when every location was filtered
                    // out.
                    if (mRRGeoLoc.size() > 0) {
                        // Instantiate a new  client object.
                        mGeofencingClient = LocationServices.getGeofencingClient(myACT2);
                        // Create the geofences from the downloaded locations
                        createGeofencesRR(mRRGeoLoc);

                        // Adds to the list built by doGEOF; a second run before this completes
                        // replaces that list.
                        addGeofences();

                    }
                }
            }

        }

    }

    /**
     * Appends to mGeofenceList without clearing it, so the list must be reset first; each location
     * id becomes the geofence request id, so duplicate ids collide.
     */
    public void createGeofencesRR(List<RRGeoLoc> myRRGeoLoc) {

        for(int i=0; i<myRRGeoLoc.size(); i++) {
            // Geofences never expire and fire only on entry, matching the initial ENTER trigger in
            // getGeofencingRequest.
            SimpleGeofence myGeofence2 = new SimpleGeofence(myRRGeoLoc.get(i).geoLocID, myRRGeoLoc.get(i).geoLat, myRRGeoLoc.get(i).geoLong, myRRGeoLoc.get(i).geoRange, Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER);
            mGeofenceList.add(myGeofence2.toGeofence());

        }
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean isGooglePlayServicesAvailable() {


        // Called first from both entry points, so useThisContext must already be set.
        Log.d(TAG, "RR - Got a GEO call - 2");
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(useThisContext);
        return ConnectionResult.SUCCESS == resultCode;
    }

}
