/*
 * Shows the About screen. It first turns on edge-to-edge layout and applies the standard insets to
 * the content view. It then records a page view under the class name, sets the custom action bar
 * title, and fills two labels with the app name and the installed package's versionName.
 */
package com.obteza.smrtconnect;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;

import sg.com.smrt.smrtconnect.R;

/**
 * About screen from the drawer: the app's name and its version.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_about);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
		FlurryHelper.logPageViews(getClass().getName());
		Helpers.CustomActionBar(this, getSupportActionBar(), "About");

		TextView lblAppName = (TextView) findViewById(R.id.lblAboutAppName);
		lblAppName.setText(R.string.app_name);

		TextView lblVersion = (TextView) findViewById(R.id.lblAboutVersion);
		// If getPackageInfo throws NameNotFoundException, the trace is printed and the version
		// label keeps whatever text the layout gave it.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, a versionName of 2.1 shows as "Version 2.1", and a null versionName
			// shows as "Version null".
			lblVersion.setText("Version " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
