/*
 * Shows one station map image full-screen in a zoomable view. Its address and title come from the
 * intent extras that WebViewActivity sets. The custom action-bar view is inflated directly,
 * keeping the back button and title and hiding the map button. Universal Image Loader fetches the
 * image, and its listener shows the progress bar while loading and hides it on completion, failure
 * or cancellation. ImageLoader.getInstance() must already be initialised elsewhere, or
 * displayImage will not work.
 */
package com.obteza.smrtconnect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.view.ZoomableImageView;

import sg.com.smrt.smrtconnect.R;

public class ZoomableFullImageActivity extends AppCompatActivity implements View.OnClickListener {
    private String strTitle = "";
    private String strImageUrl = "";

    private ZoomableImageView imageView;
    private ProgressBar progressBarImage;
    private ImageLoader imageLoader;

    /**
     * layoutMap is only looked up so it can be hidden. This screen does not open a map.
     */
    private LinearLayout layoutBack, layoutMap;
    @Override
    public void onClick(View view) {
        // Only the back layout registers this listener, and it closes the screen.
        if (view.getId() == R.id.layoutBack) {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.layout_fullimage);

        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(getClass().getName());

        Intent mIntent = getIntent();
        if(mIntent!=null){
            // Both values come from WebViewActivity's map click. getStringExtra returns null when
            // a key is missing, so the title would then show as "null Station".
            strTitle = mIntent.getStringExtra("Title");
            strImageUrl = mIntent.getStringExtra("ImageUrl");
        }

        // getSupportActionBar returns null when the theme has no action bar, and the calls below
        // assume one exists.
        ActionBar actionBar = getSupportActionBar();
        // The standard home, up and title displays are turned off so that only the custom view
        // shows.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        View v = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
        actionBar.setCustomView(v);

        layoutBack = (LinearLayout) v.findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(this);

        layoutMap = (LinearLayout) v.findViewById(R.id.layoutMap);
        layoutMap.setVisibility(View.GONE);

        TextView lblActionBarTitle = (TextView) v.findViewById(R.id.lblActionBarTitle);
        // " Station" is always appended here, whereas WebViewActivity appends it only for PDF
        // pages.
        lblActionBarTitle.setText(strTitle + " Station");

        progressBarImage = (ProgressBar) findViewById(R.id.progressBarImage);
        // The progress bar stays hidden until onLoadingStarted makes it visible.
        progressBarImage.setVisibility(View.GONE);
        imageView = (ZoomableImageView)findViewById(R.id.zoomableImage);

        imageLoader = ImageLoader.getInstance();
        // The image is loaded asynchronously into the zoomable view. Of the four callbacks, only
        // the started one shows the progress bar, and a failure displays no message to the user.
        imageLoader.displayImage(strImageUrl, imageView, new ImageLoadingListener()
        {
            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                progressBarImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                progressBarImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                progressBarImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                progressBarImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Event", String.valueOf(item.getItemId()));
        switch (item.getItemId()) {
            // The home item closes the screen, the same as the back layout.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
