/*
 * Serves one AirPlay client socket on its own thread, reading HTTP requests in a loop and
 * answering each according to its path. A session header binds the connection to a session, and
 * paths such as /photo, /play, /reverse and /slideshow-features set its mode. AirPlayServer uses
 * that mode to track photo and video sessions and to route events. After /reverse switches it to
 * "event", the thread stops reading requests. Instead it waits on eventQueue, writes each queued
 * event to the client as a request and consumes the reply. However the loop ends, run() removes
 * the connection from the server.
 */
package com.gartalin.airplay;

import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.gartalin.airshare.ExposedByteArrayOutputStream;
import com.gartalin.airshare.HttpMessage;
import com.gartalin.airshare.TrackInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Map;

final class ConnectionThread extends Thread {

	/**
	 * Scratch space shared by message parsing and body reads; each read takes at most 8192 bytes.
	 */
	final byte buffer[];
	/**
	 * Starts as "unknown" and changes only through setMode.
	 */
	String mode;
	/**
	 * Holds "category:state" strings; an empty string put at the front by cancel() tells
	 * handleEvent to stop. Its monitor also guards lastEvent.
	 */
	LinkedList eventQueue;
	String sessionId;
	String TAG;
	private OutputStream output;
	private InputStream input;
	private Socket socket;
	private AirPlayServer server;
	String lastEvent;

	public ConnectionThread(AirPlayServer server, Socket socket, int seq) {
		buffer = new byte[8192];
		mode = "unknown";
		eventQueue = new LinkedList();
		lastEvent = "";
		this.server = server;
		this.socket = socket;
		this.TAG = "ProcThread_S" + server.getId() + "_" + seq;
		try {
			this.input = new BufferedInputStream(this.socket.getInputStream());
			this.output = this.socket.getOutputStream();
			Log.d(this.TAG, "connection established");
		} catch (IOException ex) {
			Log.d(this.TAG, "SocketException :" + ex.toString());
		}
	}

	void enqueueEvent(String category, String value) {
		String uniqueValue = category + ":" + value;
		synchronized (eventQueue) {
			// Drops an event equal to the last one enqueued, so "video:playing" sent twice in a
			// row is queued once.
			if (!lastEvent.equals(uniqueValue)) {
				eventQueue.add(uniqueValue);
				lastEvent = uniqueValue;
				eventQueue.notify();
			}
		}
	}

	void closeSocket() {
		// Locking the socket keeps a close from cancel() on another thread from overlapping the
		// close in handleRequests.
		synchronized (socket) {
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	void cancel() {
		closeSocket();
		synchronized (eventQueue) {
			// Placed first so the stop marker is taken before any queued events.
			eventQueue.addFirst("");
			eventQueue.notify();
		}
	}

	public void run() {
		try {
			handleRequests();
		} finally {
			// In finally so the server list shrinks even when a handler throws a runtime
			// exception.
			server.removeConnection(this);
			Log.d(TAG, "connection finished.");
		}
	}
	
	private void handleRequests() {
		boolean next = true;
		// A handler returning false ends the connection; I/O errors are logged only when the
		// socket was not closed on purpose.
		while (next&&socket.isConnected()) {
			try {
				if (mode.equals("event")) {
					next=handleEvent();
				} else {
					next=handleRequest();
				}
			} catch (SocketException ex) {
				if (!socket.isClosed()) {
					Log.w(TAG, "Exception:" + ex.toString());
				}
				break;
			} catch (IOException ex) {
				if (!socket.isClosed()) {
					Log.w(TAG, "Exception:", ex);
				}
				break;
			} catch (Exception ex) {
				Log.w(TAG, "Exception:", ex);
				break;
			}
		}
		try {
			input.close();
			output.close();
		} catch (Exception ex) {
			Log.w(TAG, "Exception:", ex);
		}

		closeSocket();
	}

	public boolean readBody(ExposedByteArrayOutputStream outStream, int length) throws IOException {
		return readBodyWithProgress(outStream, length, -1);
	}

	/**
	 * Resets outStream, then reads until httpContentLength bytes have arrived and returns true
	 * only if all of them did; a read returning 0 or -1 stops early with false. mediaType -1 turns
	 * progress off, and otherwise 1 is reported as true.
	 */
	public boolean readBodyWithProgress(ExposedByteArrayOutputStream outStream, int httpContentLength,
			int mediaType) throws IOException {

		if (outStream == null) {
			throw new IllegalArgumentException("outStream cannot be null");
		}

		outStream.reset();

		if (httpContentLength == 0) {
			return true;
		}

		int lastDeliveredProgress = -100;
		boolean success = false;
		long last = 0L;

		try {
			do {
				int remain = httpContentLength - outStream.size();
				if (remain <= 0) {
					break;
				}

				int readLen = remain > buffer.length ? buffer.length : remain;

				// report loading progress at most every 5% or once a second
				if (mediaType != -1) {
					// The initial -100 makes the first pass report 0; later, e.g. 40960 of 81920
					// bytes gives 50, sent because 50 exceeds a last report of 44 plus 5.
					int progress = (outStream.size() * 100)
							/ httpContentLength;
					long now = SystemClock.uptimeMillis();
					if ((progress > lastDeliveredProgress + 5 || now > last + 1000L)
							&& progress != lastDeliveredProgress) {
						AirPlayBonjour.getInstance().notifyTransferProgress(
								0,
								progress, mediaType == 1);
						lastDeliveredProgress = progress;
						last = now;
					}

				}

				int readReturn = input.read(buffer, 0, readLen);

				if (readReturn > 0) {
					outStream.write(buffer, 0, readReturn);
					continue;
				}
				
				Log.w(TAG, "<==Read Body error ret: " + readReturn + ",Now "
						+ outStream.size() + " vs " + httpContentLength);
				
				break;
			} while (true);

			if (outStream.size() == httpContentLength) {
				success = true;
			} else {
				success = false;
			}

		} finally {
			// A closing 100 is reported only if some progress was delivered, even when the read
			// failed.
			if (mediaType != -1 && lastDeliveredProgress >= 0) {

				AirPlayBonjour.getInstance().notifyTransferProgress(
						0, 100,
						mediaType == 1);

			}
		}

		return success;
	}	
	
	private void writeHeaders(String session, String body) throws IOException {
		String headers = HttpMessages.eventPostHeaders(session, body);
		
		output.write(headers.getBytes("ASCII"));
		output.write(body.getBytes("ASCII"));
		output.flush();
	}
	
	private void writeString(String s) throws IOException {
		output.write(s.getBytes("ASCII"));
		output.flush();
	}

	private void sendOk() throws IOException {
		sendResponse(200, "OK", null, null);
	}

	private void sendResponse(int statusCode, String statusText, String body,
			String contentType) throws IOException {
		writeString(HttpMessages.buildResponse(statusCode, statusText, body,
				contentType));
	}

	/**
	 * Blocks until an entry arrives; returns true only when a real event was posted and the
	 * client's reply parsed, and false for the empty stop marker.
	 */
	private boolean handleEvent() throws IOException {
		boolean alive = false;
		String category;

		while (true) {
			synchronized (eventQueue) {
				category = (String) eventQueue.poll();

				if (category != null){
					break;
				}
				try {
					eventQueue.wait();
				} catch (InterruptedException ex) {
					// An interrupt only loops back to poll and wait again.
					continue;
				}
			}
		}

		if (!category.equals("")) {
			// Only the text between the first and a second colon is kept as the state.
			String parts[] = category.split(":");
			category = parts[0];
			String qualifier = parts[1];

			String body = HttpMessages.categoryStateBody(category, qualifier);
			writeHeaders(sessionId, body);
			
			HttpResponse response=HttpResponse.parse(input,buffer);
			if(response!=null){
				// The reply body is read and discarded so the next reply starts at the right
				// offset.
				readBody(new ExposedByteArrayOutputStream(), response.contentLength);
				alive=true;
			}else{
				Log.d(TAG, "Event socket closed!");
			}
		}

		return alive;
	}

	void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
		}
	}

	void setMode(String mode) {
		// Only a real change notifies the server and tags the log name with the mode's first
		// letter, e.g. "#v" after /play.
		if (!this.mode.equals(mode)) {
			this.mode = mode;
			server.onConnectionStart(this);
			this.TAG = this.TAG + "#" + mode.substring(0, 1);
		}
	}

	private void cacheAsset(String assetKey,
			ByteArrayInputStream inputStream) {
		synchronized (server.assetCache) {
			server.assetCache.put(assetKey, inputStream);
		}
	}
	
	/**
	 * Returns false when no message could be parsed or after /stop; every branch consumes the
	 * request body so the next request is read from its start.
	 */
	private boolean handleRequest() throws IOException {
		boolean alive = false;

		HttpMessage message = HttpMessage.parse(input, buffer);
		if (message != null) {
			alive = true;

			String sessionId = message.getHeader("X-Apple-Session-ID");

			if (sessionId != null) {
				if (this.sessionId == null) {
					this.sessionId = sessionId;
				} else if (!this.sessionId.equals(sessionId)) {
					Log.d(TAG, "Session changed:\r\n" + this.sessionId + "\r\n"
							+ sessionId);
					this.sessionId = sessionId;
				}
			}

			String path = message.path;
			ExposedByteArrayOutputStream outStream = new ExposedByteArrayOutputStream();

			if (path.equals("/server-info")) {
				readBody(outStream, message.contentLength);
				String body = HttpMessages.infoBody(server.host.deviceId,
						10515, "TVDongle1,0",
						"1.0",
						"120.2");
				sendResponse(200, "OK", body, "text/x-apple-plist+xml");
				
			} else if (path.equals("/photo")) {
				setMode("photo");

				String assetKey = message.getHeader("X-Apple-AssetKey");
				String assetAction = message.getHeader("X-Apple-AssetAction");

				if (assetAction == null) {
					assetAction = "";
				}

				// Acknowledged before the body is read, then stored under its key without being
				// shown.
				if (assetAction.equals("cacheOnly")) {
					sendOk();
					readBodyWithProgress(outStream, message.contentLength, 0);
					cacheAsset(assetKey, outStream.toByteArrayInputStream());
				} else if (assetAction.equals("displayCached")) {
					ByteArrayInputStream cachedStream = server
							.getAsset(assetKey);
					// An unknown key is answered with 412, and the body is still read and
					// discarded.
					if (cachedStream != null) {
						readBodyWithProgress(outStream, message.contentLength, 1);
						TrackInfo info=new TrackInfo();
						info.data=cachedStream;
						AirPlayBonjour.getInstance().play(
								0, info);
						sendOk();
					} else {
						sendResponse(412, "Precondition Failed", null, null);
						readBody(outStream, message.contentLength);
					}
				} else {
					// Any other action both caches the uploaded image and displays it at once.
					sendOk();
					readBodyWithProgress(outStream, message.contentLength, 1);
					cacheAsset(assetKey, outStream.toByteArrayInputStream());
					// send material to AirPlay player
					TrackInfo info=new TrackInfo();
					info.data=outStream.toByteArrayInputStream();
					AirPlayBonjour.getInstance().play(
							0, info);

				}
			} else if (path.equals("/slideshow-features")) {
				readBody(outStream, message.contentLength);
				setMode("slideshow");
				sendOk();
			} else if (path.startsWith("/slideshows/")) {
				readBody(outStream, message.contentLength);
				sendResponse(200, "OK", HttpMessages.emptyPlistBody(),
						"text/x-apple-plist+xml");
			} else if (path.equals("/reverse")) {
				// The next loop pass in handleRequests calls handleEvent instead of reading
				// requests.
				setMode("event");
				readBody(outStream, message.contentLength);
				writeString(HttpMessages.switchingProtocolsResponse());
			} else if (path.equals("/play")) {
				setMode("video");
				readBody(outStream, message.contentLength);
				String contentType = message.getHeader("Content-Type");

				String url = null;
				double startPosition = 0.0D;
				String str = outStream.toString();

				// Without the binary plist type the body is parsed as header-style lines; an
				// unparsable Start-Position leaves 0.
				if ((contentType == null || !contentType
						.equals("application/x-apple-binary-plist"))) {
					Map headers = HttpMessage.parseHeaders(str);
					url = (String) headers.get("Content-Location");
					String position = (String) headers.get("Start-Position");
					if (position != null) {
						try {
							startPosition = Double.parseDouble(position);
						} catch (NumberFormatException ex) {
						}
					}
				} else {
					try {
						NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(outStream
								.toByteArray());
						url = ((NSString) dictionary.objectForKey("Content-Location"))
								.toString();
						startPosition = ((NSNumber) dictionary.objectForKey("Start-Position"))
							.doubleValue();
					} catch (Exception ex) {
						Log.d(TAG, "parse binary plist error:" + ex.toString());
						// Only the position is reset; url keeps whatever was read before the
						// failure.
						startPosition=0.0f;
					}
				}

				if (null == url || url.length() <= 0) {
					Log.w(TAG, "Empty Content-Location");
					sendOk();
				} else {
					Log.d(TAG, "Content-Location=" + url
							+ ",Start-Position=" + startPosition);
					TrackInfo info=new TrackInfo();
					// replace the ".local" host name with the sender's address
					if(url.contains(".local")){
						try{
							int begin=url.indexOf("://")+3;
							int end=url.indexOf(".local")+6;
							String host=url.substring(begin, end);
							InetAddress hostAddr = socket.getInetAddress();
							
							String ip = hostAddr.getHostAddress();
							url = url.replace(host, ip);	
							Log.d(TAG, "Fixed Content-Location=" + url);
						}catch(Exception ex){
							
						}
					}
					
					info.path=url;
					// The start position is handed to the player in the duration field.
					info.duration=startPosition;
					AirPlayBonjour.getInstance().play(
							3, 
							info);
					sendOk();
				}

			} else if (path.startsWith("/scrub?position=")) {
				readBody(outStream, message.contentLength);
				double position = -1.0D;
				try {
					// 16 is the length of "/scrub?position="; "/scrub?position=12.5" seeks to
					// 12500.
					position = Double.parseDouble(path.substring(16));
				} catch (NumberFormatException ex) {
					Log.d(TAG, "Pause seek position error:" + path.substring(16));
				}

				// -1 marks a parse failure, so a requested position of -1 is ignored too.
				if (-1.0D != position) {
					AirPlayBonjour.getInstance().seek(
							3, 
							(int) (position * 1000.0D)
							);
				}

				sendOk();
			} else if (path.equals("/scrub")) {
				readBody(outStream, message.contentLength);
				double values[] = new double[3];
				server.getPlaybackPosition(TAG, values);
				sendResponse(200, "OK", HttpMessages.progressText(
						values[0], values[1]),
						"text/parameters");
			} else if (path.equals("/playback-info")) {
				readBody(outStream, message.contentLength);
				double values[] = new double[3];
				server.getPlaybackPosition(TAG, values);
				sendResponse(200, "OK", HttpMessages.playbackStatusBody(
						values[0], values[1], values[2]),
						"text/x-apple-plist+xml");
			} else if (path.startsWith("/rate")) {
				readBody(outStream, message.contentLength);
				int valueParamPos = path.indexOf("?value=");
				if (valueParamPos != -1) {
					// The offset 7 skips "?value="; rate 0 pauses and any other rate resumes,
					// while a non-numeric value throws and ends the connection in handleRequests.
					double value = Double.parseDouble(path.substring(valueParamPos + 7));
					AirPlayBonjour.getInstance().pause(
							3,
							value == 0.0D);
				}

				sendOk();
			} else if (path.startsWith("/stop")) {
				readBody(outStream, message.contentLength);
				// Passes false, so onSessionStop logs the stop as asked for rather than explicit.
				server.onSessionStop(TAG, mode, this.sessionId, false);
				sendOk();
				// a stop request ends this connection
				return false;
			} else if (path.startsWith("/setProperty")) {
				readBody(outStream, message.contentLength);
				sendResponse(200, "OK", HttpMessages.errorBody(0),
						"text/x-apple-plist+xml");
			} else if (path.startsWith("/fp-setup")) {
				// block the connection,till get the socket close
				readBody(outStream, message.contentLength);
				// Waits in rounds of fifty 100 ms sleeps until another thread closes the socket.
				while (!socket.isClosed()){
					for(int i=0;i<50;i++)
						pause(100);
				}
				sendOk();
			} else if (path.startsWith("/getProperty?")) {
				readBody(outStream, message.contentLength);
				sendOk();
			} else {
				readBody(outStream, message.contentLength);
				Log.w(TAG, "Unsupport/unknow uri:" + path);
				// Unknown paths still get a 200 reply after a short pause.
				pause(100);
				sendOk();
			}
		}

		return alive;
	}
}
