/*
 * Shows a screen with a custom action bar titled "Taxi", logs the page view, and fills a WebView
 * with a page bundled in the app's assets. JavaScript is enabled before the page loads.
 */
package com.obteza.smrtconnect;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;

import sg.com.smrt.smrtconnect.R;

public class TaxiActivity extends AppCompatActivity {
    WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_taxi);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
		FlurryHelper.logPageViews(getClass().getName());
		Helpers.CustomActionBar(this, getSupportActionBar(), "Taxi");

        mWebView = (WebView) this.findViewById(R.id.mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl("file:///android_asset/html/book-a-taxi.html");
	}

}
