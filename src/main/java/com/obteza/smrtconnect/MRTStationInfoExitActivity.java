/*
 * Shows the two pictures for one station exit. It fetches them by URL, built from the station and
 * exit names passed in the launching intent. onCreate reads those extras and binds the views, then
 * calls setImages to start both image loads and setAnimation to build the overlay hint animation.
 * The second picture goes to either a plain view or a zoomable view depending on its width. Each
 * time the user moves the zoomable view, the overlay hint restarts.
 */
package com.obteza.smrtconnect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.view.TouchImageView;

import sg.com.smrt.smrtconnect.R;

public class MRTStationInfoExitActivity extends AppCompatActivity {

    ImageView imgTop;
    ImageView imgBtm;
    ImageView imgOverlay;
    TouchImageView imgBtmTouch;
    TextView msgTop;
    TextView msgBtm;
    /**
     * Built once by setAnimation and restarted from onMove: it hides the overlay at once, then
     * fades it back in.
     */
    AnimationSet animOverlay;

    /**
     * Replaced in onCreate by the "station" and "exit" extras; both names form the image file name
     * prefix.
     */
    String stationName = "";
    String exitName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_station_exit_detail);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(getClass().getName());

        Helpers.CustomActionBar(this, getSupportActionBar(), "Exit");

        Intent i = getIntent();
        stationName = i.getStringExtra("station");
        exitName = i.getStringExtra("exit");



        imgTop = (ImageView) findViewById(R.id.img_ased_top);
        msgTop = (TextView) findViewById(R.id.txt_ased_top_msg);
        imgBtmTouch = (TouchImageView) findViewById(R.id.img_ased_btm_touch);
        imgBtm = (ImageView) findViewById(R.id.img_ased_btm);
        imgOverlay = (ImageView) findViewById(R.id.img_touch_overlay);
        msgBtm = (TextView) findViewById(R.id.txt_ased_btm_msg);

        // Every move reported by the zoomable view restarts the overlay animation through
        // onImageTouched.
        imgBtmTouch.setOnTouchImageViewListener(new onImageTouched());

        // Runs after every view is bound, because the load callbacks write to these fields.
        setImages();
        setAnimation();
    }

    protected void setAnimation() {

        //Fade out
        Animation anim1 = new AlphaAnimation(1.0f, 0.0f);
        anim1.setInterpolator(new AccelerateInterpolator());
        anim1.setStartOffset(0);
        // A 1 ms duration makes the fade-out effectively an instant hide.
        anim1.setDuration(1);

        //Fade in
        Animation anim2 = new AlphaAnimation(0.0f, 1.0f);
        anim2.setInterpolator(new AccelerateInterpolator());
        // The fade-in waits 4000 ms from the start and then lasts 1000 ms, so the overlay is fully
        // back about five seconds after the last move.
        anim2.setStartOffset(4000);
        anim2.setDuration(1000);

        // Passing false lets each child animation keep its own interpolator rather than share the
        // set's.
        animOverlay = new AnimationSet(false);
        animOverlay.addAnimation(anim1);
        animOverlay.addAnimation(anim2);
        animOverlay.setRepeatMode(Animation.RESTART);
    }

    protected void setImages() {
        // Stays hidden unless the second picture turns out wide enough to go to the zoomable view.
        imgOverlay.setVisibility(View.INVISIBLE);

        // Spaces become underscores and the text is lowercased; station "Jurong East" with exit
        // "Exit A" gives the prefix "jurong_east_exit_a_".
        String stationNameId = stationName.replace(" ","_").toLowerCase();
        String exitNameId = exitName.replace(" ","_").toLowerCase();

        String filename = stationNameId + "_"+ exitNameId + "_";
        String filepath = "http://exit-images.example/public/img/exit/"+filename;


        // Suffix "1.jpg" is the top picture; on success the bitmap fills imgTop, on failure msgTop
        // shows a notice instead.
        ImageLoader.getInstance().loadImage(filepath+"1.jpg", new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                imgTop.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                msgTop.setText("Image not available");
            }
        });

        ImageLoader.getInstance().loadImage(filepath+"2.jpg", new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Pictures narrower than 1000 pixels go to the plain imgBtm and hide the touch
                // view and overlay; wider ones go to the zoomable view with the overlay shown.
                if(loadedImage.getWidth() < 1000) {
                    imgBtm.setImageBitmap(loadedImage);
                    imgBtmTouch.setVisibility(View.INVISIBLE);
                    imgOverlay.setVisibility(View.INVISIBLE);
                } else {
                    imgOverlay.setVisibility(View.VISIBLE);
                    imgBtmTouch.setImageBitmap(loadedImage);
                    // Setting both limits to the current zoom keeps the scale fixed at whatever
                    // the view shows for the new bitmap.
                    imgBtmTouch.setMaxZoom(imgBtmTouch.getCurrentZoom());
                    imgBtmTouch.setMinZoom(imgBtmTouch.getCurrentZoom());
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                msgBtm.setText("Image not available");
            }
        });

    }

    /**
     * Attached to imgBtmTouch in onCreate; it drives the overlay hint from movement on that view.
     */
    private class onImageTouched implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onMove() {
            // Cancelling first makes repeated moves restart the sequence from the instant hide, so
            // the overlay stays away while the user keeps moving.
            animOverlay.cancel();
            imgOverlay.startAnimation(animOverlay);
        }
    }
}
