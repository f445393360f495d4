/*
 * Callback that receives one lookup's TrackInfo, which the dialog listener also accepts as null.
 */
package com.belvevio;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo result);
}
