/*
 * Parses an HTTP status line and header block, read line by line from a stream, into a mutable
 * response object, and can print the status line and headers back out. parse fills the version,
 * code, reason phrase and header map, and records Content-Length when present. The body is left
 * unread on the stream.
 */
package com.gartalin.airplay;

import com.gartalin.airshare.HttpMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpResponse {

    public String version;// e.g. HTTP/1.1
    public int code;// e.g. 200, 403
    public String reasonPhrase;// e.g. OK, Forbidden
    public Map headers;// the headers in a map
    public int contentLength = -1; // content length; -1 means unset(unknown)

    public HttpResponse() {
        headers = new HashMap();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(version).append(" ").append(code).append(" ").append(reasonPhrase);
        sb.append("\r\n");
        Set entrySet = headers.entrySet();
        for (Iterator it = entrySet.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Headers print as name:value without a space, in HashMap order; no blank line ends
            // the block.
            sb.append((String) entry.getKey()).append(":").append((String) entry.getValue());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public static HttpResponse parse(InputStream is, byte[] buffer) throws IOException {
        String answ = HttpMessage.readLine(is, buffer);
        // An empty first line yields null instead of a response.
        if (answ.length() == 0) {
            return null;
        }
        HttpResponse response = new HttpResponse();
        // The limit of 3 keeps spaces in the reason phrase: "HTTP/1.1 404 Not Found" gives code
        // 404 and reason "Not Found".
        String segs[] = answ.split(" ", 3);
        if (segs.length != 3) {
            throw new IOException("Incorrect HTTP Response\r\n" + answ);

        }
        response.version = segs[0];
        response.code = Integer.parseInt(segs[1]);
        response.reasonPhrase = segs[2];

        Map headers = response.headers;
        while (true) {
            answ = HttpMessage.readLine(is, buffer);
            if (answ.equals("")) {
                break;
            }
            // Splitting at the first colon keeps colons inside values; a repeated header name
            // replaces the earlier value.
            segs = answ.split(":", 2);
            if (segs.length == 1) {
                headers.put(segs[0], "");
            } else {
                headers.put(segs[0], segs[1].trim());
            }
            if (segs[0].equalsIgnoreCase("Content-Length")) {
                response.contentLength = Integer.parseInt(segs[1].trim());
            }
        }
        return response;
    }

}
