/*
 * Lists a station's ATM amenities as one text cell per entry, starting empty until updateData
 * supplies a station name and a list. Rows reuse recycled views through a ViewHolder kept in each
 * view's tag. Positions double as item IDs.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sg.com.smrt.smrtconnect.R;

public class MRTStationAtmAdapter extends BaseAdapter{

    Context mContext;
    LayoutInflater mInflater;
    private String stationName;
    private ArrayList listAmenities;

    public MRTStationAtmAdapter(Context context, LayoutInflater mInflater){

        mContext = context;
        this.mInflater = mInflater;
        stationName = "";
        listAmenities = new ArrayList();
    }

    @Override
    public int getCount() {
        return listAmenities.size();
    }

    @Override
    public Object getItem(int position) {
        return listAmenities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        getItemViewType(position);

        ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied
            // from the list.
            convertView = mInflater.inflate(R.layout.cell_station_amenities, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each list entry must be a CharSequence such as a String, or this cast throws.
        holder.txtTitle.setText((CharSequence) listAmenities.get(position));

        return convertView;
    }

    private static class ViewHolder {
        TextView txtTitle;
    }

    /**
     * Replaces the list with the caller's instance rather than a copy, then asks the list view to
     * redraw, so getCount reflects the new size at once.
     */
    public void updateData(String stationName, ArrayList listAmenities){
        this.stationName = stationName;
        this.listAmenities = listAmenities;
        this.notifyDataSetChanged();
    }
}
