/*
 * Lists bus services from a list of maps, each row showing the service number, the bus type and a
 * wheelchair icon when the service is marked accessible. Each row is inflated fresh on every
 * getView call.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.smrt.smrtconnect.R;

public class SearchBusServiceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList data;

    public SearchBusServiceAdapter(ArrayList data, Context context){

        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns only the "bus_service" value from the map, not the whole map.
     */
    @Override
    public Object getItem(int i) {
        HashMap hp = (HashMap) data.get(i);
        Object busNo = hp.get("bus_service");
        return busNo;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = vi.inflate(R.layout.cell_search_bus_service, null);

        TextView lblBusNo = (TextView) rowView.findViewById(R.id.lblBusNo);
        TextView lblBusType = (TextView) rowView.findViewById(R.id.lblBusType);
        ImageView imgWheelchair = (ImageView) rowView.findViewById(R.id.imgWheelchair);

        lblBusNo.setText((CharSequence) ((HashMap)data.get(i)).get("bus_service"));
        lblBusType.setText((CharSequence) ((HashMap)data.get(i)).get("bus_type"));
        // Shows the wheelchair icon when "wab" is "true" or "1" and hides it for any other value.
        // Every map needs a String under "wab", because equals is called on it directly.
        if(((String)((HashMap)data.get(i)).get("wab")).equals("true") || ((String)((HashMap)data.get(i)).get("wab")).equals("1"))
            imgWheelchair.setVisibility(View.VISIBLE);
        else imgWheelchair.setVisibility(View.GONE);

        return rowView;
    }
}
