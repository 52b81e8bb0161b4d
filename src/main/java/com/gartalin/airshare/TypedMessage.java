/*
 * Periodically sends a typed "Event" message built from a copied header map, and answers a
 * matching "Discover" request by resetting the pending count. setBody must be called before onTick
 * produces output; until then each tick only logs a warning.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TypedMessage extends ServiceBase {

    private String messageType;

    private HashMap body;

    public TypedMessage(String type) {
        super();
        if (type == null) {
            throw new RuntimeException("Type can't be null");
        }
        messageType = type;
    }

    public void setBody(HashMap body) {
        // Same lock onTick holds, so a tick never reads the map while it is being replaced.
        synchronized (messageType) {
            this.body = (HashMap) body.clone();
        }
        // Both a new body and a Discover request set the pending count to 5.
        super.setPendingCount(5);
    }

    public void restart() {
        super.closeSocket();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {/* ignore */
        }
        super.start();
    }

    @Override
    protected void onTick() {
        StringBuffer sb = new StringBuffer(256);
        // Example for type "X" with body {Name=Y}: "Type:X\nAction:Event\nName:Y\n".
        sb.append("Type:").append(messageType).append("\n");
        sb.append("Action:").append("Event").append("\n");

        synchronized (messageType) {
            if (body == null) {
                Log.w(this.getClass().getName(), "No body present");
                return;
            }
            Iterator itr = body.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                sb.append((String) entry.getKey()).append(":").append((String) entry.getValue());
                sb.append("\n");
            }
        }

        super.output(sb.toString());
    }

    @Override
    protected void onMessage(MessageBundle bundle, InetAddress from) {
        String type = bundle.getString("Type");
        // Messages for other types, or with no Type header at all, are ignored.
        if (!messageType.equals(type)) {
            return;
        }
        String action = bundle.getString("Action");
        if ("Discover".equals(action)) {
            setPendingCount(5);
        }
    }
}
