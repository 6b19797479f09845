/*
 * Holds one leg of a planned journey as strings, plus the raw JSONArray of its path shape. The
 * constructor fixes every field except the two lift statuses, and only some fields have getters.
 * The lift statuses start as empty strings and can be filled in later through setters that ignore
 * null, so their getters never return null.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import org.json.JSONArray;

public class Routes {

    private String direction;
    private String towards;
    private String bus_route;
    private String alight_name;
    private String alight_id;
    private String step;
    private String board_name;
    private String wait;
    private String board_id;
    private String distance;
    private String route;
    private JSONArray shape;
    private String number_of_stop;
    private String time;
    private String service_type;
    private String service_id;
    private String type;
    /**
     * Starts as an empty string, not null, so it can be compared or displayed without a null
     * check; setAlightLiftStatus keeps that true, and the same holds for boardLiftStatus.
     */
    private String alightLiftStatus = "";
    private String boardLiftStatus = "";

    /**
     * Arguments are stored as given, with no parsing or null checks. shape keeps the caller's
     * JSONArray reference, so later changes to that array show through getShape.
     */
    public Routes(String direction, String towards, String bus_route, String alight_name, String alight_id, String step, String board_name, String wait, String board_id, String distance, String route, JSONArray shape, String number_of_stop, String time, String service_type, String service_id, String type) {
        this.direction = direction;
        this.towards = towards;
        this.bus_route = bus_route;
        this.alight_name = alight_name;
        this.alight_id = alight_id;
        this.step = step;
        this.board_name = board_name;
        this.wait = wait;
        this.board_id = board_id;
        this.distance = distance;
        this.route = route;
        this.shape = shape;
        this.number_of_stop = number_of_stop;
        this.time = time;
        this.service_type = service_type;
        this.service_id = service_id;
        this.type = type;
    }

    public String getAlightLiftStatus() {
        return alightLiftStatus;
    }

    public String getAlight_id() {
        return alight_id;
    }

    public String getAlight_name() {
        return alight_name;
    }

    public String getBoardLiftStatus() {
        return boardLiftStatus;
    }

    public String getBoard_id() {
        return board_id;
    }

    public String getBoard_name() {
        return board_name;
    }

    public String getRoute() {
        return route;
    }

    public String getService_id() {
        return service_id;
    }

    public String getService_type() {
        return service_type;
    }

    public JSONArray getShape() {
        return shape;
    }

    public String getStep() {
        return step;
    }

    /**
     * A null argument leaves the earlier value in place: setting "Available" and then null still
     * returns "Available".
     */
    public void setAlightLiftStatus(String alightLiftStatus) {
        if (alightLiftStatus != null) {
            this.alightLiftStatus = alightLiftStatus;
        }
    }

    public void setBoardLiftStatus(String boardLiftStatus) {
        if (boardLiftStatus != null) {
            this.boardLiftStatus = boardLiftStatus;
        }
    }
}
