package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

/**
 * Visitor that hands a media type to each listener; every visited object must be an EventAdapter.
 */
class IntNotifier implements ListenerVisitor {

    final int type;

    final BaseServer owner;

    IntNotifier(BaseServer base, int type) {
        owner = base;
        this.type = type;
    }

    @Override
    public void visit(Object listener) {
        notifyListener((EventAdapter) listener);
    }

    /**
     * Passes the type to a single listener.
     * 
     * @param listener
     */
    public void notifyListener(EventAdapter listener) {
        listener.onOpenFile(type);
    };
}
