/*
 * Renders a list of HashMaps as lift status rows, each with a title and a details text. The count
 * and the rows come from the adapter's own listArray, not from ArrayAdapter's internal storage.
 * updateLiftData swaps in a new list and triggers a redraw.
 */
package com.obteza.smrtconnect;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.smrt.smrtconnect.R;

public class LiftStatusAdapter extends ArrayAdapter{
    Activity context;
    ArrayList listArray;
    /**
     * The superclass gets no objects, which is why getCount and getView are overridden to read
     * listArray. The list is held by reference, so later changes by the caller show only after a
     * notify.
     */
    public LiftStatusAdapter(Activity context, int resource, ArrayList arlst) {
        super(context, resource);
        this.context = context;
        this.listArray = arlst;
    }

    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.lift_status_item, null, true);
        HashMap data = (HashMap) listArray.get(position);

        TextView title = (TextView) rowView.findViewById(R.id.lift_status_title);
        TextView description = (TextView) rowView.findViewById(R.id.lift_status_description);

        // Details must be a non-null String. When it is empty, the title and description keep the
        // layout's defaults. Example: "Lift A\nout of service" becomes "Lift A<br><b>out of
        // service</b>". The replacement is case-sensitive.
        if (!((String)data.get("details")).isEmpty())
        {
            title.setText((CharSequence) data.get("title"));
            String content = ((String)data.get("details")).replace("\n", "<br>")
                    .replace("out of service", "<b>out of service</b>");

            description.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        }
        return rowView;
    }

    /**
     * Replaces the list reference and asks attached views to redraw.
     */
    public void updateLiftData(ArrayList arrayList) {
        this.listArray = arrayList;
        notifyDataSetChanged();
    }
}
