/*
 * Backs a list view with an untyped list of maps that the caller supplies. updateData swaps in the
 * list and notifies the view, which then calls getCount and getView. getView reuses row views
 * through a ViewHolder kept in the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.smrt.smrtconnect.R;

/**
 * Shows one row per shop of the station: the shop name, and its unit on the next line. Each item
 * is a HashMap with "shop" and "unit" keys.
 */
public class MRTStationShopAdapter extends BaseAdapter{

    Context mContext;
    LayoutInflater mInflater;
    private String stationName;
    /**
     * Raw list: getView casts each element to HashMap, so an element of any other type throws
     * ClassCastException when its row is drawn.
     */
    private ArrayList listData;

    /**
     * Starts with an empty list, so getCount is 0 until updateData supplies data.
     */
    public MRTStationShopAdapter(Context context, LayoutInflater mInflater){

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
        // The id is just the position, so ids refer to different items after updateData replaces
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The row is inflated with a null parent, so the root layout params of
            // cell_station_amenities are not applied. The holder is stored in the tag so the else
            // branch can reuse it.
            convertView = mInflater.inflate(R.layout.cell_station_amenities, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap hp = (HashMap) listData.get(position);
        // A missing key is concatenated as the text null. For example, a map with only shop "Cafe"
        // shows "Cafe" with "null" on the second line.
        holder.txtTitle.setText(hp.get("shop") + "\n" + hp.get("unit"));

        return convertView;
    }

    private static class ViewHolder {
        TextView txtTitle;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and a null list makes getCount throw.
     */
    public void updateData(String stationName, ArrayList listData){
        this.stationName = stationName;
        this.listData = listData;
        this.notifyDataSetChanged();
    }
}
