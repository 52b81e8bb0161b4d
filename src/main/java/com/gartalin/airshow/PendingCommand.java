package com.gartalin.airshow;

import com.gartalin.airshare.TrackInfo;

final class PendingCommand {

    boolean boolValue;
    boolean boolValue2;
    int deviceId;
    int intValue;
    int intValue2;
    TrackInfo mediaUri;
    int mediaType;
    int state;
    int type;
    int volume;
}
