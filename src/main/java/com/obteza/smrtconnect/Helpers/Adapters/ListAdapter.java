/*
 * Shows one text row per Data item, choosing the row icon from the type string fixed at
 * construction. ArrayAdapter holds the list and supplies items by position, and getView reuses a
 * recycled row through a ViewHolder stored in the row's tag. For "result" lists the icon depends
 * on each item's own type and ID, and for other modes it is fixed by the mode.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obteza.smrtconnect.Helpers.DataHelpers.Data;

import java.util.ArrayList;

import sg.com.smrt.smrtconnect.R;

public class ListAdapter extends ArrayAdapter implements View.OnClickListener{

    /**
     * Holds the same list reference given to ArrayAdapter; getView reads items through getItem, so
     * any changes to the list need notifyDataSetChanged to show.
     */
    private ArrayList dataSet;
    Context mContext;
    private String type;
    // View lookup cache
    private static class ViewHolder {
        ImageView list_icon;
        TextView txt_text;
    }

    public ListAdapter(ArrayList data, String type, Context context) {
        super(context, R.layout.list_layout2, data);
        this.dataSet = data;
        this.type = type;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Data dataModel = (Data) getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A recycled row already carries its ViewHolder in the tag, so the findViewById lookups
        // only run when a row is first inflated.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout2, parent, false);
            viewHolder.list_icon = (ImageView) convertView.findViewById(R.id.list_icon);
            viewHolder.txt_text = (TextView) convertView.findViewById(R.id.txt_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each case sets both icon and text on the reused holder, because a recycled row still
        // shows whatever the previous item set.
        switch (this.type) {
            case "recent":
                viewHolder.list_icon.setBackgroundResource(R.drawable.ic_time2);
                viewHolder.txt_text.setText(dataModel.getTitle());
                break;
            case "fav":
                viewHolder.list_icon.setBackgroundResource(R.mipmap.ic_save_ro);
                viewHolder.txt_text.setText(dataModel.getTitle());
                break;
            case "result":
                // An "mrt" item gets the train icon. Otherwise an ID of exactly five characters,
                // such as "12345", gets the bus icon, and any other length, such as "123", gets
                // the location icon.
                switch(dataModel.getType()){
                    case "mrt" :
                        viewHolder.list_icon.setBackgroundResource(R.mipmap.ic_train_dark);
                        break;
                    default:
                        if(dataModel.getID().length() == 5){
                            viewHolder.list_icon.setBackgroundResource(R.mipmap.ic_bus_dark);
                        }else{
                            viewHolder.list_icon.setBackgroundResource(R.mipmap.ic_location);
                        }
                }
                viewHolder.txt_text.setText(dataModel.gettitle());
                break;
            case "taxi":
                viewHolder.list_icon.setBackgroundResource(R.mipmap.ic_taxi);
                viewHolder.txt_text.setText(dataModel.getTitle());
                break;
            case "my location":
                viewHolder.txt_text.setText(dataModel.getTitle());
                break;
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
