/*
 * Lists a station's exits, each row showing the exit label, the nearby places one per line and a
 * button that opens the exit view screen. Row data are maps read by key, and the station name set
 * by updateData travels with the exit in the launch Intent. Rows reuse recycled views through a
 * ViewHolder kept in the tag.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obteza.smrtconnect.MRTStationInfoExitActivity;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.smrt.smrtconnect.R;

public class MRTStationExitAdapter extends BaseAdapter{

    Context mContext;
    LayoutInflater mInflater;
    ArrayList listData;
    String stationName;

    public MRTStationExitAdapter(Context context, LayoutInflater mInflater){
        mContext = context;
        this.mInflater = mInflater;
        stationName = "";
        listData = new ArrayList();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_station_exit, null);
            holder = new ViewHolder();
            holder.lblExit = (TextView) convertView.findViewById(R.id.lblExit);
            holder.lblPlaces = (TextView) convertView.findViewById(R.id.lblPlaces);
            holder.btn180View = (Button) convertView.findViewById(R.id.btn180View);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each entry must be a HashMap with String values under "station_exit" and "description";
        // a missing key shows as empty text.
        HashMap hp = (HashMap) listData.get(position);
        String exit = (String) hp.get("station_exit");
        String places = (String) hp.get("description");
        holder.lblExit.setText(exit != null ? exit : "");
        // Breaks the comma list onto separate lines, so "Mall, Library" becomes "Mall" and
        // "Library" on two lines.
        holder.lblPlaces.setText(places != null ? places.replaceAll(", ", "\n") : "");
        // A fresh listener is set on each bind, so a recycled row's button always carries the exit
        // of the item now shown.
        holder.btn180View.setOnClickListener(new StreetViewClickListener(exit));

        return convertView;
    }

    public class StreetViewClickListener implements View.OnClickListener {
        private String exit;

        public StreetViewClickListener(String exit){
            this.exit = exit;
        }

        @Override
        public void onClick(View v) {

            // stationName is read from the adapter when the button is tapped, not when the row was
            // bound, so it reflects the latest updateData call.
            Intent intent180 = new Intent(mContext, MRTStationInfoExitActivity.class);
            intent180.putExtra("station", stationName);
            intent180.putExtra("exit", exit);
            mContext.startActivity(intent180);
        }
    }

    private static class ViewHolder {
        TextView lblExit;
        TextView lblPlaces;
        Button btn180View;
    }

    public void updateData(String stationName, ArrayList listData){
        this.listData = listData;
        this.stationName = stationName;
        this.notifyDataSetChanged();
    }
}
