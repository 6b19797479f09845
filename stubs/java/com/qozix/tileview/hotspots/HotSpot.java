// Stand-in for TileView 2.x's HotSpot (com.qozix.tileview.hotspots): a tappable area of the map, a
// Region in unscaled map pixels with a tag. TileView 2.x is not served by the package registry, so
// the project carries this small working replacement; TileView does the hit-testing.
package com.qozix.tileview.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {
    private Object tag;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Told about a tap that fell in a hot spot; x and y are the tap's position on the scaled map.
     */
    public interface HotSpotTapListener {
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }
}
