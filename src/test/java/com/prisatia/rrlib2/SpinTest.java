/*
 * Robolectric tests of GameRRSpin that run against the server's seeded data. open() builds the
 * activity and waits for its first dialog to close. Each test then either synthesizes a real touch
 * swipe with fling() or builds the activity's private FlingRunnable by reflection. It compares the
 * TextViews on screen with what the server stored for member 100001 and with the server's wheel
 * entries.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Job 10: spin the wheel, opened from MHome's itspin link, against the stand-in server. */
public class SpinTest extends AppTest {

    private GameRRSpin open() {
        logIn("9f2c4e7a1b3d5f60718293a4b5c6d7e8", "3e711345073418d53f54aec8e1139675");
        GameRRSpin game = Robolectric.buildActivity(GameRRSpin.class).setup().get();
        // This assumes the activity has shown a dialog during setup; without one,
        // getLatestDialog() would be null.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return game;
    }

    private static String text(GameRRSpin game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** A swipe across the wheel's upper right, as a finger gives it. */
    private static void fling(View wheel) {
        float w = wheel.getWidth(), h = wheel.getHeight();
        long t = SystemClock.uptimeMillis();
        // The points are fractions of the wheel's size. On a 1000 by 1000 wheel they are
        // (600,100), (750,150), (850,250) and (900,350), an arc across the upper right.
        float[][] path = {{0.6f, 0.1f}, {0.75f, 0.15f}, {0.85f, 0.25f}, {0.9f, 0.35f}};
        for (int i = 0; i < path.length; i++) {
            // The first point is DOWN, the last is UP and the points between are MOVE. Together
            // they form one gesture whose 10 ms spacing gives the wheel a fling speed.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares downTime t, which ties the four events into one gesture stream.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, path[i][0] * w, path[i][1] * h, 0);
            wheel.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void aFlingLandsOnAWedgeThatIsRedeemedAndShown() {
        GameRRSpin game = open();
        assertEquals("Spin the wheel once a day for a prize!", text(game, R.id.gamerrspin_topwords));
        fling(game.findViewById(R.id.rrspin_image_ring));
        // The wait needs both a wedge number on screen and the dialog of the spin request closed.
        // Only then has the server recorded the spin the next lines read.
        waitFor(() -> !text(game, R.id.currentwedge).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        String wedge = text(game, R.id.currentwedge);
        Map<String, String> jane = server.memberByNumber("100001");
        assertEquals(wedge, jane.get("lastSpinWedge"));
        assertEquals(server.wheel.get("spin_w" + wedge + "_offer"), text(game, R.id.rrspin_offer_mainoffer));
        assertEquals("Promo Code:\n " + jane.get("lastPromoCode"), text(game, R.id.rrspin_offer_promoCode));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The app keeps its own copy of the spin day in the shared preferences named by
        // CorpMemSavedItem(), in the same yyyyMMdd form the server uses.
        assertEquals(today, context.getSharedPreferences(CorpInfo.getInstance().CorpMemSavedItem(), Context.MODE_PRIVATE)
                .getString("spin_spinned_date", ""));
    }

    @Test
    public void theSameDayTheWheelShowsAlreadySpunAndTakesNoTouches() {
        // With lastSpinDate already today, the server's spin check answers 60 (already spun) from
        // the moment the activity loads.
        server.memberByNumber("100001").put("lastSpinDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        GameRRSpin game = open();
        assertEquals(server.wheel.get("spin_alreadyspun"), text(game, R.id.rrspin_offer_mainoffer));
        fling(game.findViewById(R.id.rrspin_image_ring));
        // Running the main looper's pending tasks lets any effect of the swipe happen before the
        // empty wedge text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(game, R.id.currentwedge));
    }

    /** Where the wheel comes to rest (its turn in degrees) decides the wedge: the middle of each 30-degree slice. */
    @Test
    public void eachSliceOfTheWheelMapsToItsOwnWedge() throws Exception {
        GameRRSpin game = open();
        // The private inner class's constructor takes the outer GameRRSpin first and then a float.
        // Passing 0f makes run() treat the wheel as already at rest at currentrotation.
        Constructor<?> stopped = Class.forName(GameRRSpin.class.getName() + "$FlingRunnable").getDeclaredConstructor(GameRRSpin.class, float.class);
        stopped.setAccessible(true);
        // The array is indexed by slice: a turn of 0 gives wedge 1, 30 gives 12 and 60 gives 11,
        // down to 330, which gives 2. The numbers fall as the turn grows.
        int[] wedges = {1, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int slice = 0; slice < 12; slice++) {
            game.currentrotation = slice * 30;
            ((Runnable) stopped.newInstance(game, 0f)).run();
            assertEquals("turned " + slice * 30, String.valueOf(wedges[slice]), text(game, R.id.currentwedge));
        }
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
