package com.gartalin.airshare;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

public final class FileUtils {

    /**
     * Names the address that the AirShare announcement goes to in place of the network's broadcast
     * address, such as 127.0.0.1 to keep it on this machine.
     */
    static final String BROADCAST_SETTING = "airshare.broadcast";

    /**
     * Parses "Key:Value" lines into a map; null when a line has no colon or there is no line.
     */
    public static HashMap parseHeaders(String message) {
        if (message == null) {
            return null;
        }
        HashMap headers = new HashMap();
        for (String line : message.split("\r?\n")) {
            if (line.length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                return null;
            }
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return headers.isEmpty() ? null : headers;
    }

    /**
     * Returns {broadcast address} of the interface in use, or null when there is none.
     */
    public static Object[] findBroadcastAddress() {
        String setting = System.getProperty(BROADCAST_SETTING);
        try {
            if (setting != null && setting.length() > 0) {
                return new Object[] { InetAddress.getByName(setting) };
            }
        } catch (UnknownHostException e) {
            Log.w("FileUtils", "Bad " + BROADCAST_SETTING + ":" + setting);
        }
        Object[] local = getLocalInetAddress();
        if (local != null) {
            for (InterfaceAddress ia : ((NetworkInterface) local[1]).getInterfaceAddresses()) {
                if (local[0].equals(ia.getAddress()) && ia.getBroadcast() != null) {
                    return new Object[] { ia.getBroadcast() };
                }
            }
        }
        return null;
    }

    public static Inet4Address getLocalIpv4Address() {
        Object[] local = getLocalInetAddress();
        return local == null ? null : (Inet4Address) local[0];
    }

    /**
     * Returns {Inet4Address, NetworkInterface} of the first interface that is up, not loopback
     * and has an IPv4 address, or null.
     */
    public static Object[] getLocalInetAddress() {
        try {
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                for (Enumeration addrs = iface.getInetAddresses(); addrs.hasMoreElements();) {
                    Object addr = addrs.nextElement();
                    if (addr instanceof Inet4Address) {
                        return new Object[] { addr, iface };
                    }
                }
            }
        } catch (SocketException e) {
            Log.w("FileUtils", "Can not list interfaces:" + e);
        }
        return null;
    }

    /**
     * Logs a broken invariant with its stack.
     */
    public static void check(boolean condition) {
        if (!condition) {
            Log.e("FileUtils", "Check failed", new IllegalStateException());
        }
    }

    /**
     * The lower-case part of a file name after its last dot, or "" when it has none.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
