/*
 * Runs a swipe-to-spin prize wheel screen. onCreate lays out the wheel image and starts a
 * background fetch of the game settings, and the reply either enables the wheel or puts a message
 * in its place. Touches turn the wheel through getAngle and rotateDialer, and a fling posts
 * FlingRunnable, which keeps turning with decaying speed. When it stops, it maps the net turn to a
 * wedge from 1 to 12 and calls doOfferShow, which locks the wheel and starts a second post that
 * fills in the prize. The static matrix, quadrantTouched, allowRotating and currentrotation are
 * state shared by the touch listener, gesture detector and fling loop, and ospinner_information
 * carries the downloaded texts from the first reply to the later screens.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GameRRSpin extends AppCompatActivity {

    /**
     * Holds this activity; the listeners and background tasks use it for findViewById, dialogs and
     * intents.
     */
    Activity myACT;

    /**
     * Static, so one Matrix is shared by every instance of this screen. onCreate resets it, then
     * the layout callback adds the centring translation, and rotateDialer appends each rotation
     * after that.
     */
    private static Matrix matrix;
    /**
     * Indexed 1 to 4 by getQuadrant, and slot 0 is never set. onTouch clears it on each
     * ACTION_DOWN and marks the quadrant of every event. onFling reads slot 3 to pick the
     * direction of a swipe between quadrants 2 and 4.
     */
    private boolean[] quadrantTouched;
    /**
     * Gate for FlingRunnable. It is false while a finger is down, so a running fling stops at its
     * next frame. ACTION_UP sets it true before the same event reaches the gesture detector, so a
     * fling started by that UP can run.
     */
    private boolean allowRotating;

    private GestureDetector detector;

    /**
     * Both sizes stay 0 until the first layout pass with a nonzero size; getAngle, rotateDialer
     * and the quadrant checks use their halves as the wheel's centre.
     */
    private ImageView dialer;
    private int dialerHeight, dialerWidth;

    /**
     * Sum of all degrees turned since the last fling ended. FlingRunnable reduces it modulo 360 to
     * pick the wedge and then sets it back to 0.
     */
    double currentrotation = 0.0;

   /**
    * mUrl3 is the endpoint both background tasks post to; mUrlXML3 becomes the xmlns of the
    * request element in both envelope builders.
    */
   private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
   private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * Set in onCreate in yyyyMMdd form; written to preferences under "spin_spinned_date" after a
     * successful redemption.
     */
    private String dateToUse2 = "";     // this is to store latest date

	/**
	 * Bottom bar handler: returning true marks the tapped item as selected, false leaves the
	 * selection as it was. Home returns true without starting anything, because this screen stays.
	 * The settings and my-info items start their activities with CLEAR_TOP and NEW_TASK.
	 */
	private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
			= new NavigationBarView.OnItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			Intent i ;

			if (item.getItemId() == R.id.navigation_home) {
				return true;
			} else if (item.getItemId() == R.id.navigation_notifications) {
                 i = new Intent(myACT, HomerSettings.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
				return true;
			} else if (item.getItemId() == R.id.navigation_myinfo) {
                    i = new Intent(myACT, HomerMyInfo.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                return true;
            }
						// Any other item id is reported as not handled, so the bar keeps its
						// current selection.
						return false;
		}

	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to run before every findViewById below, and myACT is set right after
        // it so the anonymous listeners can use it.
        setContentView(R.layout.activity_gamerrspin);
        myACT = this;

        SharedPreferences sharedPrefspinner;

        // Starts with the holder's defaults (spin_flag "N", empty texts) and is filled only when
        // the settings download returns; until then the help dialog shows an empty message.
        ospinner_information = new spinner_information();

        DoMenuBar();            // menu bar setup

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

        // The preference file name comes from CorpInfo; the same name is used when the redemption
        // reply writes "spin_spinned_date", so both read and write hit one file.
        sharedPrefspinner = getSharedPreferences(CorpInfo.getInstance().CorpMemSavedItem(), Context.MODE_PRIVATE);
        String strLastSpunTime = sharedPrefspinner.getString("spin_spinned_date", "");

        // dateToday uses MM/dd/yyyy, while dateToUse2 below uses yyyyMMdd.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        final String dateToday = sdf.format(new Date());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        dateToUse2 = sdf2.format(new Date());

        findViewById(R.id.rrspin_btn_offer_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                finish();
			}
		});

        // Static, so the wheel drawable is decoded once per process and reused by later instances
        // of this screen.
        if (imageOriginal==null) {
            imageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.wheel);
		}

        // initialize the matrix only once
        if (matrix == null) {
            matrix = new Matrix();
        } else {
            // not needed, you can also post the matrix immediately to restore the old
            // state
            matrix.reset();
        }

        // Receives every event that MyOnTouchListener sees and calls back
        // MyGestureDetector.onFling when a swipe ends fast enough.
        detector = new GestureDetector(this, new MyGestureDetector());

        // there is no 0th quadrant, to keep it simple the first value gets ignored
        quadrantTouched = new boolean[] { false, false, false, false, false };

        // Starts true so nothing blocks the first fling.
        allowRotating = true;

        dialer = (ImageView) findViewById(R.id.rrspin_image_ring);
        // This listener stays attached until doOfferShow or one of the download results replaces
        // it with null.
        dialer.setOnTouchListener(new MyOnTouchListener());

        // View sizes are still 0 during onCreate, so scaling and centring wait for layout. Each
        // axis is scaled to the smaller view side, so the bitmap comes out square. Example: a
        // 600x800 view and a 1000x1000 image scale by 0.6 to 600x600, then translate by (0, 100).
        dialer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // method called more than once, but the values only need to be initialized one time
                if (dialerHeight == 0 || dialerWidth == 0) {
                    dialerHeight = dialer.getHeight();
                    dialerWidth = dialer.getWidth();

					// resize
					Matrix resize = new Matrix();
					// Both factors divide the same smaller side by the image's width and height,
					// so a non-square image is stretched to a square of that size.
					resize.postScale((float)Math.min(dialerWidth, dialerHeight) / (float)imageOriginal.getWidth(), (float)Math.min(dialerWidth, dialerHeight) / (float)imageOriginal.getHeight());
					imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);

					// translate to the image view's center
					float translateX = dialerWidth / 2 - imageScaled.getWidth() / 2;
					// Integer halves are subtracted before conversion to float, so an odd
					// difference drops its half pixel; 800/2 - 600/2 gives 100.
					float translateY = dialerHeight / 2 - imageScaled.getHeight() / 2;
					// Added after the reset in onCreate, so before the first turn the matrix holds
					// only this centring offset, and later rotations are appended after it.
					matrix.postTranslate(translateX, translateY);

					dialer.setImageBitmap(imageScaled);
					// The matrix only takes effect if the layout gives the image view matrix
					// scaling; the code relies on it for both centring and turning.
					dialer.setImageMatrix(matrix);
                }
            }
        });

		// Shows spin_instr, which stays empty until the settings reply has been loaded into
		// ospinner_information.
		TextView help = (TextView) findViewById(R.id.rrpsin_help);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(myACT);

				// 2. Chain together various setter methods to set the dialog
				// characteristics
				builder.setMessage(ospinner_information.spin_instr).setTitle("Help")
						.setPositiveButton("OK",null);

				// 3. Get the AlertDialog from create()
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// Starts another GameRRSpin on top of this one; the new instance runs its own onCreate and
		// settings download.
		findViewById(R.id.main_btn1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(myACT, GameRRSpin.class);
					startActivity(intent);
			}
		});

        if (!strLastSpunTime.equals("")) {
        	strLastSpunTime.equals(dateToday);
        }

        // offer stuff
		TextView myTextView = null;

		// Offer fields stay hidden until a download result or doOfferShow fills them in.
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_mainoffer);
		myTextView.setVisibility(View.GONE);
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
		myTextView.setText("");
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_disclaimer);
		myTextView.setVisibility(View.GONE);
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
		myTextView.setVisibility(View.GONE);
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_spinagain);
		myTextView.setVisibility(View.GONE);
		myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_congrat);
		myTextView.setVisibility(View.GONE);

        // The settings reply decides whether the wheel is usable. If it is not, the touch listener
        // set above is removed again.
        new InfoDownLoadTask_spininfo(GameRRSpin.this).execute();        // this will download wedge info

    }

    /**
     * Appends a rotation about the view's centre to the shared matrix, so turns add up. The
     * degrees also go into currentrotation, which later picks the wedge. The pivot uses integer
     * halves, so a 401-pixel-wide view pivots at x = 200.
     */
    private void rotateDialer(float degrees) {
        matrix.postRotate(degrees, dialerWidth / 2, dialerHeight / 2);
        currentrotation += degrees;
		dialer.setImageMatrix(matrix);
    }

    /**
     * Returns the touch direction in degrees counter-clockwise from the right, 0 to 360. With a
     * 400x400 view, touches at (300,100), (100,100), (100,300) and (300,300) give 45, 135, 225 and
     * 315.
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - (dialerWidth / 2d);
        // Screen y grows downward, so it is subtracted from the height to make up positive before
        // taking the angle.
        double y = dialerHeight - yTouch - (dialerHeight / 2d);

        // asin alone gives -90 to 90; quadrants 2 and 3 are mirrored by 180 minus it, and quadrant
        // 4 adds 360 to its negative value. Example: at (-100,-100), asin is -45, so the result is
        // 180 + 45 = 225.
        switch (getQuadrant(x, y)) {
        case 1:
            return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;

        case 2:
        case 3:
            return 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);

        case 4:
            return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;

        default:
            // ignore, does not happen
            return 0;
        }
    }

    /**
     * Points on an axis fall into a fixed quadrant: x = 0 counts as right and y = 0 as up, so the
     * centre is quadrant 1. It returns only 1 to 4, so getAngle's default branch is not reached.
     */
    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    /**
     * Called from FlingRunnable with a wedge from 1 to 12. It dims the wheel, removes its touch
     * listener so no further turns are taken, and hands the wedge to the redemption task.
     */
    public void doOfferShow(int currentwedge) {
        myACT.findViewById(R.id.rrspin_layoutoffer1).setVisibility(View.VISIBLE); // layout with offer congrats words
        myACT.findViewById(R.id.rrspin_layoutoffer2).setVisibility(View.VISIBLE); // layout of offer

        TextView myTextView = null;

        myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_mainoffer);
        myTextView.setText("");

        // Ring and swipe hint fade to 0.2 and the ticker to 0.7, leaving the offer layouts
        // readable over them.
        View ring = myACT.findViewById(R.id.rrspin_image_ring);
        ring.setAlpha(Float.valueOf(".2"));
        View ticker = myACT.findViewById(R.id.rrspin_image_ticker);
        ticker.setAlpha(Float.valueOf(".7"));
        View swipeToSpin = myACT.findViewById(R.id.rrspin_swipetospin);
        swipeToSpin.setAlpha(Float.valueOf(".2"));
        // Removes the wheel's touch handling, so after one landed spin the wheel can't be turned
        // again on this screen.
        dialer.setOnTouchListener(null);

        SharedPreferences sharedPrefspinner  = getSharedPreferences(CorpInfo.getInstance().CorpMemSavedItem(), Context.MODE_PRIVATE);

        myACT.findViewById(R.id.rrspin_swipetospin).setVisibility(View.GONE);
		myTextView = (TextView) myACT.findViewById(R.id.rrpsin_help);
		myTextView.setVisibility(View.GONE);

        // Case 0 reads stored offer texts from preferences, with "Expires:  Today" as the fallback
        // expiry. The fling path never passes 0, since its wedge numbers run from 1 to 12.
        switch (currentwedge) {
            case 0: {
                String rrspin_offer_mainoffer = sharedPrefspinner.getString("spin_rrspin_offer_mainoffer", "");
                String rrspin_offer_disclaimer = sharedPrefspinner.getString("spin_rrspin_offer_disclaimer", "");
                String rrspin_offer_spinagain = sharedPrefspinner.getString("spin_rrspin_offer_spinagain", "");
                String rrspin_offer_expires = sharedPrefspinner.getString("spin_rrspin_offer_expires", "Expires:  Today");
                String rrspin_offer_congrat = sharedPrefspinner.getString("spin_rrspin_offer_congrat", "");

                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_disclaimer);
                myTextView.setText(rrspin_offer_disclaimer);
                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_spinagain);
                myTextView.setText(rrspin_offer_spinagain);
                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
                myTextView.setText(rrspin_offer_expires);
                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_congrat);
                myTextView.setText(rrspin_offer_congrat);
                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_mainoffer);
                myTextView.setText(rrspin_offer_mainoffer);
                myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
                myTextView.setText(rrspin_offer_expires);
                break;
            }
            default: {
                // look up the wedge's offer, then redeem it
                String win_mainoffers = "";
                String win_usesPromos = "";

                // Copies the chosen wedge's offer text and promo flag from ospinner_information; a
                // number outside 1 to 12 falls back to wedge 1.
                switch (currentwedge) {
                    case 1: {
                        win_mainoffers = ospinner_information.spin_w1;
                        win_usesPromos = ospinner_information.spin_w1_usepromo;
                        break;
                    }
                    case 2:  {
                        win_mainoffers = ospinner_information.spin_w2;
                        win_usesPromos = ospinner_information.spin_w2_usepromo;
                        break;
                    }
                    case 3:  {
                        win_mainoffers = ospinner_information.spin_w3;
                        win_usesPromos = ospinner_information.spin_w3_usepromo;
                        break;
                    }
                    case 4:  {
                        win_mainoffers = ospinner_information.spin_w4;
                        win_usesPromos = ospinner_information.spin_w4_usepromo;
                        break;
                    }
                    case 5:  {
                        win_mainoffers = ospinner_information.spin_w5;
                        win_usesPromos = ospinner_information.spin_w5_usepromo;
                        break;
                    }
                    case 6:  {
                        win_mainoffers = ospinner_information.spin_w6;
                        win_usesPromos = ospinner_information.spin_w6_usepromo;
                        break;
                    }
                    case 7:  {
                        win_mainoffers = ospinner_information.spin_w7;
                        win_usesPromos = ospinner_information.spin_w7_usepromo;
                        break;
                    }
                    case 8:  {
                        win_mainoffers = ospinner_information.spin_w8;
                        win_usesPromos = ospinner_information.spin_w8_usepromo;
                        break;
                    }
                    case 9:  {
                        win_mainoffers = ospinner_information.spin_w9;
                        win_usesPromos = ospinner_information.spin_w9_usepromo;
                        break;
                    }
                    case 10: {
                        win_mainoffers = ospinner_information.spin_w10;
                        win_usesPromos = ospinner_information.spin_w10_usepromo;
                        break;
                    }
                    case 11: {
                        win_mainoffers = ospinner_information.spin_w11;
                        win_usesPromos = ospinner_information.spin_w11_usepromo;
                        break;
                    }
                    case 12:  {
                        win_mainoffers = ospinner_information.spin_w12;
                        win_usesPromos = ospinner_information.spin_w12_usepromo;
                        break;
                    }
                    default:  {
                        win_mainoffers = ospinner_information.spin_w1;
                        win_usesPromos = ospinner_information.spin_w1_usepromo;
                    }
                }

                // The wedge number is sent as a string; the server's reply fills the prize, promo
                // code and disclaimer fields.
                new InfoDownLoadTask_spinredeem(myACT, String.valueOf(currentwedge)).execute();        // this will download redemption messages

            }
        }
    } // end showOffers

    /**
     * Plain holder of the texts from the settings reply. The field values are defaults that hold
     * only until loadThisPage copies the reply values over them. The redemption view then reads
     * spin_disc, spin_congrt, spin_spinagain, spin_alreadyspun and spin_frequency_3_dow_wrong from
     * it.
     */
    private class spinner_information {
        String spin_flag = "N";
        String spin_pt ="";
        String spin_disc = "";             // default disclaimer message
        String spin_spinagain = "";        // default spin again message
        String spin_instr = "";            // default instruction - help
        String spin_congrt = "";
        String spin_alreadyspun = "";
        String spin_topwords = "";          // intro words on top of spin wheel
        String spin_frequency = "";
        String spin_frequency_3_dow = "";        //Days of week setup
        String spin_frequency_3_dow_wrong = "";  //Days of week error message
        String spin_sm_link = "";
        String spin_sm_img_link = "";

        // wedges 1 - 12 offers and promo flags
        String spin_w1 = "";
        /**
         * Per wedge, the offer text, a promo flag that defaults to "0", and a custom-disclaimer
         * flag and text, filled from spin_wN_offer, spin_wN_usepromo, spin_wN_dc and
         * spin_wN_dc_txt.
         */
        String spin_w1_usepromo = "0";
        String spin_w1_sm_title = "";
        String spin_w1_sm_msg = "";
        String spin_w1_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w1_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w2 = "";
        String spin_w2_usepromo = "0";
        String spin_w2_sm_title = "";
        String spin_w2_sm_msg = "";
        String spin_w2_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w2_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w3 = "";
        String spin_w3_usepromo = "0";
        String spin_w3_sm_title = "";
        String spin_w3_sm_msg = "";
        String spin_w3_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w3_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w4 = "";
        String spin_w4_usepromo = "0";
        String spin_w4_sm_title = "";
        String spin_w4_sm_msg = "";
        String spin_w4_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w4_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w5 = "";
        String spin_w5_usepromo = "0";
        String spin_w5_sm_title = "";
        String spin_w5_sm_msg = "";
        String spin_w5_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w5_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w6 = "";
        String spin_w6_usepromo = "0";
        String spin_w6_sm_title = "";
        String spin_w6_sm_msg = "";
        String spin_w6_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w6_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w7 = "";
        String spin_w7_usepromo = "0";
        String spin_w7_sm_title = "";
        String spin_w7_sm_msg = "";
        String spin_w7_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w7_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w8 = "";
        String spin_w8_usepromo = "0";
        String spin_w8_sm_title = "";
        String spin_w8_sm_msg = "";
        String spin_w8_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w8_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w9 = "";
        String spin_w9_usepromo = "0";
        String spin_w9_sm_title = "";
        String spin_w9_sm_msg = "";
        String spin_w9_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w9_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w10 = "";
        String spin_w10_usepromo = "0";
        String spin_w10_sm_title = "";
        String spin_w10_sm_msg = "";
        String spin_w10_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w10_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w11 = "";
        String spin_w11_usepromo = "0";
        String spin_w11_sm_title = "";
        String spin_w11_sm_msg = "";
        String spin_w11_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w11_disc_cust_txt ="";   // the custom disclaimer text
        String spin_w12 = "";
        String spin_w12_usepromo = "0";
        String spin_w12_sm_title = "";
        String spin_w12_sm_msg = "";
        String spin_w12_disc_cust_flag = "N";   // see if this wedge has a custom disclaimer flag Y or N
        String spin_w12_disc_cust_txt ="";   // the custom disclaimer text
    }
    /**
     * Created in onCreate before either download task starts, so both tasks can write and read it.
     */
    private spinner_information ospinner_information;

    /**
     * Simple implementation of an {@link View.OnTouchListener} for registering the
     * dialer's touch events.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        /**
         * Angle of the previous event; each move turns the wheel by the change since then and
         * moves this forward, so small steps add up to the finger's full path.
         */
        private double startAngle;

		@Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // reset the touched quadrants
                for (int i = 0; i < quadrantTouched.length; i++) {
                    quadrantTouched[i] = false;
                }

                // Stops any fling still running, because FlingRunnable checks this flag on each
                // frame.
                allowRotating = false;

                startAngle = getAngle(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                double currentAngle = getAngle(event.getX(), event.getY());
                // Example: the finger moves from 45 to 50 degrees, so the wheel turns by -5.
                // Crossing from 358 to 2 gives +356, which is the same visual turn as -4, and the
                // later modulo 360 absorbs the extra full circle in currentrotation.
                rotateDialer((float) (startAngle - currentAngle));
                startAngle = currentAngle;
				((TextView)findViewById(R.id.currentposition)).setText(String.valueOf(currentAngle));
                break;

            case MotionEvent.ACTION_UP:
                allowRotating = true;
                break;
            }

            // set the touched quadrant to true
            quadrantTouched[getQuadrant(event.getX() - (dialerWidth / 2), dialerHeight - event.getY() - (dialerHeight / 2))] = true;

            // Every event, including the final UP, is passed on; onFling is called from inside
            // this call for the UP that ends a fast swipe.
            detector.onTouchEvent(event);

            // Consuming the event keeps MOVE and UP events of the gesture coming to this listener.
            return true;
        }
    }

    /**
     * Simple implementation of a {@link GestureDetector.SimpleOnGestureListener} for detecting
     * a fling event.
     */
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Quadrants of the swipe's first and last points, measured from the wheel centre with
            // y flipped, as in getAngle.
            int quadrant1 = getQuadrant(e1.getX() - (dialerWidth / 2), dialerHeight - e1.getY() - (dialerHeight / 2));
            int quadrant2 = getQuadrant(e2.getX() - (dialerWidth / 2), dialerHeight - e2.getY() - (dialerHeight / 2));

            // For the listed start and end quadrant pairs, the summed velocity is negated; any
            // other pair keeps its sign. Example: a swipe from quadrant 1 to 3 with vx = -400 and
            // vy = 600 posts -200, and one inside quadrant 1 with vx = 500 and vy = 200 posts 700.
            if ((quadrant1 == 2 && quadrant2 == 2 && Math.abs(velocityX) < Math.abs(velocityY))
                    || (quadrant1 == 3 && quadrant2 == 3)
                    || (quadrant1 == 1 && quadrant2 == 3)
                    || (quadrant1 == 4 && quadrant2 == 4 && Math.abs(velocityX) > Math.abs(velocityY))
                    || ((quadrant1 == 2 && quadrant2 == 3) || (quadrant1 == 3 && quadrant2 == 2))
                    || ((quadrant1 == 3 && quadrant2 == 4) || (quadrant1 == 4 && quadrant2 == 3))
                    || (quadrant1 == 2 && quadrant2 == 4 && quadrantTouched[3])
                    || (quadrant1 == 4 && quadrant2 == 2 && quadrantTouched[3])) {

                // Posting puts the runnable on the view's message queue, so every frame of the
                // fling runs on the UI thread with the touch code.
                dialer.post(new FlingRunnable(-1 * (velocityX + velocityY)));
            } else {
                dialer.post(new FlingRunnable(velocityX + velocityY));
            }

            return true;
        }
    }

    /**
     * A {@link Runnable} for animating the dialer's fling.
     */
    private class FlingRunnable implements Runnable {

        /**
         * Signed speed; its sign sets the turn direction, and its size shrinks each frame until
         * the loop ends.
         */
        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            // Each frame turns the wheel by velocity/75 degrees, then divides the speed by 1.0666.
            // Example: 1000 turns 13.33 degrees, then 937.5 turns 12.5. After about 107 frames the
            // speed is at most 1 and the loop ends. A finger going down also ends it through
            // allowRotating.
            if (Math.abs(velocity) > 1 && allowRotating) {
                rotateDialer(velocity / 75);
                velocity /= 1.0666F;

                // post this instance again
                dialer.post(this);
            }
            else {
                getAngle(dialer.getX(),dialer.getY());
               ((TextView)findViewById(R.id.currentposition)).setText(String.valueOf(currentrotation));
                // Java's % keeps the dividend's sign: 760 % 360 is 40, but -400 % 360 is -40.
                double currentp = currentrotation % 360;
				((TextView)findViewById(R.id.currentposition2)).setText(String.valueOf(currentp));
				// Cleared here so the next fling starts counting from zero.
				currentrotation = 0;

                // Check if currentp is less than 0 and add 360
                if (currentp < 0) {
                    // A negative remainder is moved into 0 to 360: -40 becomes 320.
                    currentp = 360 - Math.abs(currentp);          // add 360 to currentp when it is a negative number
				}

                // map the final angle to a wedge number
                int currentwedge = 1;
				// Maps the angle to 30-degree bands centred on multiples of 30, with wedge 1
				// covering 0 to 15 and above 345. Numbers fall as the angle rises: 320 gives 2,
				// 100 gives 10, and exactly 15 still gives 1.
				if (currentp <= 15) {
					currentwedge = 1;
				} else if (currentp <= 45) {
					currentwedge = 12;
				}  else if (currentp <= 75) {
					currentwedge = 11;
				}  else if (currentp <= 105) {
					currentwedge = 10;
				}  else if (currentp <= 135) {
					currentwedge = 9;
				}  else if (currentp <= 165) {
					currentwedge = 8;
				}  else if (currentp <= 195) {
					currentwedge = 7;
				}  else if (currentp <= 225) {
					currentwedge = 6;
				}  else if (currentp <= 255) {
					currentwedge = 5;
				}  else if (currentp <= 285) {
					currentwedge = 4;
				}  else if (currentp <= 315) {
					currentwedge = 3;
				}  else if (currentp <= 345) {
					currentwedge = 2;
				} else {
					currentwedge = 1;
				}
               ((TextView)findViewById(R.id.currentwedge)).setText(String.valueOf(currentwedge));

                // This branch also runs when a touch stops the fling early through allowRotating.
                // In either case the wheel's resting angle picks the wedge and the offer flow
                // starts.
                doOfferShow(currentwedge);
            }
        }
    }

	/**
	 * Static, so the decoded wheel bitmap survives across instances; imageScaled is rebuilt at the
	 * first layout of each instance.
	 */
	private static Bitmap imageOriginal, imageScaled;

    /**
     * Builds a SOAP 1.2 request: f1 carries APPMIX, f2 the corp id and f3 the wedge number. Each
     * is inside CDATA, so characters such as < and & in them need no escaping; f4 to f10 are sent
     * empty.
     */
    public static String generateXMLForPOSTGameWSMem(String APPMIX, String corpID, String wedgeNumber) {
        String format = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                "<soap12:Body> " +
                "<POSTGameWSMem   xmlns=\"%s/\">" +
                " <f1><![CDATA[%s]]></f1>" +
                " <f2><![CDATA[%s]]></f2>" +
                " <f3><![CDATA[%s]]></f3>" +
                " <f4></f4>" +
                " <f5></f5>" +
                " <f6></f6>" +
                " <f7></f7>" +
                " <f8></f8>" +
                " <f9></f9>" +
                " <f10></f10>" +
                " </POSTGameWSMem>" +
                " </soap12:Body>" +
                " </soap12:Envelope>";
        // The arguments fill the %s slots in order: the namespace from mUrlXML3 first, then f1, f2
        // and f3.
        return String.format(format, mUrlXML3, APPMIX, corpID,wedgeNumber);
    }

    /**
     * Same envelope as the POST builder, but the GetGameWSMem element carries only APPMIX in f1
     * and the corp id in f2.
     */
    public static String generateXMLForGetGameWSMem(String APPMIX, String corpID) {
        String format = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                "<soap12:Body> " +
                "<GetGameWSMem   xmlns=\"%s/\"> " +
                "<f1><![CDATA[%s]]></f1> " +
                "<f2><![CDATA[%s]]></f2> " +
                "<f3></f3> " +
                "<f4></f4> " +
                "<f5></f5> " +
                "<f6></f6> " +
                "<f7></f7> " +
                "<f8></f8> " +
                "<f9></f9> " +
                "<f10></f10> " +
                "</GetGameWSMem> </soap12:Body> </soap12:Envelope>";
        return String.format(format,  mUrlXML3, APPMIX, corpID);
    }

    /**
     * Fetches the game settings once per onCreate. Its result fills ospinner_information and
     * either shows the wheel area or replaces it with a message.
     */
    private class InfoDownLoadTask_spininfo extends AsyncTask<String, Void, String> {

        Activity activity = null;
        ProgressDialog mDialog;

        public InfoDownLoadTask_spininfo(Activity myact) {
            this.activity = myact;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // Runs on a worker thread, so it touches no views; it only builds the request from
            // CorpMemberInfo and posts it.
            MRRConnection conn = new MRRConnection();
            String xml = generateXMLForGetGameWSMem(CorpMemberInfo.getInstance().corpMemAPPMIX, CorpMemberInfo.getInstance().MERCHANT_ID);

            try {
                return conn.downloadUrl(mUrl3, xml);
            } catch (IOException e) {
                // This message is returned as the result and goes through loadThisPage like a
                // reply, so it reaches the same error handling.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first; any exception from parsing or view updates ends in
            // the toast instead of stopping the activity.
            try {
                if (mDialog.isShowing()) mDialog.dismiss();
                loadThisPage(result);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time..", Toast.LENGTH_LONG).show();
            }
        }


        /**
         * Flattens the reply into a tag-to-text map, copies the settings into ospinner_information
         * and decides, from iResult and spin_flag, whether to show the wheel, the already-spun or
         * weekday message, or an error.
         */
        private void loadThisPage(String result) {

            String err_msg = "";
            RRHash hashmap = new RRHash();
            Boolean blAlreadySpun = false;
            Boolean blFrequency_day = false;    // added for DOW validate feature
            // Stays null; setting it on the ring removes touch handling, so the wheel can't be
            // turned while a message is shown.
            View.OnTouchListener wheelTouchListener = null;         // no touch handling on the spin wheel

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(result); // getting DOM element

            // Each element child of every GetGameWSMemResult becomes one entry keyed by its tag
            // name; text nodes such as whitespace between tags are skipped.
            NodeList nl = doc.getElementsByTagName("GetGameWSMemResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList children = e.getChildNodes();
                for (int c = 0; c < children.getLength(); c++) {
                    if (!(children.item(c) instanceof Element)) continue;
                    Element child = (Element) children.item(c);
                        hashmap.put(child.getTagName(), parser.getValue(e, child.getTagName()));
                }
            }

            // The error text depends on how far the reply got: an empty map, a map without
            // iResult, or an iResult other than 1, 60 and 61.
            if (hashmap.size() > 0) {
                if (hashmap.get("iResult") != null) {
                    //retrieve all saved parms
                    ospinner_information.spin_pt = (String) hashmap.get("spin_pt");
                    ospinner_information.spin_disc = (String) hashmap.get("spin_disc");
                    ospinner_information.spin_spinagain = (String) hashmap.get("spin_spinagain");

                    ospinner_information.spin_instr  = (String) hashmap.get("spin_instr");
                    ospinner_information.spin_congrt  = (String) hashmap.get("spin_congrt");
                    ospinner_information.spin_alreadyspun = (String) hashmap.get("spin_alreadyspun");
                    // more
                    ospinner_information.spin_topwords = (String) hashmap.get("spin_topwords");
                    ospinner_information.spin_frequency = (String) hashmap.get("spin_frequency");
                    ospinner_information.spin_frequency_3_dow = (String) hashmap.get("spin_frequency_3_dow");
                    ospinner_information.spin_frequency_3_dow_wrong = (String) hashmap.get("spin_frequency_3_dow_wrong");
                    ospinner_information.spin_sm_link = (String) hashmap.get("spin_sm_link");
                    ospinner_information.spin_sm_img_link = (String) hashmap.get("spin_sm_img_link");
                    // wedges 1 - 12
                    ospinner_information.spin_w1 = (String) hashmap.get("spin_w1_offer");
                    ospinner_information.spin_w1_usepromo = (String) hashmap.get("spin_w1_usepromo");
                    ospinner_information.spin_w2 = (String) hashmap.get("spin_w2_offer");
                    ospinner_information.spin_w2_usepromo = (String) hashmap.get("spin_w2_usepromo");
                    ospinner_information.spin_w3 = (String) hashmap.get("spin_w3_offer");
                    ospinner_information.spin_w3_usepromo = (String) hashmap.get("spin_w3_usepromo");
                    ospinner_information.spin_w4 = (String) hashmap.get("spin_w4_offer");
                    ospinner_information.spin_w4_usepromo = (String) hashmap.get("spin_w4_usepromo");
                    ospinner_information.spin_w5 = (String) hashmap.get("spin_w5_offer");
                    ospinner_information.spin_w5_usepromo = (String) hashmap.get("spin_w5_usepromo");
                    ospinner_information.spin_w6 = (String) hashmap.get("spin_w6_offer");
                    ospinner_information.spin_w6_usepromo = (String) hashmap.get("spin_w6_usepromo");
                    ospinner_information.spin_w7 = (String) hashmap.get("spin_w7_offer");
                    ospinner_information.spin_w7_usepromo = (String) hashmap.get("spin_w7_usepromo");
                    ospinner_information.spin_w8 = (String) hashmap.get("spin_w8_offer");
                    ospinner_information.spin_w8_usepromo = (String) hashmap.get("spin_w8_usepromo");
                    ospinner_information.spin_w9 = (String) hashmap.get("spin_w9_offer");
                    ospinner_information.spin_w9_usepromo = (String) hashmap.get("spin_w9_usepromo");
                    ospinner_information.spin_w10 = (String) hashmap.get("spin_w10_offer");
                    ospinner_information.spin_w10_usepromo = (String) hashmap.get("spin_w10_usepromo");
                    ospinner_information.spin_w11 = (String) hashmap.get("spin_w11_offer");
                    ospinner_information.spin_w11_usepromo = (String) hashmap.get("spin_w11_usepromo");
                    ospinner_information.spin_w12 = (String) hashmap.get("spin_w12_offer");
                    ospinner_information.spin_w12_usepromo = (String) hashmap.get("spin_w12_usepromo");
                    // wedge custom disclaimer 1 - 12
                    ospinner_information.spin_w1_disc_cust_flag = (String) hashmap.get("spin_w1_dc");
                    ospinner_information.spin_w1_disc_cust_txt = (String) hashmap.get("spin_w1_dc_txt");
                    ospinner_information.spin_w2_disc_cust_flag = (String) hashmap.get("spin_w2_dc");
                    ospinner_information.spin_w2_disc_cust_txt = (String) hashmap.get("spin_w2_dc_txt");
                    ospinner_information.spin_w3_disc_cust_flag = (String) hashmap.get("spin_w3_dc");
                    ospinner_information.spin_w3_disc_cust_txt = (String) hashmap.get("spin_w3_dc_txt");
                    ospinner_information.spin_w4_disc_cust_flag = (String) hashmap.get("spin_w4_dc");
                    ospinner_information.spin_w4_disc_cust_txt = (String) hashmap.get("spin_w4_dc_txt");
                    ospinner_information.spin_w5_disc_cust_flag = (String) hashmap.get("spin_w5_dc");
                    ospinner_information.spin_w5_disc_cust_txt = (String) hashmap.get("spin_w5_dc_txt");
                    ospinner_information.spin_w6_disc_cust_flag = (String) hashmap.get("spin_w6_dc");
                    ospinner_information.spin_w6_disc_cust_txt = (String) hashmap.get("spin_w6_dc_txt");
                    ospinner_information.spin_w7_disc_cust_flag = (String) hashmap.get("spin_w7_dc");
                    ospinner_information.spin_w7_disc_cust_txt = (String) hashmap.get("spin_w7_dc_txt");
                    ospinner_information.spin_w8_disc_cust_flag = (String) hashmap.get("spin_w8_dc");
                    ospinner_information.spin_w8_disc_cust_txt = (String) hashmap.get("spin_w8_dc_txt");
                    ospinner_information.spin_w9_disc_cust_flag = (String) hashmap.get("spin_w9_dc");
                    ospinner_information.spin_w9_disc_cust_txt = (String) hashmap.get("spin_w9_dc_txt");
                    ospinner_information.spin_w10_disc_cust_flag = (String) hashmap.get("spin_w10_dc");
                    ospinner_information.spin_w10_disc_cust_txt = (String) hashmap.get("spin_w10_dc_txt");
                    ospinner_information.spin_w11_disc_cust_flag = (String) hashmap.get("spin_w11_dc");
                    ospinner_information.spin_w11_disc_cust_txt = (String) hashmap.get("spin_w11_dc_txt");
                    ospinner_information.spin_w12_disc_cust_flag = (String) hashmap.get("spin_w12_dc");
                    ospinner_information.spin_w12_disc_cust_txt = (String) hashmap.get("spin_w12_dc_txt");

                    err_msg = "Unable to retrieve information at this time.\n\n  Please try again later";
                    // "1" takes spin_flag from the reply, "60" sets blAlreadySpun, "61" sets
                    // blFrequency_day, and any other code keeps a generic error text.
                    if (hashmap.get("iResult").equals("1")) {

                        ospinner_information.spin_flag = (String) hashmap.get("spin_flag");
                    }
                    else if (hashmap.get("iResult").equals("60")) {
                        // Already spun for the day
                        blAlreadySpun = true;
                    }
                    else if (hashmap.get("iResult").equals("61")) {
                        // Error message for Frequency Day of the Week
                        blFrequency_day = true;
                    }
                    else {
                        err_msg = "Unable to display information at this time.\n\n  Please try again later";
                    }
                } else {
                    err_msg = "Unable to retrieve information at this time.\n\n  Please try again later.";
                }
            } else {
                err_msg = "Unable to display information at this time.\n\n  Please try again later.";
            }

            // spin_flag starts as "N" and changes only when iResult is "1", so every other outcome
            // lands in the else branch with the wheel disabled.
            if (ospinner_information.spin_flag.equals("Y")) {

                // Retrieve the information OK
                // show appropriate buttons enabled and layout
                setTitle(ospinner_information.spin_pt);
                findViewById(R.id.rrspin_layout2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.gamerrspin_topwords)).setText(ospinner_information.spin_topwords);
                findViewById(R.id.gamerrspin_topwords).setVisibility(View.VISIBLE);
                // underline the help link
                ((TextView) findViewById(R.id.rrpsin_help)).setPaintFlags(((TextView) findViewById(R.id.rrpsin_help)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                findViewById(R.id.rrspin_offer_congrat).setVisibility(View.GONE);
            } else {
                // Already spun or wrong weekday: the message replaces the offer text, the wheel is
                // dimmed and detached, and no toast is shown.
                if (blAlreadySpun==true || blFrequency_day==true) {
                    findViewById(R.id.rrspin_layoutoffer1).setVisibility(View.VISIBLE);
                    findViewById(R.id.rrspin_layoutoffer2).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setText(ospinner_information.spin_alreadyspun);
                    if (blFrequency_day==true) {
                        ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setText(ospinner_information.spin_frequency_3_dow_wrong);
                    }
                    findViewById(R.id.rrspin_offer_mainoffer).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setTextSize((float) 16);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setTypeface(null, Typeface.ITALIC);
                    ((TextView) findViewById(R.id.rrspin_offer_expires)).setText("");
                    findViewById(R.id.rrspin_offer_disclaimer).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_expires).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_spinagain).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_swipetospin).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_congrat).setVisibility(View.GONE);
                    findViewById(R.id.rrpsin_help).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_image_ring).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_image_ticker).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_swipetospin).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_image_ring).setOnTouchListener(wheelTouchListener);
                } else {

                    // This it to capture other error codes like offer not available etc.
                    findViewById(R.id.rrspin_layoutoffer1).setVisibility(View.VISIBLE);
                    findViewById(R.id.rrspin_layoutoffer2).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setText(err_msg);
                    findViewById(R.id.rrspin_offer_mainoffer).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setTextSize((float) 16);
                    ((TextView) findViewById(R.id.rrspin_offer_mainoffer)).setTypeface(null, Typeface.ITALIC);
                    ((TextView) findViewById(R.id.rrspin_offer_expires)).setText("");
                    findViewById(R.id.rrspin_offer_disclaimer).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_expires).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_spinagain).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_swipetospin).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_offer_congrat).setVisibility(View.GONE);
                    findViewById(R.id.rrpsin_help).setVisibility(View.GONE);
                    findViewById(R.id.rrspin_image_ring).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_image_ticker).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_swipetospin).setAlpha(Float.valueOf(".2"));
                    findViewById(R.id.rrspin_image_ring).setOnTouchListener(wheelTouchListener);

                    Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // for Redemption
    private class InfoDownLoadTask_spinredeem extends AsyncTask<String, Void, String> {

        Activity activity = null;
        ProgressDialog mDialog;
        /**
         * Default wedge; the constructor always replaces it with the value from doOfferShow.
         */
        String myWedgeNumber = "1";

        public InfoDownLoadTask_spinredeem(Activity myact, String wedgeNumber) {
            this.activity = myact;
            this.myWedgeNumber = wedgeNumber;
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

            MRRConnection conn = new MRRConnection();
            // The wedge number becomes f3 of the POST envelope.
            String xml = generateXMLForPOSTGameWSMem(CorpMemberInfo.getInstance().corpMemAPPMIX, CorpMemberInfo.getInstance().MERCHANT_ID, myWedgeNumber);
            try {
                return conn.downloadUrl(mUrl3, xml);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (mDialog.isShowing()) mDialog.dismiss();
                loadThisPage(result);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        @SuppressWarnings("deprecation")
        private void loadThisPage(String result) {
            String expDate = "";
            String disDesc = "";

            RRHash hashmap = new RRHash();

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(result); // getting DOM element

            NodeList nl = doc.getElementsByTagName("POSTGameWSMemResult");

            // Disable the ring wheel that it spun that particular day
            ImageView ivBase = (ImageView) myACT.findViewById(R.id.rrspin_image_ring);
            // Detached before the reply is examined, so the wheel stays locked even when the reply
            // can't be read.
            ivBase.setOnTouchListener(null);

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList children = e.getChildNodes();
                for (int c = 0; c < children.getLength(); c++) {
                    if (!(children.item(c) instanceof Element)) continue;
                    Element child = (Element) children.item(c);
                    hashmap.put(child.getTagName(), parser.getValue(e, child.getTagName()));
                }
            }

            // Toast text for the end of this method; only a successful iResult of "1" clears it.
            // An empty map or a map without iResult keeps this default.
            String win_default = "Unable to retrieve information at this time.  Please try again later.";
            if (hashmap.size() > 0) {
                if (hashmap.get("iResult") != null) {
                    // The close button appears for any reply that carries an iResult, whatever its
                    // value.
                    Button myBtn = (Button) myACT.findViewById(R.id.rrspin_btn_offer_close);
                    myBtn.setVisibility(View.VISIBLE);
                    if (hashmap.get("iResult").equals("1")) {
                        String awardDesc = (String) hashmap.get("promoDesc");

                        // usesPromo "1" shows expiry, promo code, disclaimer and congratulations;
                        // any other value hides the expiry and disclaimer.
                        if (hashmap.get("usesPromo").equals("1")) {
                            expDate = (String) hashmap.get("promoEXPDate");

                            TextView myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
                            myTextView.setText(expDate);

                            // Replaces the bare date set on the same view just above, so the view
                            // ends up with "Expires:\n " followed by the date.
                            String expires_txt = String.format("Expires:\n %s", expDate);
                            String promoCode = (String) hashmap.get("promoCode");
                            String custom_disclaimer_flag = (String) hashmap.get("custdic_flag");     // "1" when this wedge uses a custom disclaimer
                            String custom_disclaimer_txt = (String) hashmap.get("custdic_txt");   // the custom disclaimer text

                            // this page will display custom disclaimer where appropriate for wedges that have it set
                            if (custom_disclaimer_flag.equals("1")) {
                                disDesc = custom_disclaimer_txt;
                            } else {
                                disDesc = ospinner_information.spin_disc;                 // this is the default disclaimer in effect
                            }
                            ((TextView)myACT.findViewById(R.id.rrspin_offer_disclaimer)).setText(disDesc);
                            ((TextView)myACT.findViewById(R.id.rrspin_offer_promoCode)).setText(String.format("Promo Code:\n %s", promoCode));
                            ((TextView)myACT.findViewById(R.id.rrspin_offer_expires)).setText(expires_txt);
                            ((TextView)myACT.findViewById(R.id.rrspin_offer_congrat)).setText(ospinner_information.spin_congrt);
                            findViewById(R.id.rrspin_offer_expires).setVisibility(View.VISIBLE);
                            findViewById(R.id.rrspin_offer_congrat).setVisibility(View.VISIBLE);
                            findViewById(R.id.rrspin_offer_disclaimer).setVisibility(View.VISIBLE);
                            findViewById(R.id.rrspin_offer_promoCode).setVisibility(View.VISIBLE);
                        }
                        else {
                            TextView myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
                            myTextView.setText("");
                            myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_disclaimer);
                            myTextView.setVisibility(View.GONE);
                            findViewById(R.id.rrpsin_help).setVisibility(View.GONE);

                            myTextView = (TextView) myACT.findViewById(R.id.rrspin_offer_expires);
                            myTextView.setVisibility(View.GONE);
                        }

                        // Cleared so the toast at the end is skipped after a successful spin.
                        win_default = "";

                        ((TextView)myACT.findViewById(R.id.rrspin_offer_mainoffer)).setText(awardDesc);
                        findViewById(R.id.rrspin_offer_mainoffer).setVisibility(View.VISIBLE);
                        ((TextView)myACT.findViewById(R.id.rrspin_offer_spinagain)).setText(ospinner_information.spin_spinagain);
                        findViewById(R.id.rrspin_offer_spinagain).setVisibility(View.VISIBLE);
                        findViewById(R.id.rrspin_swipetospin).setVisibility(View.GONE);

                        // Write the last spun date into the preferences
                        SharedPreferences sharedPrefspinner  = getSharedPreferences(CorpInfo.getInstance().CorpMemSavedItem(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = null;
                        editor = sharedPrefspinner.edit();
                        editor.putString("spin_spinned_date" , dateToUse2);
                        editor.apply();
                    } else {
                        // If Already spun
                        if ((hashmap.get("iResult").equals("60")) || (hashmap.get("iResult").equals("61"))) {
                            if (hashmap.get("iResult").equals("61")) {
                                win_default = ospinner_information.spin_frequency_3_dow_wrong;
                                ((TextView)myACT.findViewById(R.id.rrspin_offer_mainoffer)).setText(ospinner_information.spin_frequency_3_dow_wrong);
                            } else {
                                win_default = ospinner_information.spin_alreadyspun;
                                ((TextView)myACT.findViewById(R.id.rrspin_offer_mainoffer)).setText(ospinner_information.spin_alreadyspun);
                            }
                            ((TextView)myACT.findViewById(R.id.rrspin_offer_expires)).setText("");
                            findViewById(R.id.rrspin_offer_disclaimer).setVisibility(View.GONE);
                            findViewById(R.id.rrspin_offer_expires).setVisibility(View.GONE);
                            findViewById(R.id.rrspin_offer_mainoffer).setVisibility(View.VISIBLE);
                            findViewById(R.id.rrspin_offer_spinagain).setVisibility(View.GONE);
                            findViewById(R.id.rrspin_swipetospin).setVisibility(View.GONE);
                            findViewById(R.id.rrpsin_help).setVisibility(View.GONE);

                            // Disable the ring wheel that it spun that particular day
                            ivBase = (ImageView) myACT.findViewById(R.id.rrspin_image_ring);
                            ivBase.setOnTouchListener(null);

                        }
                        else {
                            // Any other code shows only this toast; the offer fields keep what
                            // they had.
                            win_default = "Unable to determine your spin.  Please try again later.";
                        }
                    }
                }
            }

            // show appropriate message if data was retrieved
            if (!win_default.equals(""))
                Toast.makeText(getApplicationContext(), win_default, Toast.LENGTH_LONG).show();
        }
    }

    //New ToolBar support
    private void DoMenuBar() {
        // Needs the layout from setContentView; the merchant name is trimmed before it becomes the
        // title.
        Toolbar myToolbar = (Toolbar) myACT.findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpMemberInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        // The up arrow sends its item to onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Any toolbar item closes this screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Every toolbar item, the up arrow included, closes the screen and reports the event as
        // handled.
        myACT.finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly through finish.
        myACT.finish();
    }

}
