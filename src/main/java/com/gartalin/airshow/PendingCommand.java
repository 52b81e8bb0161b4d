/*
 * Holds one queued event; type selects which fields dispatchPending passes on, for example type 6
 * uses only deviceId and volume.
 */
package com.gartalin.airshow;

import com.gartalin.airshare.TrackInfo;

final class PendingCommand {

    boolean pause;
    boolean open;
    int deviceId;
    int position;
    int percent;
    TrackInfo track;
    int mediaType;
    int state;
    int type;
    int volume;
}
