/*
 * Holds the six numbers and the title parsed from a Shoutcast /7.html page, and turns them into a
 * multi-line report for the track-info dialog. parse builds an instance from the page text, or
 * returns null; none() gives one shared instance with every number 0 and an empty title.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;

/**
 * What a Shoutcast station reports about itself on its /7.html page: its listeners, whether it is on the air,
 * its bitrate and the title it is playing. none() stands for a station that reported nothing.
 */
public class StationInfo {

    /**
     * All zeros, so describe on it reports the station as off the air with no listeners.
     */
    private static final StationInfo NONE = new StationInfo(new int[6], "");

    public final int currentListeners;
    /** 1 while the station is on the air, 0 when it is not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /**
     * Fields are taken from the array by position: current, status, peak, max, unique, bitrate.
     */
    private StationInfo(int[] numbers, String streamTitle) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.streamTitle = streamTitle;
    }

    public static StationInfo none() {
        return NONE;
    }

    /** The title the station is playing; empty when it names none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The station's report for the track-info dialog: on or off the air, its listeners, its bitrate; a line each. */
    public String describe(Context context) {
        String lineSeparator = System.getProperty("line.separator");
        return context.getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
                + lineSeparator + context.getString(R.string.metadata_peak_listeners, peakListeners)
                + lineSeparator + context.getString(R.string.metadata_max_listeners, maxListeners)
                + lineSeparator + context.getString(R.string.metadata_bitrate, bitrate);
    }

    /**
     * Reads a /7.html page: "current listeners,status,peak,max,unique listeners,bitrate,song title" in the body.
     * Returns null for a page that does not hold these.
     */
    static StationInfo parse(String page) {
        // Tags are stripped, then the text is split into at most seven fields, so commas inside
        // the song title stay in it. For example, "<body>12,1,40,100,9,128,A, B</body>" gives
        // twelve current listeners, on the air at 128 kbit/s, playing "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six fields are enough; without a seventh the title is empty.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StationInfo(numbers, fields.length > 6 ? fields[6].trim() : "");
    }
}
