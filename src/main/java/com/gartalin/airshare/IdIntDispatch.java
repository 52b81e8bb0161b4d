package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IdIntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int progress;

    IdIntDispatch(BaseServer s, int anId) {
        this.owner = s;
        this.progress = anId;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onProgress(owner.id, progress);
    }
}
