/*
 * Accepts AirPlay clients on TCP port 7000 and gives each accepted socket its own
 * ConnectionThread, kept in a shared list. When a connection picks a mode, its session id is
 * recorded as the current photo or video session. Those ids route events to matching "event"
 * connections and decide which competing connections get cancelled. Connections report back
 * through onConnectionStart and removeConnection, and stops are forwarded to the host. cancel()
 * closes the listening socket, which ends the accept loop; execute() then cancels every connection
 * and waits until each has removed itself.
 */
package com.gartalin.airplay;

import android.util.Log;

import com.gartalin.airshare.AbstractTask;
import com.gartalin.lib.BoundedCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;

public final class AirPlayServer extends AbstractTask {
	
	/**
	 * Live connections, newest first, guarded by the list's own monitor; stopOtherSessions relies
	 * on its callers already holding that lock, and execute() waits on it until removeConnection
	 * empties it.
	 */
	private final LinkedList connections = new LinkedList();
	private ServerSocket serverSocket;
	String videoSession;
	String photoSession;
	/**
	 * Photo data keyed by X-Apple-AssetKey, filled by ConnectionThread.cacheAsset; every access
	 * synchronizes on the cache object.
	 */
	BoundedCache assetCache = new BoundedCache(4);
	AirPlayBonjour host;
	
	public AirPlayServer(AirPlayBonjour host) {
		this.host=host;
		try{
			// Created unbound so execute() can set reuse before binding; if creation fails the
			// field stays null and execute() skips accepting.
			serverSocket = new ServerSocket();
		}catch(IOException ex){
			Log.w(TAG, "Init ServerSocket Error :"+ex.toString());
		}
	}

	@Override
	protected void onQueued() {
		TAG = "APServerThread_"+super.getId();
	}

	@Override
	public void cancel() {
		// Closing the socket makes a blocked accept() throw, which ends the loop in execute();
		// nulling the field turns a repeated call into a no-op.
		synchronized(this) {
			if (serverSocket != null) {
				try {
					if (!serverSocket.isClosed()) {
						serverSocket.close();
					}
				} catch (Exception e) {
					Log.w(TAG, "exit error:"+e.toString());
				} finally {
					serverSocket=null;
				}
			}
		}
	}

	@Override
	protected void execute() {
		
		int threadSeq = 0;
		ServerSocket sSocket = null;
		
		synchronized (this) {
			sSocket = serverSocket;
			if (null != sSocket) {
				try {
					sSocket.setReuseAddress(true);
					InetSocketAddress sockAddress = new InetSocketAddress(7000);
					sSocket.bind(sockAddress);
				}catch(SocketException ex){
					Log.w(TAG, "Socket bind error:"+ex.toString());
					// Closes the unbound socket, so the accept loop below is skipped.
					cancel();
				} catch (IOException ex) {
					Log.w(TAG, "Socket bind error:"+ex.toString());
					cancel();
				}
				// Re-reading the field carries a bind failure out of the lock, because cancel()
				// has set it to null.
				sSocket = serverSocket;
			}
		}
		
		while (sSocket != null) {
			try {
				Socket socket = sSocket.accept();
				
				ConnectionThread thread=new ConnectionThread(this,socket,++threadSeq);
				addConnection(thread);
				thread.start();
			} catch (IOException ex) {
				// An error on a closed socket means cancel() ran, so accepting stops; other accept
				// errors are logged and the loop keeps accepting.
				if(!sSocket.isClosed()){
					Log.w(TAG, "Socket accept error:"+ex.toString());
				}else{
					break;
				}
			}
		}
		
		// Cancelling only closes each socket and wakes its queue; the threads leave the list later
		// through removeConnection, whose notifyAll wakes the wait below.
		synchronized (connections) {
			for (Object c : connections) {
				((ConnectionThread) c).cancel();
			}
		}
		synchronized (connections) {
			while (connections.size() > 0) {
				try {
					connections.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	public ByteArrayInputStream getAsset(String key) {
		synchronized (assetCache) {
			return (ByteArrayInputStream) assetCache.get(key);
		}
	}

	public boolean sendEvent(String category, String state) {
		// Any category other than "photo" is routed to the video session; returns true if at least
		// one event connection with that session id received it.
		String target = category.equals("photo") ? photoSession : videoSession;
		if (target == null) {
			Log.d(TAG, "No session to send " + category + ":" + state);
			return false;
		} else {
			boolean sent = false;
			synchronized (connections) {
				Iterator iterator = connections.iterator();

				while (iterator.hasNext()) {
					ConnectionThread connection = (ConnectionThread) iterator
							.next();
					if (connection.mode == "event"
							&& target.equals(connection.sessionId)) {
						connection.enqueueEvent(category, state);
						sent = true;
					}
				}
			}

			if (!sent) {
				Log.d(TAG, "No connection to send " + category + ":" + state);
			}

			return sent;
		}
	}

	void stopSession(String type) {
		String sessionId = type.equals("photo") ? photoSession : videoSession;

		if (sessionId == null) {
			// A null id becomes an empty string so the equals call below has a receiver.
			sessionId = "";
		}

		synchronized (connections) {
			Iterator iterator = connections.iterator();

			do {
				if (!iterator.hasNext()) {
					return;
				}

				ConnectionThread connection = (ConnectionThread) iterator
						.next();
				if (connection.mode.equals(type)
						|| sessionId.equals(connection.sessionId)) {
					connection.cancel();
				}
			} while (true);
		}
	}

	/**
	 * An explicit photo or video mode decides directly; for other modes the id is matched against
	 * photoSession, then videoSession, and with no match the photo session is stopped if one
	 * exists, else the video one, or nothing when neither exists.
	 */
	void onSessionStop(String tag, String mode, String sessionId,
			boolean byConnection) {
		boolean isphoto = false;
		if (mode.equals("photo")) {
			isphoto = true;
		} else if (mode.equals("video")) {
			isphoto = false;
		} else {
			if (sessionId != null && sessionId.equals(photoSession)) {
				isphoto = true;
			} else {
				if (sessionId == null || !sessionId.equals(videoSession)) {
					if (photoSession == null && videoSession == null) {
						return;
					}
					if (photoSession != null) {
						isphoto = true;
					} else {
						isphoto = false;
					}
				}
			}
		}
		if (Flags.debug) {
			if (byConnection) {
				Log.d(tag, "Explict stop " + (isphoto ? "photo" : "video"));
			} else {
				Log.d(tag, "Ask stop " + (isphoto ? "photo" : "video"));
			}
		}
		
		if (isphoto) {
			// 0 is the code ConnectionThread passes to play() for photos, 3 the one it passes for
			// video.
			host.stopPlayback(0);
		} else {
			host.stopPlayback(3);
		}
	}

	void addConnection(ConnectionThread connection) {
		synchronized (connections) {
			connections.addFirst(connection);
		}
	}

	/**
	 * Runs when a connection thread ends: cancels others sharing its session, clears the photo or
	 * video session only if this connection owned it, then removes it and wakes execute(); only
	 * slideshow connections skip onSessionStop.
	 */
	void removeConnection(ConnectionThread connection) {
		synchronized (connections) {
			stopOtherSessions(connection.sessionId, connection);
			if (connection.mode.equals("photo")) {
				if (photoSession != null
						&& photoSession.equals(connection.sessionId)) {
					photoSession = null;
				}
			} else if (connection.mode.equals("video")
					&& videoSession != null
					&& videoSession.equals(connection.sessionId)) {
				videoSession = null;
			}
			connections.remove(connection);
			connections.notifyAll();
			if (!connection.mode.equals("slideshow")) {
				onSessionStop(connection.TAG, connection.mode,
						connection.sessionId, true);
			}
		}
	}

	void stopOtherSessions(String sessionId, ConnectionThread exclude) {
		// A null sessionId matches nothing, since entries with a null id are skipped and
		// equals(null) is false.
		Iterator iterator = connections.iterator();

		do {
			if (!iterator.hasNext()) {
				return;
			}

			ConnectionThread connection = (ConnectionThread) iterator.next();
			if (connection != exclude && connection.sessionId != null
					&& connection.sessionId.equals(sessionId)) {
				connection.cancel();
			}
		} while (true);
	}

	/**
	 * When a different session takes over photo or video, every connection of the old session is
	 * cancelled first, with none excluded; other modes change nothing.
	 */
	void onConnectionStart(ConnectionThread connection) {
		synchronized (connections) {
			if (connection.mode.equals("photo")) {
				if (photoSession != null
						&& !photoSession.equals(connection.sessionId)) {
					stopOtherSessions(photoSession, null);
				}

				photoSession = connection.sessionId;
			} else if (connection.mode.equals("video")) {
				if (videoSession != null
						&& !videoSession.equals(connection.sessionId)) {
					stopOtherSessions(videoSession, null);
				}

				videoSession = connection.sessionId;
			}
		}
	}

	void getPlaybackPosition(String tag, double[] position) {
		int intArray[] = new int[3];
		host.getPlayingInfo(3, intArray);
		// The first two values are divided by 1000, e.g. 90500 becomes 90.5; the third is copied
		// unchanged.
		position[0] = intArray[0] / 1000.0D;
		position[1] = intArray[1] / 1000.0D;
		position[2] = intArray[2];
	}
}
