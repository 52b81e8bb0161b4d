/*
 * Formats the hardware address of the interface that FileUtils.getLocalInetAddress picks; null
 * when there is no such interface, no readable address, or a SocketException.
 */
package com.gartalin.airshare;

import java.net.NetworkInterface;
import java.net.SocketException;

public final class HardwareTools {

    /**
     * The hardware address of the network interface in use, as "AA:BB:CC:DD:EE:FF", or null.
     */
    public static String getMac() {
        Object[] local = FileUtils.getLocalInetAddress();
        if (local == null) {
            return null;
        }
        try {
            byte[] mac = ((NetworkInterface) local[1]).getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // %02X on a byte adds 256 when it is negative, so -1 prints as FF; the colon goes
                // before every pair but the first.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
