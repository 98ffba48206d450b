/*
 * Shows the page named by the MERCHANTWEBPAGE launch extra in an in-app WebView, under a toolbar
 * titled with the trimmed merchant name. Link clicks stay inside the WebView, except URLs ending
 * in .pdf, which go to an external viewer. Back, the toolbar up button and the notifications tab
 * all finish the activity, while the home tab starts MHome.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class MGenWeb extends AppCompatActivity {
    WebView mWebView;
    private Activity myACT;
    /**
     * Overwritten from the launch extra in onCreate before it is used.
     */
    private String gotoWebPage = "https://www.loyalty-site.example";

    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Home starts MHome with CLEAR_TOP, which removes activities above an existing MHome
            // in the task; this activity is not finished explicitly.
            if (item.getItemId() == R.id.navigation_home) {


                Intent intent = new Intent(getApplicationContext(), MHome.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.navigation_notifications) {

                // The notifications tab simply closes this screen, returning to whatever launched
                // it.
                myACT.finish();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgen_web);

        myACT = this;

        mWebView = (WebView) findViewById(R.id.mgen_web_web1);
        Bundle extras = getIntent().getExtras();
        // getExtras and getString return null when the extra is missing, so callers must supply a
        // non-null MERCHANTWEBPAGE value; an empty string closes the screen below.
        gotoWebPage = extras.getString("MERCHANTWEBPAGE");

        DoMenuBar();

        BottomNavigationView mynav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mynav.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // Checked after the toolbar and navigation are set up, so an empty address finishes the
        // activity before the WebView is configured or loaded.
        if (gotoWebPage.equals("")) {
            finish();
            return;
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.loadUrl(gotoWebPage);

        // Form data is neither saved nor kept from earlier sessions.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearFormData(); // Webkit

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The method always returns true, so every navigation is handled here: PDFs open
                // through ACTION_VIEW with the application/pdf type, and any other URL loads into
                // this same WebView.
                if (urlIsPDF(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No application can handle this request. Please install a PDF viewer, or check your Download app.
                        Toast.makeText(getApplicationContext(), "Unable to display pdf file.", Toast.LENGTH_LONG).show();
                    }
                } else {mWebView.loadUrl(url);}
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes cookies to persistent storage after each page, so they are kept if the
                // process ends.
                CookieManager.getInstance().flush();
            }
        });
    }

    /**
     * Case-sensitive suffix test: "menu.pdf" matches, but "menu.PDF" and "menu.pdf?v=2" do not.
     */
    public boolean urlIsPDF(String urlTemp) {
        return urlTemp.endsWith(".pdf");
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Exceptions from the WebView are ignored so the lifecycle call still completes;
            // onResume does the same.
            mWebView.onPause();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mWebView.onResume();
        } catch (Exception ex) {

        }
    }

    /**
     * Needs merchantName set on the Merchant singleton; the up arrow it enables is handled in
     * onOptionsItemSelected.
     */
    private void DoMenuBar() {
        Toolbar mToolbar = (Toolbar) myACT.findViewById(R.id.my_toolbar);
        mToolbar.setTitle(Merchant.getInstance().merchantName.trim());

        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Every menu item, including the up arrow, closes the screen.
            default:
                myACT.finish();
                return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of going back through the WebView's page history.
        myACT.finish();
    }


}
