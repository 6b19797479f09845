/*
 * Renders each Journey as a row showing the total duration and a strip of transport segments. For
 * each step number from 1 up, getView adds a walking segment and then a ride segment whose step
 * matches, and getSummaryData builds each segment's icon, label and arrow. Lift data given to
 * updateLiftData decides whether train segments show a lift icon, and rows are redrawn when it
 * changes.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.Strings;
import com.obteza.smrtconnect.Helpers.DataHelpers.Journey;
import com.obteza.smrtconnect.Helpers.DataHelpers.Routes;
import com.obteza.smrtconnect.Helpers.DataHelpers.Walk;
import com.obteza.smrtconnect.Helpers.Helpers;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.smrt.smrtconnect.R;

public class RoutesAdapter extends ArrayAdapter implements View.OnClickListener{
    Context mContext;
    /**
     * Maps a train boarding ID to a lift status; a null or empty map leaves every lift icon
     * hidden.
     */
    private HashMap mapLift;
    private ArrayList dataSet;

    // View lookup cache
    private static class ViewHolder {
        TextView txt_duration;
        FlexboxLayout linJourneySummary;
    }

    public RoutesAdapter(ArrayList data,  Context context) {
        super(context, R.layout.list_layout, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Inflates a new segment view on each call. "walk" shows only the icon, "MRT" or "LRT" shows
     * the line label with its line background, and "Bus" shows the service number. Any other type
     * leaves the layout's defaults.
     */
    private View getSummaryData(String transport_type, String transport_value,int step,int totalRoutes){
        View convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.route_layout, null);
        ImageView icon_image = (ImageView)convertView.findViewById(R.id.icon_image);
        TextView txt_route = (TextView) convertView.findViewById(R.id.txt_route);
        ImageView img_arrow = (ImageView) convertView.findViewById(R.id.next_arrow);
        ImageView img_lift = (ImageView) convertView.findViewById(R.id.lift_iamge);
        img_lift.setVisibility(View.GONE);
        switch(transport_type) {
            case "walk":
                icon_image.setBackgroundResource(R.mipmap.ic_walk);
                txt_route.setVisibility(View.GONE);
                break;
            case "MRT":
            case "LRT":
                icon_image.setBackgroundResource(R.mipmap.ic_train_dark);
                txt_route.setText(transport_value);
                txt_route.setBackgroundResource(Helpers.getBackgroundImageForLine(transport_value));
                // The lift icon appears only when the map has a non-empty value for this boarding
                // ID.
                if(mapLift != null && mapLift.size() > 0) {
                    String lift_status = !Strings.isNullOrEmpty((String) mapLift.get(transport_value)) ? (String) mapLift.get(transport_value) : "" ;
                    if(lift_status != null && !lift_status.isEmpty()) {
                        img_lift.setVisibility(View.VISIBLE);
                    }else{
                        img_lift.setVisibility(View.GONE);
                    }
                }
                break;
            case "Bus":
                icon_image.setBackgroundResource(R.mipmap.ic_bus_dark);
                txt_route.setText(transport_value);
                txt_route.setTextColor(getContext().getResources().getColor(R.color.text));
                txt_route.setBackgroundResource(R.color.bus_bg_color);
                break;
        }
        // The arrow separates segments, so the segment whose step equals the total count gets
        // none.
        if(step  == totalRoutes)
            img_arrow.setVisibility(View.GONE);
        else
            img_arrow.setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Journey journey = (Journey) getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout, parent, false);
            viewHolder.linJourneySummary = (FlexboxLayout)convertView.findViewById(R.id.linJourneySummary);
            viewHolder.txt_duration=(TextView) convertView.findViewById(R.id.txt_duration);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.linJourneySummary.removeAllViews(); // Remove existing views to avoid duplication
        // The total time string is parsed as a double and truncated, so "12.7" becomes 12 minutes.
        int total_duration = Double.valueOf(journey.getTotal_time()).intValue();
        // 45 shows as "45 min", 60 as "1 hr", and 135 as "2hr 15min"; 120 shows as "2hr 0min".
        if(total_duration<=59)
            viewHolder.txt_duration.setText(String.valueOf(total_duration)+" min") ;
        else if(total_duration==60)
            viewHolder.txt_duration.setText("1 hr");
        else{
            int hrs= total_duration/60;
            int min=total_duration%60;
            viewHolder.txt_duration.setText(String.valueOf(hrs)+"hr "+String.valueOf(min)+"min");
        }
        // Assumes the walking and ride steps together are numbered 1 to this total with no gaps. A
        // step that matches nothing adds no segment.
        int total_routes = journey.getRoutes().size()+journey.getWalkingRoutes().size();
        // Steps are compared as strings, so a step must be stored as plain digits such as "3" to
        // match i = 3.
        for(int i=1; i<=total_routes; i++){
            int j=0;
            while(j<journey.getWalkingRoutes().size()){
                if(((Walk) journey.getWalkingRoutes().get(j)).getStep().equals(String.valueOf(i)))
                {
                    // Walking segments hide the route label, so the value passed here is never
                    // shown.
                    View linParent = getSummaryData(((Walk) journey.getWalkingRoutes().get(j)).getService_type(),"null",i,total_routes);
                    viewHolder.linJourneySummary.addView(linParent);
                    break;
                }
                j++;
            }
            j=0;
            while(j<journey.getRoutes().size()){
                String transport_type = "";
                String transport_value = "";
                boolean hasFound=false;
                Routes route = (Routes) journey.getRoutes().get(j);
                if(route.getStep().equals(String.valueOf(i))) {
                    // Train segments are labelled with the boarding ID, bus segments with the
                    // service ID. A route of any other type is matched but adds no segment.
                    if (route.getService_type().equals("MRT") || route.getService_type().equals("LRT")) {
                        route.getBoard_name();
                        route.getBoardLiftStatus();
                        route.getAlightLiftStatus();
                        transport_type = route.getService_type();
                        transport_value = route.getBoard_id();
                        hasFound = true;
                    }else if(route.getService_type().equals("Bus"))
                    {
                        transport_type = route.getService_type();
                        transport_value = route.getService_id();
                        hasFound = true;
                    }
                    if(hasFound) {
                        View linParent = getSummaryData(transport_type, transport_value, i, total_routes);
                        viewHolder.linJourneySummary.addView(linParent);
                    }
                    // The first route matching this step ends the search
                    break;
                }
                j++;
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }


    /**
     * Stores the map and redraws, so visible rows rebuild their segments with the new lift
     * statuses.
     */
    public void updateLiftData(HashMap mapLift){
        this.mapLift = mapLift;
        this.notifyDataSetChanged();
    }
}
