/*
 * Shows one of two things in a WebView, depending on intent extras: a PDF through an embedded
 * online viewer, or an HTML timing page from the auto-updated files. The title goes into a custom
 * action bar. Its map button opens ZoomableFullImageActivity with an image address built from that
 * title. A blocking progress dialog appears when each page starts loading and closes when it
 * finishes.
 */
package com.obteza.smrtconnect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;

import sg.com.smrt.smrtconnect.R;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener{
    private String strTitle = "";
    private String strURL = "";
    private String htmlName = "";
    /**
     * The encoded PDF address is appended right after this prefix.
     */
    String googleDocs = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
    private WebView webView;

    private LinearLayout layoutMap;
    @Override
    public void onClick(View view) {
        // The map layout is the only view that registers this listener.
        if (view.getId() == R.id.layoutMap) {
            Intent i = new Intent(WebViewActivity.this, ZoomableFullImageActivity.class);
            // The image name is the title plus ".jpg", so the title must match the file name.
            // ZoomableFullImageActivity reads the "ImageUrl" and "Title" keys.
            i.putExtra("ImageUrl", "http://transit-maps.example/map-images/" + strTitle + ".jpg");
            i.putExtra("Title", strTitle);
            startActivity(i);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_webview);

        com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(getClass().getName());

        Intent mIntent = getIntent();
        if(mIntent != null){
            strTitle = mIntent.getStringExtra("Title");
            // The hasExtra checks leave the fields at "" when an extra is absent, which the equals
            // tests below depend on.
            if(mIntent.hasExtra("pdf_url"))
                strURL = mIntent.getStringExtra("pdf_url");
            if (mIntent.hasExtra("LoadHTMLFromAutoUpdate"))
                htmlName = mIntent.getStringExtra("LoadHTMLFromAutoUpdate");
        }

        String pageTitle = strTitle;
        // Only PDF pages get the " Station" suffix, so a title of "X" becomes "X Station".
        if (!strURL.equals(""))
            pageTitle = pageTitle + " Station";

        View v = Helpers.CustomActionBar(this, getSupportActionBar(), pageTitle);
        // The map button is looked up in the action-bar view that Helpers returns, not in the
        // content layout.
        layoutMap = (LinearLayout) v.findViewById(R.id.layoutMap);
        layoutMap.setOnClickListener(this);

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setTitle(getResources().getString(R.string.app_name));
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(false);
        // The user cannot cancel the dialog, so only onPageFinished closes it.
        pDialog.setCancelable(false);

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        Helpers.enableMore(webSettings);
        // A custom client keeps navigation inside the WebView and drives the dialog from page
        // start and finish events.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pDialog.dismiss();
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pDialog.show();
            }
        });

         // If both extras are present, both loads are issued, and the HTML one is issued last.
         if(!strURL.equals("")){
            // The PDF address is encoded as the viewer's url parameter.
            webView.loadUrl(googleDocs + Helpers.encodedURL(strURL));
        }

        if (!htmlName.equals(""))
        {
            // The name is lowercased and placed under the auto-update timing folder, and the
            // string Helpers returns is loaded as a URL.
            webView.loadUrl(Helpers.getHTMLForAutoupdatedFile("autoupdate/mrt-timing/" + htmlName.toLowerCase()));
            webView.setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Event", String.valueOf(item.getItemId()));
        switch (item.getItemId()) {
            // The home item closes the activity and returns to the caller.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
