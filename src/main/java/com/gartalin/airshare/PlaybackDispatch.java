package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class PlaybackDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int mediaType;
    final int state;
    final boolean isAppType;

    PlaybackDispatch(BaseServer s, int type, int state, boolean isAppType) {
        this.owner = s;
        this.mediaType = type;
        this.state = state;
        this.isAppType = isAppType;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onStateUpdated(owner.id, mediaType, state, isAppType);
    }
}
