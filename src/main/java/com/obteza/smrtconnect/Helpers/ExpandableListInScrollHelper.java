/*
 * Sizes an ExpandableListView to fit all its rows so it can sit inside a scrolling parent without
 * its own scrolling. Each method asks the list's adapter for fresh group and child views, measures
 * them, and adds the divider height between rows. The sum is written into the list's layout
 * params. One method counts only group rows. Another also counts the child rows of groups that
 * will be expanded once a given group is toggled. A separate method sets rounded top and bottom
 * backgrounds on the first and last group views.
 */
package com.obteza.smrtconnect.Helpers;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import sg.com.smrt.smrtconnect.R;

public abstract class ExpandableListInScrollHelper {

    /**
     * Measures only group rows, as if every group were collapsed. The list's height becomes the
     * sum of the group heights plus one divider between each pair. For example, 4 groups of 60px
     * with a 1px divider give 240 + 3 = 243. Returns without changing anything when no adapter is
     * set.
     */
    public static void getCollapsedListViewSize(ExpandableListView myListView) {

        ExpandableListAdapter listAdapter = myListView.getExpandableListAdapter();

        if (listAdapter == null) return;

        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getGroupCount(); i++) {

            View groupItem = listAdapter.getGroupView(i, false, null, myListView);
            // A measure spec of 0 is UNSPECIFIED with size 0, so each group view reports its
            // natural size with no width limit.
            groupItem.measure(0, 0);
            totalHeight += groupItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();

        int height = totalHeight + (myListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));


        params.height = height;
        myListView.setLayoutParams(params);

        // The logged value leaves out the divider heights added above.
        Log.i("height of listItem:", String.valueOf(totalHeight));

    }

    /**
     * dataCount is taken as the number of groups. Group 0 gets the rounded-top background and
     * group dataCount-1 gets the rounded-bottom one. With a count of 1, both calls hit group 0 and
     * the bottom background is set last. The early return for 0 keeps the second index from
     * becoming -1.
     */
    public static void setBackground(ExpandableListView myListView, int dataCount) {

        if (dataCount == 0) return;

        ExpandableListAdapter listAdapter = myListView.getExpandableListAdapter();

        View groupItem = listAdapter.getGroupView(0, false, null,myListView);
        groupItem.setBackgroundResource(R.drawable.rounded_top_white_background);

        groupItem = listAdapter.getGroupView(dataCount-1, false, null,myListView);
        groupItem.setBackgroundResource(R.drawable.rounded_bottom_white_background);

    }

    /**
     * Computes the height the list will need after groupToggle flips between expanded and
     * collapsed, so the caller can resize before the change shows. A groupToggle that matches no
     * group index measures the current state as it is. For example, 3 groups of 50px and a 2px
     * divider, with one group expanded to two 40px children, give 150 + 2×42 + 2×2 = 238.
     */
    public static void setListViewHeight(ExpandableListView myListView, int groupToggle) {

        ExpandableListAdapter listAdapter = myListView.getExpandableListAdapter();

        int totalHeight = 0;
        // Rows are measured at the list's current exact width, so wrapping text gets its real
        // height. This only gives useful sizes once the list has been laid out and getWidth() is
        // non-zero.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < listAdapter.getGroupCount(); i++) {

            View groupItem = listAdapter.getGroupView(i, false, null, myListView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();

            // Count children of groups that will be expanded once the toggled group flips state
            if (((myListView.isGroupExpanded(i)) && (i != groupToggle))
                    || (!myListView.isGroupExpanded(i) && (i == groupToggle))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {

                    View listChildItem = listAdapter.getChildView(i, j, false, null, myListView);
                    listChildItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    // Each child row adds one more divider to the n-1 counted between groups below.
                    totalHeight += listChildItem.getMeasuredHeight() + myListView.getDividerHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();

        int height = totalHeight
                + (myListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));

        // Any total under 10px, such as an empty adapter, is replaced by a fixed 200px.
        if (height < 10 )
            height = 200;

        params.height = height;
        myListView.setLayoutParams(params);
        myListView.requestLayout();

    }

}
