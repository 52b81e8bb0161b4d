package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

/**
 * Visitor that hands a fixed name to each listener; every visited object must be an EventAdapter.
 */
class StringNotifier implements ListenerVisitor {

    final String text;

    final BaseServer owner;

    StringNotifier(BaseServer base, String text) {
        owner = base;
        this.text = text;
    }

    @Override
    public void visit(Object listener) {
        notifyListener((EventAdapter) listener);
    }

    /**
     * Passes the name to a single listener.
     * 
     * @param listener
     */
    public void notifyListener(EventAdapter listener) {
        listener.onNameChanged(text);
    };
}
