// Stand-in for Google Maps' PatternItem (stroke pattern of a polyline).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
