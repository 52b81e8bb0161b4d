/*
 * Builds the raw HTTP text and Apple plist XML bodies that the AirPlay code sends. Response and
 * event builders write CRLF-terminated header lines ending in a blank line, with a Date header
 * from a shared GMT formatter. Plist bodies are assembled in a StringBuffer. writePlistHeader
 * opens the document and its top-level dict, writePlistEntry adds key/value pairs, and
 * beginPlistArray and endPlistArray wrap nested entries. writePlistFooter closes the dict and
 * document, so every body builder calls header and footer as a pair.
 */
package com.gartalin.airplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpMessages {

    /**
     * Shared by all threads; SimpleDateFormat is not thread-safe, so httpDate formats under a lock
     * on it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

    static {
        // Set once at class load so the printed time matches the GMT suffix httpDate appends.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String httpDate() {
        synchronized (dateFormat) {
            return "Date: " + dateFormat.format(new Date()) + " GMT";
        }
    }

    /**
     * A 101 reply asking the peer to switch to PTTH/1.0; it has no body and no Content-Length.
     */
    static String switchingProtocolsResponse() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("HTTP/1.1 101 Switching Protocols\r\n");
        sb.append(httpDate()).append("\r\n");
        sb.append("Upgrade: PTTH/1.0\r\n");
        sb.append("Connection: Upgrade\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * For example, (200, "OK", null, null) gives the status line, a Date header, Content-Length: 0
     * and the blank line; a non-null body goes after the blank line, with its length taken from
     * body.length().
     */
    public static String buildResponse(int responseCodeAndReason, String message, String body, String contentType) {
        StringBuffer sb = new StringBuffer(256);
        sb.append("HTTP/1.1 ").append(responseCodeAndReason).append(" ").append(message).append("\r\n");
        sb.append(httpDate()).append("\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (body != null) {
            sb.append("Content-Length: ").append(body.length()).append("\r\n");
        } else {
            sb.append("Content-Length: 0\r\n");
        }
        sb.append("\r\n");
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }

    /**
     * Returns only the request line and headers; the caller sends buffer afterwards, and
     * Content-Length comes from its length.
     */
    static String eventPostHeaders(String sessionId, String buffer) {
        StringBuffer sb = new StringBuffer(256);
        sb.append("POST /event HTTP/1.1\r\n");
        sb.append("Content-Type: ").append("text/x-apple-plist+xml\r\n");
        sb.append("Content-Length: ").append(buffer.length()).append("\r\n");
        sb.append("X-Apple-Session-ID: ").append(sessionId).append("\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    static void writePlistHeader(StringBuffer sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"\r\n");
        sb.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n");
        sb.append("<plist version=\"1.0\">\r\n");
        sb.append("  <dict>\r\n");
    }

    static void writePlistFooter(StringBuffer sb) {
        sb.append("  </dict>\r\n");
        sb.append("</plist>\r\n");
    }

    /**
     * Opens the array and a single dict inside it; endPlistArray closes both, so each array built
     * here holds exactly one dict.
     */
    static void beginPlistArray(StringBuffer sb, String key) {
        sb.append("  <key>").append(key).append("</key>\r\n");
        sb.append("  <array>\r\n<dict>\r\n");
    }

    static void endPlistArray(StringBuffer sb) {
        sb.append("  </dict>\r\n</array>\r\n");
    }

    static void writePlistEntry(StringBuffer sb, String valueType, String key, Object value) {
        sb.append("    <key>").append(key).append("</key>");
        // A boolean becomes an empty element named by the value, such as <false/>, on the key's
        // line; other types use valueType as the tag, so real with 30.0 gives <real>30.0</real>.
        if (valueType.equals("boolean")) {
            sb.append("<").append(value).append("/>\r\n");
        } else {
            sb.append("\r\n");
            sb.append("    <").append(valueType).append(">").append(value);
            sb.append("</").append(valueType).append(">\r\n");
        }
    }

    static String categoryStateBody(String category, String state) {
        StringBuffer sb = new StringBuffer(512);
        HttpMessages.writePlistHeader(sb);
        writePlistEntry(sb, "string", "category", category);
        writePlistEntry(sb, "string", "state", state);
        HttpMessages.writePlistFooter(sb);
        return sb.toString();
    }

    /**
     * macAddress fills the deviceid key and buildVersion the protovers key; features is written as
     * an integer.
     */
    static String infoBody(String macAddress, int features, String model, String buildVersion, String AppVersion) {
        StringBuffer sb = new StringBuffer(512);
        HttpMessages.writePlistHeader(sb);

        writePlistEntry(sb, "string", "deviceid", macAddress);
        writePlistEntry(sb, "integer", "features", features);
        writePlistEntry(sb, "string", "model", model);
        writePlistEntry(sb, "string", "protovers", buildVersion);
        writePlistEntry(sb, "string", "srcvers", AppVersion);

        HttpMessages.writePlistFooter(sb);
        return sb.toString();
    }

    static String emptyPlistBody() {
        StringBuffer sb = new StringBuffer(512);
        HttpMessages.writePlistHeader(sb);
        HttpMessages.writePlistFooter(sb);
        return sb.toString();
    }

    static String errorBody(int errorCode) {
        StringBuffer sb = new StringBuffer(512);
        HttpMessages.writePlistHeader(sb);
        writePlistEntry(sb, "integer", "errorCode", errorCode);
        HttpMessages.writePlistFooter(sb);
        return sb.toString();
    }

    /**
     * Plain text lines rather than a plist; duration 120.0 and position 12.5 give "duration:
     * 120.0" and "position: 12.5".
     */
    static String progressText(double duration, double position) {
        StringBuffer sb = new StringBuffer(64);
        sb.append("duration: ").append(duration).append("\r\n");
        sb.append("position: ").append(position).append("\r\n");
        return sb.toString();
    }

    /*
     * Builds the playback info plist: duration, loaded and seekable time
     * ranges, buffer flags, position, rate and readiness.
     */
    static String playbackStatusBody(double duration, double position, double rate) {
        StringBuffer sb = new StringBuffer(512);
        HttpMessages.writePlistHeader(sb);

        writePlistEntry(sb, "real", "duration", duration);

        HttpMessages.beginPlistArray(sb, "loadedTimeRanges");
        // The loaded range is always reported as 30 seconds starting at the current position.
        writePlistEntry(sb, "real", "duration", 30.00);
        writePlistEntry(sb, "real", "start", position);
        HttpMessages.endPlistArray(sb);

        // Buffer and readiness flags are constant; only duration, position and rate vary.
        writePlistEntry(sb, "boolean", "playbackBufferEmpty", false);
        writePlistEntry(sb, "boolean", "playbackBufferFull", false);
        writePlistEntry(sb, "boolean", "playbackLikelyToKeepUp", true);

        writePlistEntry(sb, "real", "position", position);
        writePlistEntry(sb, "real", "rate", rate);
        writePlistEntry(sb, "boolean", "readyToPlay", true);

        HttpMessages.beginPlistArray(sb, "seekableTimeRanges");
        // The seekable range spans the whole media, from 0 to duration.
        writePlistEntry(sb, "real", "duration", duration);
        writePlistEntry(sb, "real", "start", 0.0);
        HttpMessages.endPlistArray(sb);

        HttpMessages.writePlistFooter(sb);
        return sb.toString();
    }

}
