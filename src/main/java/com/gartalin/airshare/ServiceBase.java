/*
 * Base class for a thread that shares a UDP socket bound to port 8850 for broadcast messages. run
 * opens the socket, starts an UpdateThread, and then calls onTick once for each unit of
 * pendingCount, pausing 1.5 s after each call. output broadcasts a UTF-8 string to the chosen
 * broadcast address. receiveLoop turns each incoming datagram into a MessageBundle and passes it
 * to onMessage. The object's own monitor guards the socket, pendingCount and quit: waiters are
 * woken whenever the socket is opened or closed or the count changes.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

abstract class ServiceBase extends Thread {
    /**
     * Volatile because the receive and output paths read it without holding the lock, while open
     * and close replace it under the lock.
     */
    private volatile DatagramSocket socket;
    private InetAddress broadcastAddress;
    private int pendingCount;
    private boolean started;
    /**
     * Once set by interrupt(), both the tick loop and the receive loop exit at their next check.
     */
    private volatile boolean quit;
    /**
     * Static, so only the first instance ever created logs its class name.
     */
    private static boolean logged = true;

    protected ServiceBase() {
        if (logged) {
            logged = false;
            Log.d("proguard check", "******************" + getClass().getName() + "******************");
        }
    }

    @Override
    public void start() {
        // Guards against a second call, which on a plain Thread would throw
        // IllegalThreadStateException.
        synchronized (this) {
            if (started == false) {
                started = true;
                super.start();
            }
        }
    }

    @Override
    public void run() {
        try {
            // An IOException here, such as the port already being bound, ends run without ticks or
            // an UpdateThread.
            openSocket();

            new UpdateThread(this).start();

            while (!quit) {
                synchronized (this) {
                    // Sleeps until setPendingCount raises the count or interrupt() sets quit. Both
                    // calls notify this monitor.
                    while (!quit && pendingCount <= 0) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }

                    if (quit) {
                        return;
                    }
                    // Each pass spends one unit, so the count is the number of onTick calls still
                    // owed.
                    --pendingCount;
                }

                onTick();
                try {
                    // Spaces the ticks about 1.5 s apart.
                    Thread.sleep(1500);
                } catch (InterruptedException ex1) {
                }
            }
        } catch (IOException ex) {
            Log.w("ServiceBase", "IOExcepton:", ex);
        }
    }

    /**
     * Replaces the count rather than adding to it. For example, setPendingCount(3) gives three
     * ticks about 1.5 s apart unless the count is changed again.
     */
    void setPendingCount(int count) {
        synchronized (this) {
            this.pendingCount = count;
            notifyAll();
        }
    }

    /**
     * Blocks until a socket exists or quit is set. closeSocket also notifies, but the wait
     * continues unless quit is set or openSocket has run.
     */
    void waitForSocket() {
        synchronized (this) {
            while (quit == false && socket == null) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Sends to the broadcast address on port 8850. Any failure, including a failed encode or send,
     * is logged and not rethrown.
     */
    final void output(String msg) {   
        try {
            byte[] data = msg.getBytes("UTF-8");

            DatagramPacket packet = new DatagramPacket(data, data.length,
                    broadcastAddress, 8850);

            // Reopens the socket if closeSocket cleared it. The short sleep follows the reopen.
            if (socket == null) {
                openSocket();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex1) {
                }
            }

            if (socket != null) {
                socket.send(packet);
            }
        } catch (Exception e) {
            Log.d("ServiceBase", "Send error:" , e);
        }
    }

    protected abstract void onTick();

    protected abstract void onMessage(MessageBundle msg, InetAddress from);

    protected void receiveLoop() {
        // Datagrams longer than 1024 bytes are truncated to fit the buffer.
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!quit) {           
            // receive() shrinks the packet length to the last datagram's size, so it is reset
            // before each read.
            packet.setLength(buf.length);
            String msg = null;
            try {
                // A closed socket throws here, and a null socket throws NullPointerException. The
                // loop then waits for a socket or for quit before trying again.
                socket.receive(packet);
            } catch (Exception e) {
                Log.d("ServiceBase", "Exception:" + e.toString());
                waitForSocket();
                continue;
            }
            try {
                msg = new String(packet.getData(), 0, packet.getLength(),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            try {
                MessageBundle mb = MessageBundle.parseMessage(msg);
                if (mb != null) {
                    onMessage(mb, packet.getAddress());
                } else {
                    Log.d("ServiceBase", "Recv unknown message:" + msg);
                }                
            } catch (Exception ex) {
                Log.d("ServiceBase", "Recv error", ex);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex1) {
                }
            }
        }
    }

    private void openSocket() throws SocketException, UnknownHostException {
     // create the DatagramSocket
        DatagramSocket lpSocket = new DatagramSocket(8850);
        lpSocket.setBroadcast(true);
        // Result slot 0 holds the InetAddress to broadcast to. A null result falls back to the
        // limited broadcast address 255.255.255.255.
        Object[] ret = FileUtils.findBroadcastAddress();
        
        if (ret == null) { 
            Log.d("ServiceBase", "Can not find bcast address"); 
            broadcastAddress = InetAddress.getByName("255.255.255.255");
        } else {
            broadcastAddress  = (InetAddress) ret[0]; 
            Log.d("ServiceBase", "Bind to " + broadcastAddress);
        }
        // Publishes the socket under the lock and wakes run or receiveLoop threads blocked in
        // waitForSocket.
        synchronized (this) {
            this.socket = lpSocket;
            notifyAll();
        }
    }

    /**
     * Ends the run and receive loops: they leave once quit is set and the socket is closed.
     */
    @Override
    public void interrupt() {
        // quit is set before the socket is closed, so a loop woken by the close or by notifyAll
        // sees quit and leaves instead of waiting again.
        quit = true;
        closeSocket();
        super.interrupt();
    }

    protected void closeSocket() {
        synchronized (this) {
            if (socket != null) {
                try {
                    // A MulticastSocket leaves its group before closing. A failure to leave is
                    // ignored.
                    if (socket instanceof MulticastSocket) {
                        try {
                            ((MulticastSocket) socket)
                                    .leaveGroup(broadcastAddress);
                        } catch (SocketException ex2) {
                        }
                    }
                    socket.close();
                } catch (Exception ex1) {
                }
                // Cleared so that a later output() opens a new socket.
                socket = null;
            }
            notifyAll();
        }
    }
}
