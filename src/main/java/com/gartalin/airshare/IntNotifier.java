package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

/**
 * Visitor that hands a fixed index to each listener; every visited object must be an EventAdapter.
 */
class IntNotifier implements ListenerVisitor {

    final int index;

    final BaseServer owner;

    IntNotifier(BaseServer base, int index) {
        owner = base;
        this.index = index;
    }

    @Override
    public void visit(Object listener) {
        notifyListener((EventAdapter) listener);
    }

    /**
     * Passes the index to a single listener.
     * 
     * @param listener
     */
    public void notifyListener(EventAdapter listener) {
        listener.onIndexChanged(index);
    };
}
