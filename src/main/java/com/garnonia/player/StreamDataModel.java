/*
 * Holds one stream entry for a station: its id, type, title, image, URL and duration, set once by
 * the constructor and read through public fields or getters.
 */
package com.garnonia.player;

public class StreamDataModel {
    public int streamid;
    public String streamtype;
    public String streamtitle;
    public String streamimage;
    public String streamurl;
    public long streamduration;

    /**
     * Package-private like the station constructor; no value is checked, so nulls and any duration
     * are stored as given.
     */
    StreamDataModel(int streamid, String streamtype, String streamtitle, String streamimage, String streamurl, long streamduration) {
        this.streamid = streamid;
        this.streamtype = streamtype;
        this.streamtitle = streamtitle;
        this.streamimage = streamimage;
        this.streamurl = streamurl;
        this.streamduration = streamduration;
    }

    public int getStreamid() { return streamid; }

    public String getStreamtype() {
        return streamtype;
    }

    public String getStreamtitle() {
        return streamtitle;
    }

    public String getStreamimage() {
        return streamimage;
    }

    public String getStreamurl() {
        return streamurl;
    }

    public long getStreamduration() { return streamduration; }

}
