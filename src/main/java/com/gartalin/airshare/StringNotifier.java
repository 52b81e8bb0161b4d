package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

/**
 * Visitor that hands a web page address to each listener; every visited object must be an EventAdapter.
 */
class StringNotifier implements ListenerVisitor {

    final String url;

    final BaseServer owner;

    StringNotifier(BaseServer base, String url) {
        owner = base;
        this.url = url;
    }

    @Override
    public void visit(Object listener) {
        notifyListener((EventAdapter) listener);
    }

    /**
     * Passes the address to a single listener.
     * 
     * @param listener
     */
    public void notifyListener(EventAdapter listener) {
        listener.onOpenWebPage(url);
    };
}
