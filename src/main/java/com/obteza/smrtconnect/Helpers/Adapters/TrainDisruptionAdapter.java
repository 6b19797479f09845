/*
 * Renders a list of HashMap items, each with comma-separated "value" and "line" strings and an
 * "mrt" text. The first value goes into txtValue. Each further value gets its own TextView in
 * layoutTrainValue, and every value's background is chosen from the line code at the same index.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import sg.com.smrt.smrtconnect.R;

public class TrainDisruptionAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    private ArrayList data;

    public TrainDisruptionAdapter(Activity a, ArrayList d) {
        data = d;
        activity = a;
        // The application context is used only to get the inflater. The activity supplies
        // resources and creates the extra TextViews.
        context = activity.getApplicationContext();
    }

    /**
     * Maps the codes "EW", "CC", "NE" and "NS" to their rounded drawables. Any other code keeps
     * the rounded_bp_lrt_bg default.
     */
    private void setBackgroundColor(String line, TextView txtView) {
        int resId = R.drawable.rounded_bp_lrt_bg;

        switch (line) {
            case "EW":
                resId = R.drawable.rounded_ew_bg;
                break;
            case "CC":
                resId = R.drawable.rounded_cc_bg;
                break;
            case "NE":
                resId = R.drawable.rounded_ne_bg;
                break;
            case "NS":
                resId = R.drawable.rounded_ns_bg;
                break;
            default:
                break;
        }
        final Resources resources = activity.getResources();
        Drawable background = resources.getDrawable(resId);
        txtView.setBackgroundDrawable(background);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_train_disruption,
                    parent, false);
            holder = new ViewHolderItem();
            holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
            holder.txtMRT = (TextView) convertView.findViewById(R.id.txtMRT);
            holder.layoutTrainValue = (LinearLayout) convertView.findViewById(R.id.layoutTrainValue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }
        // Each item must be a HashMap whose "value" and "line" entries are Strings.
        HashMap hm = (HashMap) data.get(position);

        // Splitting pairs values with lines by index. For example, value "A,B" with line "EW,NS"
        // puts "A" on the EW background in txtValue and adds one view "B" on the NS background.
        List<String> value = Arrays.asList(((String) hm.get("value"))
                .split(","));
        List<String> line = Arrays.asList(((String) hm.get("line"))
                .split(","));
        if (value != null && value.size() > 0) {
            holder.txtValue.setText(value.get(0));
            setBackgroundColor(line.get(0), holder.txtValue);
            // Clears the extra views first, because a recycled row may still hold extras from an
            // earlier item.
            holder.layoutTrainValue.removeAllViews();
            if (value.size() > 1) {
                // Starts the loop from index 0 but skips it, since that value is already in
                // txtValue.
                for (int i = 0; i < value.size(); i++) {
                    if (i != 0) {
                        String valueTemp = value.get(i);
                        TextView txt = new TextView(activity);
                        // A copy of txtValue's params, so the 6px top margin applies only to the
                        // added view and not to txtValue.
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) holder.txtValue.getLayoutParams());
                        // setMargins and setPadding take raw pixels, so these sizes are not scaled
                        // by screen density.
                        params.setMargins(0, 6, 0, 0);
                        txt.setLayoutParams(params);
                        txt.setGravity(Gravity.CENTER);
                        txt.setPadding(6, 6, 6, 6);
                        txt.setTextColor(activity.getResources()
                                .getColor(R.color.white));

                        // If "line" has fewer entries than "value", line.get(i) throws. The catch
                        // leaves that view without a background and still adds it.
                        try {
                            setBackgroundColor(line.get(i), txt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        txt.setText(valueTemp);
                        holder.layoutTrainValue.addView(txt);
                    }
                }
            }
        }
        holder.txtMRT.setText((CharSequence) hm.get("mrt"));
        return convertView;
    }

    private static class ViewHolderItem {
        TextView txtValue, txtMRT;
        LinearLayout layoutTrainValue;
    }
}
