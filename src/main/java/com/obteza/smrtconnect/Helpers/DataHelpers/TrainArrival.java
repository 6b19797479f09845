/*
 * Describes the next and the following train arrival and formats them as an HTML fragment for
 * display. The class extends HashMap<String,String> but keeps its data in its own fields rather
 * than in map entries. Only the seven-argument constructor sets mrt and code, while the
 * three-argument one sets the destination that getLastStation returns. getArrivalTime reads only
 * the two arrival fields, which must be non-null because they are switched on.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import java.util.HashMap;

public class TrainArrival extends HashMap<String, String> {
    private String code;
    private String platform_ID;
    private String next_train_arr;
    private String mrt;
    private String subseq_train_arr;
    private String destination;
    private String next_train_destination;
    private String subseq_train_destination;

    public TrainArrival() {
    }

    public TrainArrival(String destination, String then, String after) {
        this.destination = destination;
        next_train_arr = then;
        subseq_train_arr = after;
    }

    public TrainArrival(String code, String platform_ID, String next_train_arr, String mrt, String subseq_train_arr, String next_train_destination, String subseq_train_destination) {
        this.code = code;
        this.platform_ID = platform_ID;
        this.next_train_arr = next_train_arr;
        this.mrt = mrt;
        this.subseq_train_arr = subseq_train_arr;
        this.next_train_destination = next_train_destination;
        this.subseq_train_destination = subseq_train_destination;
    }

    private boolean isNumeric(String strNum) {
        // Accepts an optional sign, optional digits and an optional fraction, such as "3", "-1.5"
        // or ".5"; null gives false.
        return (strNum != null && strNum.matches("[-+]?\\d*\\.?\\d+"));
    }

    /**
     * "Arr" or "Ar" is wrapped in a green font tag, an empty value stays empty and anything else
     * passes through. The two parts are joined with " , " only when both are non-empty. The grey
     * min label is added when the joined text has a comma and does not end in a green arrival tag,
     * or when it is one plain number. So "2" and "5" give "2 , 5" plus the label, and "" and "7"
     * give "7" plus the label.
     */
    public String getArrivalTime() {
        String na_str = "";
        String minLabel = " <font color='#666666'>min</font>";
        String comma = " , ";

        String _next_train_arr;
        String _subseq_train_arr;
        // Switching on a null String throws NullPointerException, so next_train_arr and
        // subseq_train_arr must be set, which the no-argument constructor does not do.
        switch (next_train_arr) {
            case "Arr":
            case "Ar":
                _next_train_arr = "<font color='#39B44A'>" + next_train_arr + "</font>";
                break;
            case "":
                _next_train_arr = na_str;
                break;
            default:
                _next_train_arr = next_train_arr;
                break;
        }

        switch (subseq_train_arr) {
            case "Arr":
            case "Ar":
                _subseq_train_arr = "<font color='#39B44A'>" + subseq_train_arr + "</font>";
                break;
            case "":
                _subseq_train_arr = na_str;
                break;
            default:
                _subseq_train_arr = subseq_train_arr;
                break;
        }

        // Only when both values are exactly "N/A" is the plain marker returned, with no joining
        // and no unit label.
        if (_next_train_arr.equals("N/A") && _subseq_train_arr.equals("N/A")) {
            return "N/A";
        }

        String result = _next_train_arr + ((!_next_train_arr.isEmpty() && !_subseq_train_arr.isEmpty()) ? comma : "") + _subseq_train_arr;
        // For example, next "4" and following "Arr" join to text ending in "r</font>", so no min
        // label is added even though a comma is present.
        return result + ((((result.contains(",") && !result.endsWith("r</font>"))
                || (isNumeric(result))) ? minLabel : na_str));

    }

    public String getLastStation() {
        return destination;
    }

    public String getMrt() {
        return mrt;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setMrt(String mrt) {
        this.mrt = mrt;
    }
}
