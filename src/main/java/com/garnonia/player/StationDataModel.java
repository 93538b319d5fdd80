/*
 * Holds one station's descriptive fields and its list of streams as a plain value object; the
 * fields are public and the getters return them unchanged.
 */
package com.garnonia.player;

import java.util.ArrayList;

public class StationDataModel {
    public String stationcallsign;
    public String stationtitle;
    public String stationimageurl;
    public String stationstatusurl;
    public ArrayList<StreamDataModel> stationstreams;

    /**
     * Package-private, so only classes in this package create stations; the given list is stored
     * as passed, so later changes to it show through getStationstreams.
     */
    StationDataModel(String stationcallsign, String stationtitle, String stationimageurl, String stationstatusurl, ArrayList<StreamDataModel> stationstreams) {
        this.stationcallsign = stationcallsign;
        this.stationtitle = stationtitle;
        this.stationimageurl = stationimageurl;
        this.stationstatusurl = stationstatusurl;
        this.stationstreams = stationstreams;
    }

    public String getStationcallsign() { return stationcallsign; }

    public String getStationtitle() { return stationtitle; }

    public String getStationimageurl() { return stationimageurl; }

    public String getStationstatusurl() {
        return stationstatusurl;
    }

    public ArrayList<StreamDataModel> getStationstreams() {
        return stationstreams;
    }
}
