/*
 * Shows a member's punch card for the current merchant and lets the member check in by location.
 * On creation the content is hidden, and asyncPunchInfo sends a SOAP GETMPunch request and
 * flattens the reply into a map. pagePunchLoad copies styling from that map into oRRPunchVars,
 * then loadThisPage draws up to 12 stamps, builds the offer rows and may swap them for a cached or
 * downloaded offer image. The check-in button runs asyncPunchLoc, which posts POSTMPunch with the
 * stored latitude and longitude, redraws the card on success and restarts location tracking after
 * a location failure. mcurrent_lat, mcurrent_long and locSource are written by the location
 * callbacks and read by the check-in task.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.HelperStuff;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRPunchVars;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MEvisit extends AppCompatActivity   {
	/**
	 * Endpoint that both request tasks post their SOAP envelopes to; mUrlXML3 below fills the
	 * xmlns of each request element.
	 */
	private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
	private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
	/**
	 * Lookup table for bytesToHex: index 0 to 15 gives the matching uppercase hex digit.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Stamp view IDs in card order, filled in onCreate; index i is stamp number i+1, and both
	 * pageSetup and the stamp loop assume exactly 12 entries.
	 */
	private int[] punchButtons;
	/**
	 * Same object as this, kept so anonymous listeners and the inner tasks can reach the activity.
	 */
	private Activity myACT;
	/**
	 * Display settings for the card, filled by pagePunchLoad from the server reply and read when
	 * stamps, colours and backgrounds are applied.
	 */
	private RRPunchVars oRRPunchVars = new RRPunchVars();

	/**
	 * Set true once a reply holds at least one PLoc or POffer element; decides whether the card
	 * content or the empty-state layout is shown.
	 */
	private boolean infoPDownloaded = false;
	/**
	 * Each entry holds sLat, sLong and sAcc for one PLoc element; entries are appended on every
	 * load.
	 */
	ArrayList<HashMap<String, String>> myItems = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per accepted POffer element, keyed offerIsImage, offerImagename, offerImagenameV,
	 * offerNumber, offerDESCS and offerThreshold.
	 */
	ArrayList<HashMap<String, String>> myPunchOffers = new ArrayList<HashMap<String, String>>();

	/**
	 * Y or N from PPunchuseslocationservicescheckin; set back to N at the start of each card load.
	 */
	private String usesPunchLocation = "N";

	//Location
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * Request code passed to startResolutionForResult; onActivityResult matches it to start
	 * updates after the user accepts the settings dialog.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 1002;
	/**
	 * Bundle key under which showErrorDialog stores the error code for ErrorDialogFragment.
	 */
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Request code for the fine-location permission prompt, matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	/**
	 * Cleared by onDialogDismissed when the error dialog closes.
	 */
	private boolean mResolvingError = false;
	/**
	 * Built by createLocationRequest; it must exist before startLocationUpdates runs.
	 */
	LocationRequest mLocationRequest;

	/**
	 * Position sent with each check-in; stays 0,0 until some location source reports a fix.
	 */
	double mcurrent_lat = 0;
	double mcurrent_long = 0;
	/**
	 * Which path last set the position: 0 none or reset, 1 last location at startup, 2
	 * MEvisitLastLocationListener, 3 live updates, 4 last location after the permission grant.
	 */
	int locSource = 0;

	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback mLocationCallback;

	/**
	 * Bottom bar handler: returning true marks the tapped item as selected, false leaves the
	 * selection unchanged.
	 */
	private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
			= new NavigationBarView.OnItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.navigation_home) {
				// Home is this screen's tab, so nothing is launched.
				return true;
			} else if (item.getItemId() == R.id.navigation_notifications) {
				//push to setting
				Intent myintent = new Intent(myACT, HomerSettings.class);
				// CLEAR_TOP reuses an existing instance of the target screen and closes those
				// above it rather than stacking another copy.
				myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myintent);
				return true;
			} else if (item.getItemId() == R.id.navigation_myinfo) {
				Intent myintent = new Intent(myACT, HomerMyInfo.class);
				myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myintent);
				return true;
			}
			return false;
		}

	};

	/**
	 * Order matters: the layout and punchButtons must exist before pageSetup hides the stamps and
	 * before asyncPunchInfo fills them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mevisit);
		myACT = this;

		// Shared client for last-location reads and update requests.
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Both the card and the empty-state layout start hidden; loadThisPage reveals exactly one
		// of them once the reply is handled.
		findViewById(R.id.mevisit_scrollview1).setVisibility(View.GONE);
		findViewById(R.id.mevisit_layoutA2).setVisibility(View.GONE);

		//TOP MENUBAR
		DoMenuBar();

		//BOTTOM MENUBAR
		BottomNavigationView navView = findViewById(R.id.bottom_navigation);

		navView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

		punchButtons = new int[] { R.id.mevisit_pstamp1, R.id.mevisit_pstamp2, R.id.mevisit_pstamp3,
				R.id.mevisit_pstamp4, R.id.mevisit_pstamp5, R.id.mevisit_pstamp6, R.id.mevisit_pstamp7,
				R.id.mevisit_pstamp8, R.id.mevisit_pstamp9, R.id.mevisit_pstamp10, R.id.mevisit_pstamp11,
				R.id.mevisit_pstamp12
		};

		pageSetup();

		// Loads the card for the member and merchant held by CorpMemberInfo.
		asyncPunchInfo myTask = new asyncPunchInfo(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, CorpMemberInfo.getInstance().MERCHANT_ID);
		myTask.execute();

		((ImageButton) findViewById(R.id.mevisit_checkinstamp)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		((TextView) findViewById(R.id.mevisit_howitworks)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String qText = ((TextView) findViewById(R.id.mevisit_howitworks)).getText().toString().trim();
				// The toggle state is read from the label text itself: a label that does not read
				// exactly "+ How It Works?" after trimming takes the else branch, so the first tap
				// hides the description.
				if (qText.equals("+ How It Works?")) {
					((TextView) findViewById(R.id.mevisit_howitworks2)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.mevisit_howitworks)).setText("- How It Works?");
				} else {
					((TextView) findViewById(R.id.mevisit_howitworks2)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.mevisit_howitworks)).setText("+ How It Works?");
				}
			}

		});

		((ImageButton) findViewById(R.id.mevisit_checkinstamp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap posts a check-in with whatever position is stored when doInBackground
				// runs; the final argument is kept as myiLocType.
				asyncPunchLoc myTaskb = new asyncPunchLoc(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, CorpMemberInfo.getInstance().MERCHANT_ID, 1);
				myTaskb.execute();
			}
		});

		//Location setup only once at startup
		if (ContextCompat.checkSelfPermission(myACT, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// A cached fix is used directly; when none is cached, createLocationListener asks for
			// live updates instead.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						mcurrent_lat = location.getLatitude();
						mcurrent_long = location.getLongitude();
						locSource = 1;
					} else {
						createLocationListener();
					}
				}
			});
		} else {
			// Without permission no position is read now; onRequestPermissionsResult reads it once
			// the user answers.
			myACT.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}

	// Receives live updates; with several fixes in one batch the last one wins. It stays
	// registered until onPause calls stopLocationUpdates.
	mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			for (Location location : locationResult.getLocations()) {
				mcurrent_lat = location.getLatitude();
				mcurrent_long = location.getLongitude();
				locSource = 3;
			}
		}
	};

	}

	private void startLocationUpdates() {
		try {
			// A null Looper makes the callback run on the calling thread's looper, here the main
			// thread, so the position fields are written there. A SecurityException from a missing
			// permission is swallowed and leaves the stored position as it was.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest,
					mLocationCallback,
					null /* Looper */);
		} catch (SecurityException ex) {
		}
	}

	private void stopLocationUpdates() {
			// Called from onPause so updates don't continue while the screen is not in front.
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
				// An empty grantResults array means the prompt was cancelled, which is handled
				// like a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						mFusedLocationClient.getLastLocation().addOnSuccessListener(myACT, new OnSuccessListener<Location>() {
							@Override
							public void onSuccess(Location location) {


								if (location != null) {
									mcurrent_lat = location.getLatitude();
									mcurrent_long = location.getLongitude();
									// Same path as at startup, but marked with source 4.
									locSource = 4;
								} else {

									createLocationListener();
								}
							}
						});
					} catch (SecurityException ex) {
						Toast.makeText(getApplicationContext(), "Unable to retrieve your location at this time", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
				}
				return;
		}
	}

	final void createLocationListener() {
		// Only builds the request and checks the settings; updates start from that check's success
		// listener or from onActivityResult.
		createLocationRequest();
	}

	public void pageSetup() {
		// Hides all 12 stamps; loadThisPage shows only as many as the card needs.
		int myCT = 12;
		for (int i = 0; i < myCT; i++ ) {
			myACT.findViewById(punchButtons[i]).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies only present, non-blank fields from the GETMPunch reply into oRRPunchVars, so any
	 * field the server omits keeps its current value.
	 */
	public void pagePunchLoad(RRHash<String, String> myResults) {
		HelperStuff oHelper = new HelperStuff();

		if (myResults.get("PPunchiscustom") != null && !myResults.get("PPunchiscustom").equals("")) {
			// Only Y or N is accepted; any other value leaves iscustom unchanged.
			if (myResults.get("PPunchiscustom").trim().equals("Y") || myResults.get("PPunchiscustom").trim().equals("N")) {
				// For these two merchant IDs with design type S the custom look is switched off
				// whatever the server sends.
				if ((Constants.StringConstant.MERCHANT_ID.value().trim().equals("30027") && Constants.StringConstant.MERCHANT_APPDESIGNTYPE.value().trim().equals("S")) ||
					(Constants.StringConstant.MERCHANT_ID.value().trim().equals("30029") && Constants.StringConstant.MERCHANT_APPDESIGNTYPE.value().trim().equals("S"))) {
					this.oRRPunchVars.iscustom = "N";
				} else {
					// custom
					this.oRRPunchVars.iscustom = myResults.get("PPunchiscustom").trim();
				}
			}
		}

		if (myResults.get("PPunchpunchescalled") != null && !myResults.get("PPunchpunchescalled").trim().equals("")) {
			this.oRRPunchVars.punches_called = myResults.get("PPunchpunchescalled").trim();
		}

		// A value of 0 is ignored like a missing one; a blank value still passes this test and is
		// stored as an empty string.
		if (myResults.get("PPunchBonusPts") != null && !myResults.get("PPunchBonusPts").trim().equals("0")) {
			this.oRRPunchVars.bonuspts = myResults.get("PPunchBonusPts").trim();
		}

		if (myResults.get("PPunchhowitworks") != null && !myResults.get("PPunchhowitworks").trim().equals("")) {
			this.oRRPunchVars.howitworks = myResults.get("PPunchhowitworks").trim();
		}

		if (myResults.get("PPunchhowitworkscolor") != null && !myResults.get("PPunchhowitworkscolor").trim().equals("")) {
			// Colour strings go through hexit before storage; loadThisPage later passes them to
			// Color.parseColor, which throws on a value it can't parse.
			this.oRRPunchVars.howitworks_color = oHelper.hexit(myResults.get("PPunchhowitworkscolor").trim());
		}

		if (myResults.get("PPunchhowitworksqcolor") != null && !myResults.get("PPunchhowitworksqcolor").trim().equals("")) {
			this.oRRPunchVars.howitworks_q_color = oHelper.hexit(myResults.get("PPunchhowitworksqcolor").trim());
		}

		if (myResults.get("PPunchbgcolor") != null && !myResults.get("PPunchbgcolor").trim().equals("")) {
			this.oRRPunchVars.bg_color = oHelper.hexit(myResults.get("PPunchbgcolor").trim());
		}

		if (myResults.get("PPunchoffercolor") != null && !myResults.get("PPunchoffercolor").trim().equals("")) {
			this.oRRPunchVars.offer_color = oHelper.hexit(myResults.get("PPunchoffercolor").trim());
		}

		if (myResults.get("PPunchofferbgcolor") != null && !myResults.get("PPunchofferbgcolor").trim().equals("")) {
			this.oRRPunchVars.offer_bg_color = oHelper.hexit(myResults.get("PPunchofferbgcolor").trim());
		}

		if (myResults.get("PPunchbgisimage") != null && !myResults.get("PPunchbgisimage").trim().equals("")) {
			this.oRRPunchVars.bg_isimage = myResults.get("PPunchbgisimage").trim();
		}

		((TextView) myACT.findViewById(R.id.mevisit_howitworks2)).setText(this.oRRPunchVars.howitworks);
	}

	//saving external storage function
	private void saveImageToLocalStore(Bitmap theImage, String eName) {
		// Any failure, including an IOException from externalPrivateFile for a name that leaves
		// the folder, is printed and the image is simply not stored.
		try {
			File mypath = externalPrivateFile(eName);
			// The old copy is removed first so a stale file can't remain under the same name.
			if (mypath.exists()) {
				mypath.delete();
			}

			try (FileOutputStream fos = new FileOutputStream(mypath)) {
				// PNG is lossless, so the quality value 100 has no effect on the output.
				theImage.compress(Bitmap.CompressFormat.PNG, 100, fos);// compress the image and feel it to file stream
				fos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing or can't be decoded, since decodeFile returns null
	 * then, and also when the name is rejected.
	 */
	private Bitmap loadImageFromLocalStore(String eName) {
		try {
			File f = externalPrivateFile(eName);
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A rejected name is logged and nothing is deleted.
	 */
	void deleteExternalStoragePrivateFile(String eName) {
		try {
			File file = externalPrivateFile(eName);
			file.delete();
		} catch (IOException e) {
			Log.e("error", "Deleting Image Failed");
		}
	}

	/**
	 * A rejected name counts as not present, so the caller falls through to downloading.
	 */
	boolean hasExternalStoragePrivateFile(String eName) {
		// Get path for the file on external storage.
		try {
			File file = externalPrivateFile(eName);
			return file.exists();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Resolves a name inside the app's private external files folder and refuses any name that
	 * escapes it. Example: with base /x/files, offer.png resolves to /x/files/offer.png and
	 * passes, while ../y.png resolves to /x/y.png and throws. The trailing separator stops a
	 * sibling such as /x/files2 from passing the prefix test. With no external folder, base is
	 * null and both paths resolve against the working directory.
	 */
	private File externalPrivateFile(String eName) throws IOException {
		File base = getExternalFilesDir(null);
		File file = new File(base, eName);
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name");
		}
		return file;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the user accepted the location settings dialog that createLocationRequest showed
		if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
			startLocationUpdates();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// A signed-out member is sent to MHome and this screen is closed, so the card is never
		// shown without a session.
		if (!CorpMemberInfo.getInstance().isLoggedIn) {
			final Intent myintentc = new Intent(getApplicationContext(), MHome.class);
			myintentc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myintentc);
			myACT.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Live updates run only while the screen is in front.
		stopLocationUpdates();

	}

	//Handling Exception
	private void showErrorDialog (int errorCode) {
		// Packs the error code under DIALOG_ERROR so the fragment can read it back in
		// onCreateDialog.
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
	}

	/**
	 * Builds a location-services error dialog from the code in its arguments; closing it clears
	 * mResolvingError on the host, so the host must be an MEvisit.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);

			return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			((MEvisit) getActivity()).onDialogDismissed();
		}

	}

	public void onDialogDismissed() {
		mResolvingError = false;
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. Example: byte -81 masks to
	 * 175 (0xAF); 175 >>> 4 = 10 gives A and 175 & 0x0F = 15 gives F, so the output is AF. Masking
	 * with 0xFF first keeps negative bytes from producing a negative index.
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@Override
	public void onBackPressed() {
		// Back closes this screen.
		myACT.finish();
	}

	/**
	 * Fetches the first offer's image by name, caches it in private storage and shows it, falling
	 * back to the text offers when any step fails.
	 */
	private class DownloadOfferAsyncTaskA extends AsyncTask<String, Void, Bitmap> {
		String imageName;

		public DownloadOfferAsyncTaskA(String eName) {
			imageName = eName;
		}

		@Override
		protected Bitmap doInBackground(String... args) {

			// The download path and the cache file use the same name, so a later load finds the
			// file under it.
			String urlPath = "http://data.loyalty-service.example/rrmemimages/" + imageName;

			try {
				URL url = new URL(urlPath);
				try (InputStream in = url.openStream()) {
					// decodeStream returns null for data that isn't an image, which onPostExecute
					// treats like a failed download.
					return BitmapFactory.decodeStream(in);
				}
			} catch (IOException e) {
				Log.e("error", "Downloading Image Failed");
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Without an image the text offer rows built by loadThisPage are shown again.
			if (result == null) {
				((LinearLayout) myACT.findViewById(R.id.mevisit_offerlayout)).setVisibility(View.VISIBLE);
			} else {
				LinearLayout myOL3 = (LinearLayout) myACT.findViewById(R.id.mevisit_offerlayout);
				myOL3.setVisibility(View.GONE);
				// The shown bitmap is the one read back from the file, so a failed save or reload
				// leaves the text offers visible instead.
				saveImageToLocalStore(result, imageName);
				Bitmap myP2 = loadImageFromLocalStore(imageName);
				if (myP2 != null) {
					ImageView myIV = (ImageView) myACT.findViewById(R.id.mevisit_offer_image);
					myIV.setImageBitmap(myP2);
				} else {
					myOL3.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Fetches the card with GETMPunch and draws it; runs on creation and again after each
	 * successful check-in.
	 */
	private class asyncPunchInfo extends AsyncTask<String, Void, String> {
		Activity activity;
		String mycorpMemAPPMIX;
		String mycorpID;
		ProgressDialog mDialog;

		public asyncPunchInfo(Activity theActivity, String corpMemAPPMIX, String corpID) {
			activity = theActivity;
			mycorpMemAPPMIX = corpMemAPPMIX;
			mycorpID = corpID;
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable spinner blocks the screen until the reply is handled.
			mDialog = new ProgressDialog(activity);
			mDialog.setMessage("Please wait...");
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			MRRConnection myRRLData = new MRRConnection();
			String myData = generateXMLForGETMPunch(
					mycorpID,
					mycorpMemAPPMIX);
			try {
				return myRRLData.downloadUrl(mUrl3, myData);
			} catch (IOException e) {
				// This message is not XML; it goes on to loadThisPage like a reply, and any
				// exception it causes there ends in the toast.
				return "Unable to retrieve web page. URL may be invalid.";
			}

		}
		@Override
		protected void onPostExecute(String result) {

			try {
				// Dismissed before parsing so the spinner closes even if loadThisPage throws.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}

				//update stuff here
				loadThisPage(result);

			} catch (Exception e) {
				// Any exception while drawing, such as a missing PNeeded or a colour that
				// Color.parseColor rejects, ends here with the page only partly drawn.
				Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
			}
		}

		private void loadThisPage(String mXML) {
			// Flattens each child element of GETMPunchResult into tag-name keys, so
			// <PNeeded>5</PNeeded> becomes PNeeded -> 5 via parser.getValue.
			RRHash<String, String> mMap = new RRHash<String, String>();

			usesPunchLocation = "N";

			XMLParser parser = new XMLParser();
			org.w3c.dom.Document doc = parser.getDomElement(mXML);
			NodeList nl = doc.getElementsByTagName("GETMPunchResult");
			// looping through all item nodes <item>
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				NodeList children = e.getChildNodes();
				for (int ii = 0; ii < children.getLength(); ii++) {
					// Text nodes between tags, such as whitespace, are skipped. Values are keyed by
					// tag name, and a later duplicate overwrites an earlier one.
					if (!(children.item(ii) instanceof Element)) continue;
					Element childElement = (Element) children.item(ii);
					String s = childElement.getTagName();
					String s2 = parser.getValue(e, s);
					mMap.put(s, s2);
				}
			}

			infoPDownloaded = false;

			if (mMap.get("iResult") != null) {
				// Codes 1, 2 and 6 draw the card; any other code or a missing iResult leaves
				// infoPDownloaded false, so the empty-state layout is shown.
				if (mMap.get("iResult").equals("1") || mMap.get("iResult").equals("2") || mMap.get("iResult").equals("6")) {
					//success
					pagePunchLoad(mMap);

					// Both counts must be present integers; a missing or non-numeric value throws
					// and is caught in onPostExecute.
					int neededActual = Integer.parseInt(mMap.get("PNeeded").trim());
					int unlockActual = Integer.parseInt(mMap.get("PMemberCount").trim());
					// getIdentifier returns 0 for a missing drawable; these defaults are used
					// unless custom variants below exist.
					int istampiid = activity.getResources().getIdentifier("evisit_stampa", "drawable", activity.getPackageName());
					int isblankiid = activity.getResources().getIdentifier("evisit_stampb", "drawable", activity.getPackageName());

					// Custom variants are used when the app bundles them; each missing one falls
					// back to its default drawable.
					if (oRRPunchVars.iscustom.equals("Y")) {
						istampiid = activity.getResources().getIdentifier("evisit_stampa_c", "drawable", activity.getPackageName());
						int isblankiBid = activity.getResources().getIdentifier("evisit_stampb_c", "drawable", activity.getPackageName());

						if (istampiid == 0) {
							istampiid = activity.getResources().getIdentifier("evisit_stampa", "drawable", activity.getPackageName());
						}

						if (isblankiBid != 0) {
							isblankiid = isblankiBid;
						} else {
							isblankiid = activity.getResources().getIdentifier("evisit_stampb", "drawable", activity.getPackageName());
						}

						// replace punch checkin button image as needed
						int isimgpunchcheckinid = activity
								.getResources()
								.getIdentifier("punch_checkin_c", "drawable",
										activity.getPackageName());
						if (isimgpunchcheckinid != 0) {
							((ImageButton) activity
									.findViewById(R.id.mevisit_checkinstamp))
									.setImageResource(isimgpunchcheckinid);
						}

						// With bg_isimage Y a bundled punch_bg_c image is used if present;
						// otherwise the background colour is applied.
						if (oRRPunchVars.bg_isimage.equals("Y")) {
							int isimgbgid = activity.getResources()
									.getIdentifier("punch_bg_c", "drawable",
											activity.getPackageName());
							if (isimgbgid != 0) {
								((LinearLayout) activity.findViewById(R.id.mevisit_layout1)).setBackgroundResource(isimgbgid);
							}
						} else {
							((LinearLayout) activity.findViewById(R.id.mevisit_layout1)).setBackgroundColor(Color.parseColor(oRRPunchVars.bg_color));
						}

						((TextView) activity.findViewById(R.id.mevisit_howitworks2)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_color));
						((TextView) activity.findViewById(R.id.mevisit_howitworks)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_q_color));

					} else { //default
						((TextView) activity.findViewById(R.id.mevisit_howitworks2)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_color));
						((TextView) activity.findViewById(R.id.mevisit_howitworks)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_q_color));
					}

					// Shows stamp slots 1 to PNeeded and stamps those up to PMemberCount. Example:
					// PNeeded 5 and PMemberCount 2 give slots 1-2 stamped, 3-5 blank and 6-12
					// hidden. Values above 12 just fill all 12 slots.
					int myCT = 12;
					for (int i = 0; i < myCT; i++) {
						if (i+1 <= neededActual) {
							activity.findViewById(punchButtons[i]).setVisibility(View.VISIBLE);
							if (unlockActual >= i+1) {
								((ImageView) activity.findViewById(punchButtons[i])).setImageResource(istampiid);
							} else {
								((ImageView) activity.findViewById(punchButtons[i])).setImageResource(isblankiid);
							}
						}
					}

					// trim needs this field in every success reply; without it a
					// NullPointerException ends the load in onPostExecute.
					usesPunchLocation = mMap.get("PPunchuseslocationservicescheckin").trim();

					if (usesPunchLocation.equals("Y")) {

						nl = doc.getElementsByTagName("PLoc");
						if (nl.getLength() == 0) {

						} else {
							for (int i = 0; i < nl.getLength(); i++) {
								// Any PLoc element, even one missing a coordinate, marks the info
								// as downloaded.
								infoPDownloaded = true;
								Element ee = (Element) nl.item(i);
								HashMap<String, String> map = new HashMap<String, String>();
								String sLat, sLong, sAcc;
								sLat = parser.getValue(ee, "sLat");
								sLong = parser.getValue(ee, "sLong");
								sAcc = parser.getValue(ee, "sAcc");
								// Entries missing any of the three values are skipped.
								if (sLat == null || sLong == null || sAcc == null) {

								} else {
									map.put("sLat", parser.getValue(ee, "sLat"));
									map.put("sLong", parser.getValue(ee, "sLong"));
									map.put("sAcc", parser.getValue(ee, "sAcc"));
									myItems.add(map);

								}
							}
						}
					} //end if usesPunchLocation = Y


					//process offers here
					LinearLayout myOL = (LinearLayout) activity.findViewById(R.id.mevisit_offerlayout);
					// Cleared so a reload after check-in doesn't stack a second copy of the offer
					// rows.
					myOL.removeAllViews();

					nl = doc.getElementsByTagName("POffer");
					if (nl.getLength() == 0) {

					} else {
						String myOFN = "";
						for (int i = 0; i < nl.getLength(); i++) {
							infoPDownloaded = true;
							Element ee = (Element) nl.item(i);
							HashMap<String, String> map = new HashMap<String, String>();
							String offerNumber, offerDescS, offerDescL, offerThreshold, offerImageName, offerImageNameV, offerIsImage;

							offerNumber = parser.getValue(ee, "POfferNumber");
							offerDescS = parser.getValue(ee, "POfferDescS");
							offerDescL = parser.getValue(ee, "POfferDescL");
							offerThreshold = parser.getValue(ee, "POfferThreshold");

							// A lone offer needs no divider.
							if (nl.getLength() == 1) {
								myOL.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
							}

							offerIsImage = parser.getValue(ee, "POfferIsImage");
							offerImageName = parser.getValue(ee, "POfferImagename");
							offerImageNameV = parser.getValue(ee, "POfferImagenamev");

							// Offers missing a number or either description are skipped entirely:
							// no row and no map entry.
							if (offerDescS == null || offerNumber == null || offerDescL == null) {

							} else {
								map.put("offerIsImage", parser.getValue(ee, "POfferIsImage"));
								map.put("offerImagename", parser.getValue(ee, "POfferImagename"));
								map.put("offerImagenameV", parser.getValue(ee, "POfferImagenamev"));
								map.put("offerNumber", parser.getValue(ee, "POfferNumber"));
								map.put("offerDESCS", parser.getValue(ee, "POfferDescS"));
								map.put("offerThreshold", parser.getValue(ee, "POfferThreshold"));

								// the first offer's image replaces the text offers on custom pages
								if (i == 0 && mMap.get("PPunchiscustom").equals("Y") && offerIsImage.equals("Y") && !offerImageName.equals("")) {
									// Example: image name " Coffee " becomes coffee.png, the name
									// used both for the cache file and the download.
									myOFN = offerImageName.toLowerCase().trim() + ".png";
								}

								// Weighted TableRow params: lp for the bold description, lp1 for
								// the row container, lp2 for the threshold line above it.
								android.widget.TableRow.LayoutParams lp = new android.widget.TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48.0f);
								lp.setMargins(5, 0, 5, 1);
								android.widget.TableRow.LayoutParams lp1 = new android.widget.TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48.0f);
								lp1.setMargins(0, 0, 0, 1);
								android.widget.TableRow.LayoutParams lp2 = new android.widget.TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 80.0f);
								lp2.setMargins(5, 1, 5, 0);

								LinearLayout l = new LinearLayout(activity);
								l.setOrientation(LinearLayout.VERTICAL);
								l.setBackgroundColor(Color.TRANSPARENT);
								l.setLayoutParams(lp1);

								TextView myOD1 = new TextView(activity);
								// With threshold 10 this reads "Check in 10 times and receive:",
								// followed by the short description in large bold text.
								myOD1.setText("Check in " + offerThreshold + " times and receive:");
								myOD1.setLayoutParams(lp2);
								myOD1.setGravity(Gravity.CENTER_HORIZONTAL);
								myOD1.setTextSize(12);
								myOD1.setTextColor(Color.BLACK);
								l.addView(myOD1);

								TextView myOD = new TextView(activity);
								myOD.setText(offerDescS);
								myOD.setTextSize(28);
								myOD.setTypeface(Typeface.DEFAULT_BOLD);
								myOD.setTextColor(Color.BLACK);

								lp.setMargins(10, 0, 10, 15);
								myOD.setLayoutParams(lp);
								myOD.setGravity(Gravity.CENTER_HORIZONTAL);
								l.addView(myOD);

								myOL.addView(l);

								myPunchOffers.add(map);
							}
						}

						//setup code here
						if (!myOFN.equals("") && oRRPunchVars.iscustom.equals("Y")) {
							// The image path needs both a name from the first offer and
							// oRRPunchVars.iscustom Y, so merchants forced to N by pagePunchLoad
							// keep the text offers. The rows stay hidden while a cached or
							// downloaded image stands in for them.
							myOL.setVisibility(View.GONE);
							boolean oExistsFileP = hasExternalStoragePrivateFile(myOFN);
							// A cached copy is reused; otherwise the image is downloaded and
							// stored under the same name.
							if (oExistsFileP) {
								Bitmap myP = loadImageFromLocalStore(myOFN);
								if (myP != null) {
									ImageView myIV = (ImageView) activity.findViewById(R.id.mevisit_offer_image);
									myIV.setImageBitmap(myP);
								} else {
									myOL.setVisibility(View.VISIBLE);
								}
							} else {
								// download the offer image
								DownloadOfferAsyncTaskA myTaskA = new DownloadOfferAsyncTaskA(myOFN);
								myTaskA.execute();
							}
						} else {
							// No image applies, so the text rows are shown.
							myOL.setVisibility(View.VISIBLE);
						}
					}	//end else for POFfer

				}

			}

			// Card content appears only when the reply had at least one location or offer element.
			if (infoPDownloaded) {
				activity.findViewById(R.id.mevisit_scrollview1).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.mevisit_layoutA2).setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.mevisit_scrollview1).setVisibility(View.GONE);
				activity.findViewById(R.id.mevisit_layoutA2).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Builds the SOAP 1.2 GETMPunch body: the namespace comes from mUrlXML3, f1 takes
		 * corpMemAPPMix and f2 corpID, each inside CDATA so characters like < and & in them aren't
		 * parsed as markup.
		 */
		public String generateXMLForGETMPunch(String corpID, String corpMemAPPMix) {
			return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <GETMPunch   xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2><![CDATA[%s]]></f2> <f3></f3> </GETMPunch> </soap12:Body> </soap12:Envelope>", mUrlXML3, corpMemAPPMix, corpID);
		}

	}

	/**
	 * Posts a check-in with POSTMPunch using the stored position and reports the server's result
	 * in a dialog.
	 */
	private class asyncPunchLoc extends AsyncTask<String, Void, String> {
		Activity activity;
		String mycorpMemAPPMIX;
		String mycorpID;
		int myiLocType;
		ProgressDialog mDialog;

		public asyncPunchLoc(Activity theActivity, String corpMemAPPMIX, String corpID, int theLocType) {
			activity = theActivity;
			mycorpMemAPPMIX = corpMemAPPMIX;
			mycorpID = corpID;
			myiLocType = theLocType;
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
		protected String doInBackground(String... args) {
			MRRConnection myRRLData = new MRRConnection();
			// Read on the background thread at send time; 0,0 goes out if no fix has arrived yet.
			double myiLatitude = mcurrent_lat;
			double myiLongitude = mcurrent_long;
			// String.valueOf renders each coordinate in plain decimal form, for example 40.7128.
			String myData = generateXMLForPOSTMPunch(
					mycorpID,
					mycorpMemAPPMIX,
					String.valueOf(myiLatitude),
					String.valueOf(myiLongitude));
			try {
				return myRRLData.downloadUrl(mUrl3, myData);
			} catch (IOException e) {
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Dismissed first so the spinner closes even if loadThisPage throws.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				//update stuff here
				loadThisPage(result);


			} catch (Exception e) {
				Toast.makeText(activity, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
			}
		}

		private void loadThisPage(String mXML) {
			RRHash<String, String> mMap = new RRHash<String, String>();
			// mShowMsg and errMSG collect the error dialog; locGPS marks a location failure that
			// should restart location tracking.
			boolean mShowMsg = false;
			boolean locGPS = false;
			String errMSG = "";

			XMLParser parser = new XMLParser();
			org.w3c.dom.Document doc = parser.getDomElement(mXML);
			NodeList nl = doc.getElementsByTagName("POSTMPunchResult");
			// looping through all item nodes <item>
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				NodeList children = e.getChildNodes();
				for (int ii = 0; ii < children.getLength(); ii++) {
					if (!(children.item(ii) instanceof Element)) continue;
					Element childElement = (Element) children.item(ii);
					String s = childElement.getTagName();
					String s2 = parser.getValue(e, s);
					mMap.put(s, s2);
				}
			}

			String addlMYMsg = "";


			// Server-supplied text, shown for codes 1, 2 and 6; empty when absent.
			if (mMap.get("addlMsg") == null) {
				addlMYMsg = "";
			} else {
				addlMYMsg = mMap.get("addlMsg").trim();
			}

			if (mMap.get("iResult") != null) {
				// Code 1 shows a success dialog, then a fresh asyncPunchInfo redraws the card with
				// the new stamp count.
				if (mMap.get("iResult").equals("1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(addlMYMsg)
							.setTitle("Success")
							.setPositiveButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
					//everything done reload page
					asyncPunchInfo mLoyTaskB = new asyncPunchInfo(activity, mycorpMemAPPMIX, mycorpID);
					mLoyTaskB.execute();

				} else if (mMap.get("iResult").equals("2") || mMap.get("iResult").equals("6")) {
					mShowMsg = true;
					errMSG = addlMYMsg;

				} else if (mMap.get("iResult").equals("0")) {
					mShowMsg = true;
					errMSG = "Unable to update your information at this time.  Please try again.";
				} else if (mMap.get("iResult").equals("4")) {
					// Code 4 also sets locGPS so a new fix is sought below.
					mShowMsg = true;
					errMSG = "Unable to detect your location within the business.  Please relocate and try again.";
					locGPS = true;
				} else if (mMap.get("iResult").equals("5")) {
					mShowMsg = true;
					errMSG = "We are unable to complete your request at this time.  Please contact us regarding the status of this program.";
				} else if (mMap.get("iResult").equals("97")) {
					mShowMsg = true;
					errMSG = "We are unable to complete your request at this time.  Please try logging into your loyalty account again.";
				} else if (mMap.get("iResult").equals("98") || mMap.get("iResult").equals("99")) {
					mShowMsg = true;
					errMSG = "We are unable to complete your request at this time.  Please try again later.";
				} else if (!mMap.get("iResult").equals("")) {
					mShowMsg = true;
					errMSG = mMap.get("responseInfo").trim();
				} else {
					errMSG = "Unable to update your information at this time.  Please try again.";
					mShowMsg = true;
				}

			} else {
				errMSG = "Unable to process your request at this time.  Please try again.";
				mShowMsg = true;
			}

			if (mShowMsg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(errMSG)
						.setTitle("Error")
						.setPositiveButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();

				//Add here reset location code
				if (locGPS && locSource != 3) {
					locSource = 0;
					createLocationListener();
				}

			}

		}

		/**
		 * f1 takes corpMemAPPMix, f2 corpID, f3 latitude and f4 longitude; f5 is sent empty.
		 */
		public String generateXMLForPOSTMPunch(String corpID, String corpMemAPPMix, String myLatitude, String myLongitude) {
			return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <POSTMPunch   xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2><![CDATA[%s]]></f2> <f3><![CDATA[%s]]></f3> <f4><![CDATA[%s]]></f4> <f5></f5> </POSTMPunch> </soap12:Body> </soap12:Envelope>", mUrlXML3, corpMemAPPMix, corpID, myLatitude, myLongitude);

		}

	}

	/*GoogleLocApi Method*/
	protected void createLocationRequest() {
		// Asks for updates every 10 s, no faster than every 5 s, at high accuracy.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);

		// Check whether the device's location settings satisfy the request; updates start only if they do.
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				startLocationUpdates();
			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Non-resolvable failures are dropped, so no updates start and the stored position
				// stays as it is.
				if (e instanceof ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						// Show the dialog by calling startResolutionForResult().
						ResolvableApiException resolvable = (ResolvableApiException) e;
						// onActivityResult starts the updates once the user accepts.
						resolvable.startResolutionForResult(myACT, REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});

	}

	private void DoMenuBar() {
		// Title is the trimmed merchant name from CorpMemberInfo; the up arrow is handled by
		// onOptionsItemSelected.
		Toolbar toolbar = (Toolbar) myACT.findViewById(R.id.my_toolbar);
		//Align page title
		String myMerchName = CorpMemberInfo.getInstance().MERCHANT_NAME;
		toolbar.setTitle(myMerchName.trim());
		setSupportActionBar(toolbar);
		// Get a support ActionBar corresponding to this toolbar
		ActionBar ab = getSupportActionBar();
		// Enable ActionBar app icon to behave as action to go back
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow, closes this screen; the id is not checked.
		int id = item.getItemId();

		myACT.finish();
		return true;
	}
}
