package com.veltevia.ads.util;

import java.util.Date;

public class ServerTimeStamp {

    /**
     * The delta is local seconds minus server seconds. It is 0 until the first update, so server
     * time equals local time until then.
     */
    private long currentDelta = 0;

    // Stores the offset between the local clock and the server clock, in seconds:
    public void updateDeltaFromServerTime(long serverTime) {

        // Get the current time:
        Date currentDate = new Date();
        long currentTimeAndDate = currentDate.getTime();
        // Converts milliseconds to whole seconds, dropping the fraction.
        currentTimeAndDate = currentTimeAndDate / 1000L;

        // Calculate the delta:
        currentDelta = currentTimeAndDate - serverTime;
    }

    public long getCurrentServerTime() {

        Date currentDate = new Date();
        long currentTimeAndDate = currentDate.getTime();
        // For example, local 1000 against server 990 gives a delta of 10, so local 1005 reads as
        // 995.
        currentTimeAndDate = currentTimeAndDate / 1000L;

        // Set the correct time on our local clock:
        return currentTimeAndDate - currentDelta;
    }

    public Date getDateFromTimestamp(long timestamp) {

        // A timestamp of 0 means the current server time.
        if (timestamp == 0) {
            timestamp = getCurrentServerTime();
        }

        return new Date(timestamp * 1000L);
    }
}
