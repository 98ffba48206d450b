package com.prisatia.rrlib2.geofencing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prisatia.rrlib2.Constants;
import com.prisatia.rrlib2.CorpInfo;
import com.prisatia.rrlib2.RRHash;
import com.prisatia.rrlib2.RRNotifications;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches the beacon message for a location from the RR server and shows it as a notification.
 */
public class RRNotificationsActBeacon {

    private Context myAppContext;
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    private static final String TAG="APRA";


    /**
     * Asks the RR server for the beacon message of a location and shows it.
     */
    public void doACTBEACONNotification (String locationId, Context myContext, String memberAppMix, String otherId, String msgDate) {

        /*** initialize notification variables ***/
        // Kept on the instance because onPostExecute needs it for both the toast and the
        // notification.
        myAppContext = myContext;
        String corpID = CorpInfo.getInstance().MERCHANT_ID;

        /*** Post the location ID to RR server to get its message... ***/

        InfoDownLoadTask_GEOBEACON downloadInfoTask_GEOLOCS = new InfoDownLoadTask_GEOBEACON(memberAppMix, corpID, locationId, msgDate);
        // Each call starts its own task; the notification is shown only after the server replies.
        downloadInfoTask_GEOLOCS.execute();

    }

    /** Generates the SOAP XML string for the GETActBcnMessage call
     */
    public static String generateXMLForGETActBcnMessage(String corpMemberAPPMIX, String corpID, String myLocationID, String myMsgYYYYMMDD) {
        // Parameters go into CDATA without escaping, in order f1 app mix, f2 corp id, f3 location
        // id, f4 message date.
        String sOutput = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " + "<soap12:Body> " + "<GETActBcnMessage   " + "xmlns=\"%s/\"> " + "<f1><![CDATA[%s]]></f1> " + "<f2><![CDATA[%s]]></f2> " + "<f3><![CDATA[%s]]></f3> " + "<f4><![CDATA[%s]]></f4> " + "<f5></f5> " + "<f6></f6> " + "<f7></f7> " + "<f8></f8> " + "<f9></f9> " + "<f10></f10> " + "</GETActBcnMessage> " + "</soap12:Body> " + "</soap12:Envelope>"
                , mUrlXML3, corpMemberAPPMIX, corpID, myLocationID, myMsgYYYYMMDD);
        return sOutput;
    }


    /**
     * Async server task that downloads the beacon message and shows it as a notification.
     */
    private class InfoDownLoadTask_GEOBEACON extends AsyncTask<String, Void, String> {

        String mycorpMemberAPPMIX;
        String mycorpID;
        String mylocationID;
        String mymsgYYYYMMDD;

        public InfoDownLoadTask_GEOBEACON(String corpMemberAPPMIX, String corpID, String locationID, String msgYYYYMMDD){
            mycorpMemberAPPMIX=corpMemberAPPMIX;
            mycorpID=corpID;
            mylocationID=locationID;
            mymsgYYYYMMDD=msgYYYYMMDD;
        }

        @Override
        protected String doInBackground(String... urls) {

            /*** Post the locationID to RR server... ***/
            MRRConnection myConn = new MRRConnection();

            String request = generateXMLForGETActBcnMessage(mycorpMemberAPPMIX, mycorpID, mylocationID, mymsgYYYYMMDD);

            try {
                Log.d(TAG, "RR - Got a didEnterRegion call - 27");
                // On IOException the fixed error text is parsed as XML instead, which leads to the
                // e.102 toast.
                return myConn.downloadUrl(mUrl3, request);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }

        }
        // onPostExecute handles the results of the AsyncTask.

        @Override
        protected void onPostExecute(String result) {
            try {
                doWebResult(result);

            } catch (Exception errX) {
                // The application context is used so the toast still works when it is called from
                // a non-activity context such as the transition service.
                Toast.makeText(myAppContext.getApplicationContext(), "Unable to retrieve information at this time (e.102)", Toast.LENGTH_LONG).show();
            }
        }

        private void doWebResult(String result) {

            RRHash<String, String> map = new RRHash<String, String>();

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element

            NodeList nl = doc.getElementsByTagName("GETActBcnMessageResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value

                NodeList nl2 = e.getChildNodes();
                // Whitespace text children are skipped; only elements are read.
                for (int j = 0; j < nl2.getLength(); j++) {
                    if (!(nl2.item(j) instanceof Element)) continue;
                    Element e2 = (Element) nl2.item(j);
                    map.put(e2.getTagName(), parser.getValue(e, e2.getTagName()));
                }
            }

            // A notification is shown only when iResult is exactly "1".
            if (map.get("iResult") != null) {

                if(map.get("iResult").equals("1")) {

                    String myBeaconMessage = map.get("bcnMessage");
                    String myBeaconMessageUseImage = map.get("bcnImageUse");
                    // The image-name key is read as "bcmImageNam", not "bcnImageNam", so it has to
                    // match the server's tag exactly.
                    String myBeaconMessageImageName = map.get("bcmImageNam");

                    // An absent bcnImageUse reads as "", so the message is shown as text only.
                    if(myBeaconMessageUseImage.equals("1")) {
                        myBeaconMessageImageName = map.get("bcmImageNam");
                    } else {
                        // An empty name tells the notification to show text only.
                        myBeaconMessageImageName = "";
                    }

                    RRNotifications myNotify = new RRNotifications();
                    myNotify.doNotification(myBeaconMessage, myBeaconMessageImageName, false, myAppContext, "BEACON");

                }
            }

        }

    }


}
