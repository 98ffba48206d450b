/*
 * Tests the member home screen and the MGenWeb page viewer. The home screen's WebView posts the
 * member's web key to the merchant site, and its WebViewClient turns special page links into
 * Android intents. A custom WebView shadow records each load as "GET url" or "POST url body". The
 * test replays those requests against the test server with fetch to get the HTML the WebView would
 * show, then pulls links and script-call arguments out of it with regular expressions. Links go
 * through the client's shouldOverrideUrlLoading and the started intents are checked, while calls
 * on the PPMIRR3RD JavaScript interface are made directly.
 */
package com.prisatia.rrlib2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 6 and 7: the member's home page (MHome) on the stand-in's site, its links and script calls; MGenWeb. */
@Config(shadows = MHomeTest.RecordingWebView.class)
public class MHomeTest extends AppTest {
    /**
     * Web key that open logs in with and that the page must post as cmwm.
     */
    private static final String WEBKEY = "3e8d1c6b9a2f4e5d7c0b8a6f1e2d3c4b";
    /**
     * Site base with a trailing slash, so page names append directly, for example WEB +
     * "mhome1.aspx".
     */
    private static final String WEB = Constants.StringConstant.MERCHANT_URL_WEB3.value() + "/";
    /**
     * Set by open and used by route, js and addEventFromPage, so every test calls open first.
     */
    private MHome mhome;
    private WebView webView;
    private RecordingWebView web;

    /** Robolectric's WebView keeps no POST: this one notes each request as "GET url" or "POST url body". */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Kept in load order; index 0 is MHome's first GET and index 1 the POST that follows it.
         */
        final List<String> requests = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            requests.add("GET " + url);
            // Passing the call on keeps the shadow's own record, which getLastLoadedUrl reads in
            // the MGenWeb test.
            super.loadUrl(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // The body is decoded as UTF-8 text, giving entries such as "POST <url> cmwm=<key>".
            requests.add("POST " + url + " " + new String(body, UTF_8));
        }
    }

    @Test
    public void homePostsTheWebKeyAndShowsTheMembersPage() throws Exception {
        String page = open();
        // MHome first loads the page without a key, then posts the key to the same address.
        assertEquals(Arrays.asList("GET " + WEB + "mhome1.aspx", "POST " + WEB + "mhome1.aspx cmwm=" + WEBKEY),
                web.requests.subList(0, 2));
        assertTrue(page, page.contains("Welcome, Jane!"));
        // The argument is taken from the page's own script call, so the toast text comes from the
        // server's page.
        js().showPPMIRDmsg(args(page, "showPPMIRDmsg").get(0));
        assertEquals("Thanks for being a member, Jane!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePagesLinksStartTheirScreens() throws Exception {
        Map<String, Intent> started = new HashMap<>();
        for (String link : links(open())) {
            // handled must be true exactly when an intent was started, and the assertion message
            // names the failing link.
            boolean handled = route(link);
            Intent intent = shadowOf(mhome).getNextStartedActivity();
            assertEquals(link, intent != null, handled);
            // Keys are the bare page name: the regex removes everything up to the last slash and
            // any query, so WEB + "ilinkin.html?iil=x" becomes "ilinkin.html".
            started.put(link.replaceAll(".*/|\\?.*", ""), intent);
        }
        assertEquals(ReceiptCapture.class.getName(), started.get("itreceiptscan.html").getComponent().getClassName());
        assertEquals(GameRRSpin.class.getName(), started.get("itspin.html").getComponent().getClassName());
        assertEquals(MEvisit.class.getName(), started.get("itevisit.html").getComponent().getClassName());
        assertEquals(MGiftCard1Activity.class.getName(), started.get("itgc.html").getComponent().getClassName());
        // The events page is not intercepted, so its map entry holds a null intent.
        assertNull(started.get("mevents1a.aspx"));
        assertEquals("https://www.facebook.com/SamplePage/", started.get("itfb.html").getDataString());
        assertEquals(Intent.ACTION_VIEW, started.get("ilinkout.html").getAction());
        assertEquals("https://www.example.com/specials", started.get("ilinkout.html").getDataString());
        assertEquals(MGenWeb.class.getName(), started.get("ilinkin.html").getComponent().getClassName());
        assertEquals(WEB + "about.html", started.get("ilinkin.html").getStringExtra("MERCHANTWEBPAGE"));
        assertEquals(Intent.ACTION_DIAL, started.get("ilinkph.html").getAction());
        assertEquals("tel:5555550199", started.get("ilinkph.html").getDataString());
        // The email link starts a chooser, and the ACTION_SEND intent is wrapped inside it.
        Intent mail = started.get("ilinkem.html").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@samplerewardscafe.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // the same page names on another host are left to the WebView
        assertFalse(route("https://www.example.com/itspin.html"));
        assertNull(shadowOf(mhome).getNextStartedActivity());
    }

    @Test
    public void linksWithNoWebAddressOrNoLinkAreLeftToTheWebView() throws Exception {
        open();
        assertFalse(route("tel:5555550199"));
        assertFalse(route(WEB + "ilinkout.html"));
        assertFalse(route(WEB + "ilinkin.html?iil="));
        assertNull(shadowOf(mhome).getNextStartedActivity());
    }

    @Test
    public void ireloadRepostsTheKeyTwiceThenLogsOut() throws Exception {
        open();
        // fetch does not follow redirects, so the redirect target is returned.
        String reload = fetch("GET " + WEB + "mhome1.aspx"); // no key or session: redirected to ireload.html
        assertEquals(WEB + "ireload.html", reload);
        // open made the first POST, so the two reloads bring the count to 2 and then 3.
        for (int posts = 2; posts <= 3; posts++) {
            assertTrue(route(reload));
            assertEquals("POST " + WEB + "mhome1.aspx cmwm=" + WEBKEY, web.requests.get(web.requests.size() - 1));
            assertEquals(posts, web.requests.stream().filter(r -> r.startsWith("POST")).count());
            assertFalse(mhome.isFinishing());
        }
        // A third reload posts nothing more, finishes MHome and records the member as logged out.
        assertTrue(route(reload));
        assertEquals(3, web.requests.stream().filter(r -> r.startsWith("POST")).count());
        assertTrue(mhome.isFinishing());
        assertFalse(CorpMemberInfo.getInstance().isLoggedIn);
        assertEquals("N", context.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0)
                .getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), ""));
    }

    @Test
    public void anEventOnTheEventsPageGoesToTheCalendar() throws Exception {
        String eventsLink = links(open()).stream().filter(l -> l.contains("mevents1a.aspx")).findFirst().get();
        // Called before the events link has gone through the client, so no dialog appears.
        addEventFromPage("EVT1001"); // not on the events page: nothing happens
        assertNull(ShadowDialog.getLatestDialog());
        // The events link passes through the client unhandled before the event key taken from that
        // page is sent.
        assertFalse(route(eventsLink));
        addEventFromPage(args(fetch("GET " + eventsLink), "showPPMIRDaddC1").get(0));
        waitFor(() -> shadowOf(mhome).peekNextStartedActivity() != null);
        Intent cal = shadowOf(mhome).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, cal.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, cal.getData());
        assertEquals("Live Jazz Night", cal.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Sample Rewards Cafe Downtown", cal.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Times are compared in whole minutes, and Calendar months count from 0, so month 10 is
        // November.
        assertEquals(minute(2030, 10, 14, 19, 0), cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 60000);
        assertEquals(minute(2030, 10, 14, 21, 30), cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) / 60000);

        addEventFromPage("EVT9999");
        // An unknown key ends with the dialog closed, a toast and no calendar intent.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("We are to complete your request, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mhome).getNextStartedActivity());
    }

    @Test
    public void mGenWebShowsItsPageAndHandsPdfsToAViewer() throws Exception {
        route(links(open()).stream().filter(l -> l.contains("ilinkin.html")).findFirst().get());
        // MGenWeb is built from the intent the in-site link started, so it gets the page named in
        // MERCHANTWEBPAGE.
        MGenWeb gen = Robolectric.buildActivity(MGenWeb.class, shadowOf(mhome).getNextStartedActivity()).setup().get();
        WebView genView = gen.findViewById(R.id.mgen_web_web1);
        assertEquals(WEB + "about.html", shadowOf(genView).getLastLoadedUrl());
        // The first link on the about page is the PDF address.
        String pdf = links(fetch("GET " + WEB + "about.html")).get(0);
        assertTrue(shadowOf(genView).getWebViewClient().shouldOverrideUrlLoading(genView, pdf));
        Intent viewer = shadowOf(gen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(pdf), viewer.getData());
        assertEquals("application/pdf", viewer.getType());

        Intent empty = new Intent(context, MGenWeb.class).putExtra("MERCHANTWEBPAGE", "");
        // An empty page name makes MGenWeb finish during create.
        assertTrue(Robolectric.buildActivity(MGenWeb.class, empty).create().get().isFinishing());
    }

    /** Opens MHome for Jane and returns the page the stand-in answers to the WebView's POST. */
    private String open() throws Exception {
        logIn("9f2c4e7a1b3d5f60718293a4b5c6d7e8", WEBKEY);
        mhome = Robolectric.buildActivity(MHome.class).setup().get();
        webView = mhome.findViewById(R.id.mhome_web1);
        web = Shadow.extract(webView);
        return fetch(web.requests.get(1));
    }

    private boolean route(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private MHome.WebAppInterface js() {
        return (MHome.WebAppInterface) web.getJavascriptInterface("PPMIRR3RD");
    }

    /** The page's add-event call, made as the WebView makes it: on its own bridge thread. */
    private void addEventFromPage(String eventKey) throws InterruptedException {
        // The interface method runs on its own thread and the join waits for it; idling the main
        // looper then runs anything it posted to the UI thread.
        Thread bridge = new Thread(() -> js().showPPMIRDaddC1(eventKey));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's answer to a request ("GET url" or "POST url body"), or where it redirects. */
    private static String fetch(String request) throws Exception {
        // Splits into at most three parts, so a POST body that contains spaces stays whole.
        String[] r = request.split(" ", 3);
        HttpURLConnection c = (HttpURLConnection) new URL(r[1]).openConnection();
        // Redirects are not followed, so a 302 yields its Location header and any other code
        // yields the body.
        c.setInstanceFollowRedirects(false);
        if (r[0].equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().write(r[2].getBytes(UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private static List<String> links(String html) {
        return find(html, "href=\"([^\"]*)\"");
    }

    private static List<String> args(String html, String function) {
        // Arguments appear HTML-escaped, as function(&#39;value&#39;); the lazy group stops at the
        // first closing quote.
        return find(html, function + "\\(&#39;(.*?)&#39;\\)");
    }

    private static List<String> find(String html, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(html);
        while (m.find()) {
            // &amp; is turned back into &, so links with several query parameters can be
            // requested.
            found.add(m.group(1).replace("&amp;", "&"));
        }
        return found;
    }

    private static long minute(int year, int month, int day, int hour, int min) {
        Calendar c = Calendar.getInstance();
        // clear resets every field, including seconds and milliseconds, so the result is an exact
        // minute in the default time zone.
        c.clear();
        c.set(year, month, day, hour, min);
        return c.getTimeInMillis() / 60000;
    }
}
