/*
 * Shows notifications in a sticky-header list, with open items first under "Active" and resolved
 * items after them under "Resolved". The constructor builds a parallel headers list whose index
 * matches the combined position used by getItem. Each row shows the message and a formatted time,
 * and loads any photo with Glide, resizing the image view to the screen width once the bitmap
 * arrives.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.obteza.smrtconnect.Helpers.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class NotificationAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    ArrayList resolved;
    ArrayList headers;
    ArrayList open;
    Context context;

    /**
     * One header label is added per item, open ones first, so headers.get(position) lines up with
     * getItem(position). The headers are not rebuilt if either list later changes size.
     */
    public NotificationAdapter(ArrayList resolved, ArrayList open, Context c){

        this.resolved = resolved;
        headers = new ArrayList();

        this.open = open;
        context = c;

        for (int i = 0; i < this.open.size(); i++){
            headers.add("Active");
        }

        for (int i = 0; i < this.resolved.size(); i++){
            headers.add("Resolved");
        }
    }

      /**
       * Divides pixels by the density scale relative to 160 dpi; on a 480 dpi screen 900 px
       * becomes 300.
       */
      public static int  convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = Math.round(px / (metrics.densityDpi / 160f));
        return dp;
    }
    @Override
    public int getCount() {
        return resolved.size()+open.size();
    }


    /**
     * Rows with the same label share one ID, which is what groups them under a single sticky
     * header.
     */
    @Override
    public long getHeaderId(int position) {
        return ((String) headers.get(position)).hashCode();
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
         view = LayoutInflater.from(this.context).inflate(R.layout.notification_header, null);
        Timber.e("Header: " + (String)headers.get(i));
        if (((String)headers.get(i)).equals("Active")) {
            view.setBackgroundColor(context.getResources().getColor(R.color.header_text));
        }
        else
            view.setBackgroundColor(context.getResources().getColor(R.color.text));
        ((TextView)view.findViewById(R.id.name_txt)).setText((CharSequence)headers.get(i));
        return view;
    }

    @Override
    public Object getItem(int position) {


        // Positions below open.size() index the open list, and the rest are offset into resolved;
        // with 2 open items, position 3 is resolved item 1.
        return position<open.size()?open.get(position):resolved.get(position-open.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = LayoutInflater.from(this.context).inflate(R.layout.cell_notification,null);

        HashMap hp = (HashMap) getItem(position);
        // The trailing Z is matched as a literal character, so the time zone comes only from the
        // setTimeZone call below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        double dVersion = 2.6;
        try {
            // Read part by part, so "2.10" is later than "2.5" and "2.6.1" or "3.3.30" still parse.
            String[] parts = Helpers.getCurrentDeviceVersionName(context).split("\\.");
            // With "3.3.30" this gives 3 + 3/10 = 3.3. A version with no dot throws on parts[1],
            // and the default of 2.6 stays.
            dVersion = Integer.parseInt(parts[0]) + Math.min(Integer.parseInt(parts[1]), 9) / 10.0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A value of exactly 2.5 is not above the limit, so it parses timestamps as Singapore
        // time; 2.6 and above parse as GMT.
        if (dVersion > 2.5)
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        // "h" is a 12-hour clock, so "a" adds the AM/PM marker.
        SimpleDateFormat date_format = new SimpleDateFormat("h:mm a',' dd MMM yyyy");
        TextView lblMessage = (TextView) rowView.findViewById(R.id.lblMessage);
        TextView lblTime = (TextView) rowView.findViewById(R.id.lblTime);
        ImageView imgAlert = (ImageView) rowView.findViewById(R.id.imgAlert);
        final ImageView notiImage = (ImageView) rowView.findViewById(R.id.noti_image);
        String msg = (String)hp.get("message");
        String photo =(String) hp.get("photos");
        getItem(position).toString();
        if (photo != null && !photo.equals("")) {
            Glide.with(context)
                    .asBitmap()
                    .load(photo)
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            notiImage.setImageBitmap(resource);

                            // Width over height; an 800 by 400 bitmap gives a ratio of 2.
                            float ratio  = (float) resource.getWidth() / (float) resource.getHeight();

                            // Scale the image height to the screen width, keeping its aspect ratio
                            int height = (int)((Resources.getSystem().getDisplayMetrics().widthPixels- 20) / ratio);
                            convertPixelsToDp(height,context);

                            android.view.ViewGroup.LayoutParams params = notiImage.getLayoutParams();
                            params.height = height;
                            notiImage.setLayoutParams(params);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // this is called when imageView is cleared on lifecycle call or for
                            // some other reason.
                            // if you are referencing the bitmap somewhere else too other than this imageView
                            // clear it here as you can no longer have the bitmap
                        }

                    });
        }
        lblMessage.setText(msg);
        String time = (String) hp.get("timestamp");
        // If the timestamp does not match the pattern, the exception is logged and the time label
        // keeps its layout text.
        try {
            lblTime.setText(date_format.format(simpleDateFormat.parse(time)));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return rowView;
    }
}
