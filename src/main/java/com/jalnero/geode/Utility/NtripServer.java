package com.jalnero.geode.Utility;

import android.os.Handler;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * NTRIP client that requests a mount point from a caster and reports
 * connection state and received data through a Handler.
 */

public class NtripServer {


	private final Handler mHandler;
	private int mState;

	// Constants that indicate the current connection state
	public static final int STATE_NONE       = 0;       // we're doing nothing
	public static final int STATE_CONNECTED  = 1;       // connected to server
	public static final int STATE_CONNECTING = 2;       // now initiating an outgoing connection

	// Message types sent from the Server Handler
	public static final int	CONNECTION_FAILED     = 0; // indicates connection to server failed
	public static final int	CONNECTION_LOST       = 1; // indicates connection to server was lost
	public static final int SERVER_RESPONSE       = 2; // server response
	public static final int STATE_CHANGE          = 3; // connection state changed
	public static final int RECONNECT             = 4; // reconnect requested
	public static final int CONNECTION_ESTABLISHED = 5; // connected and request sent

	// specific message types indicating the root cause of a connection failure
	public static final int CONNECTION_LOST_UNAUTHORIZED  = 0;
	public static final int CONNECTION_LOST_DISCONNECT    = 1;

	// constants for timer and routes for handling thread
	private static final int BUFFER_SIZE     = 4096; // max stream data, 4 kB
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int DATA_TIMEOUT    = 20 * 1000;
	private static final int WAIT_FOR_DATA   = 1 * 1000;

	private final byte[] mBuffer = new byte[BUFFER_SIZE];

	// the primary thread used for retrieving server messages
	private RequestThread mRequestThread;

	public NtripServer(Handler handler){
		mHandler = handler;
		mState = STATE_NONE;
	}

	public synchronized void makeRequestNoAuth(String server, int port, String mountPoint) {
		if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
			return;
		}
		if(mRequestThread != null){
			mRequestThread.cancel();
			mRequestThread = null;
		}
		mRequestThread = new RequestThread(server, port, mountPoint);
		mRequestThread.start();
		setState(STATE_CONNECTING);
	}


	public synchronized void makeRequest(String server, int port,
										 String user, String password, String mountPoint) {
		if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
			return;
		}
		if(mRequestThread != null){
			mRequestThread.cancel();
			mRequestThread = null;
		}
		mRequestThread = new RequestThread(server, port, user, password, mountPoint);
		mRequestThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void makeRequestWithGga(String server, int port,
										 String user, String password, String mountPoint, String gga) {
		if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
			return;
		}
		if(mRequestThread != null){
			mRequestThread.cancel();
			mRequestThread = null;
		}
		mRequestThread = new RequestThread(server, port, user, password, mountPoint, gga);
		mRequestThread.start();
		setState(STATE_CONNECTING);
	}

	public boolean alive() {
		RequestThread requestThread = mRequestThread;
		if (requestThread != null) {
			return requestThread.alive();
		}
		return false;
	}

	/**
	 * Write to the RequestThread in an asynchronous manner.
	 *
	 * @param out The bytes to write
	 * @see RequestThread#write(byte[])
	 */
	public void write(byte[] out) {
		mRequestThread.write(out);
	}

	/**
	 * Write the string to the RequestThread in an asynchronous manner.
	 *
	 * @param out The string to write
	 * @see RequestThread#write(String)
	 */
	public void write(String out) {
		mRequestThread.write(out);
	}

	/**
	 * Set the current state
	 *
	 * @param state An integer defining the current connection.
	 */
	private synchronized void setState(int state) {
		this.mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 *
	 * @return An integer defining the current connection.
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private synchronized void connectionFailed() {
		// A request thread that was cancelled or replaced reports nothing.
		if (Thread.currentThread() != mRequestThread) {
			return;
		}
		// Send a failure message back to the Activity
		stop();
		mHandler.obtainMessage(CONNECTION_FAILED).sendToTarget();
	}

	/**
	 * Stop all threads.
	 */
	public synchronized void stop() {
		if (mRequestThread != null) {
			mRequestThread.cancel();
			mRequestThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private synchronized void connectionLost(int cause) {
		// A request thread that was cancelled or replaced reports nothing.
		if (Thread.currentThread() != mRequestThread) {
			return;
		}
		// Send a failure message back to the Activity
		stop();
		switch (cause) {
			case CONNECTION_LOST_UNAUTHORIZED:
				mHandler.obtainMessage(CONNECTION_LOST, CONNECTION_LOST_UNAUTHORIZED, -1)
						.sendToTarget();
				break;
			case CONNECTION_LOST_DISCONNECT:
				mHandler.obtainMessage(CONNECTION_LOST, CONNECTION_LOST_DISCONNECT, -1)
						.sendToTarget();
				break;
		}
	}

	public synchronized void reconnect() {
		stop();
		mHandler.obtainMessage(RECONNECT).sendToTarget();
	}


	/**
	 * This thread runs while attempting to make a request from the server and receiving
	 * server transmissions.
	 */
	private class RequestThread extends Thread {
		private final Socket mSocket;
		private final String mServer;
		private final String mUser;
		private final String mPassword;
		private final String mMountPoint;
		private final String mGga;
		private final int mPort;
		private final Queue<byte[]> mOutQueue = new ConcurrentLinkedQueue<byte[]>();

		public RequestThread(String server, int port, String mountPoint) {
			mGga = null;
			mServer = server;
			mPort = port;
			mUser = null;
			mPassword = null;
			mMountPoint = mountPoint;
			mSocket = new Socket();
		}

		public RequestThread(String server, int port,
									String user, String password, String mountPoint) {
			mGga = null;
			mServer = server;
			mPort = port;
		    mUser = user;
		    mPassword = password;
			mMountPoint = mountPoint;
			mSocket = new Socket();
		}

		public RequestThread(String server, int port,
						String user, String password, String mountPoint, String gga) {
			mGga = gga;
			mServer = server;
			mPort = port;
			mUser = user;
			mPassword = password;
			mMountPoint = mountPoint;
			mSocket = new Socket();
		}

		public synchronized void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public boolean alive() {
			return mSocket.isConnected();
		}

		public void write(byte[] out) {
			mOutQueue.add(out);
		}

		public void write(String out) {
			mOutQueue.add(out.getBytes());
		}

		@Override
		public void run() {
			setName("RequestThread");

			boolean sendGga = (mGga != null);
			InputStream sin;
			OutputStream sout;

			try {
				InetSocketAddress address = new InetSocketAddress(mServer, mPort);

				mSocket.connect(address, CONNECT_TIMEOUT);

				sin = mSocket.getInputStream();
				sout = mSocket.getOutputStream();
			} catch (IOException e) {
				try {
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				NtripServer.this.connectionFailed();
				return;
			}

			if (!mSocket.isConnected() || sin == null || sout == null) {
				return;
			}

			String request;

			if (sendGga) {
				request = "GET /" + mMountPoint + " HTTP/1.1\r\n";
				request += "Accept: rtk/rtcm, dgps/rtcm\r\n";
			} else {
				request = "GET /" + mMountPoint + " HTTP/1.0\r\n";
				request += "Accept: */*\r\n";
			}
			request += "User-Agent: Ntrip Geode/0.0.3\r\n";
			request += "Connection: close\r\n";
			if (mUser != null && mUser.length() > 0) {
				String auth = mUser + ":" + mPassword;
				// CRLF flag ends the encoded value with the header line terminator
				String encAuth = Base64.encodeToString(auth.getBytes(), Base64.CRLF);
				request += "Authorization: Basic " + encAuth;
			}
			request += "\r\n";
			if (sendGga) {
				request += mGga;
				request += "\r\n";
			}

			try {
				sout.write(request.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				NtripServer.this.connectionFailed();
				return;
			}

			NtripServer.this.setState(STATE_CONNECTED);

			mHandler.obtainMessage(CONNECTION_ESTABLISHED).sendToTarget();

			BufferedInputStream bufin = new BufferedInputStream(sin);

			mOutQueue.clear();

			// Keep listening to the InputStream while connected
			int bytes = 0;
			int timeout = 0;

			while (true) {

				try {

					// write to Ntrip server
					while(mOutQueue.size() > 0) {
						byte[] out = mOutQueue.remove();
						sout.write(out);
					}

					// read bytes from Ntrip server, if available
					if (bufin.available() > 0) {
						bytes = bufin.read(mBuffer, 0, BUFFER_SIZE);
					} else {
						bytes = 0;
					}

					if (bytes > 0) {

						String resp = new String(mBuffer, 0, bytes, "US-ASCII");
						if (resp.contains("Unauthorized") && resp.contains("401")) {
							NtripServer.this.connectionLost(CONNECTION_LOST_UNAUTHORIZED);
							return;
						}
						// Send the obtained bytes to the UI Activity
						byte[] data = Arrays.copyOfRange(mBuffer, 0, bytes);
						mHandler.obtainMessage(SERVER_RESPONSE, data)
								.sendToTarget();

						// reset timer
						timeout = 0;

					} else {

						// else, no bytes read, wait for data
						Thread.sleep(WAIT_FOR_DATA);
						timeout += WAIT_FOR_DATA;

						// report the connection as lost after timeout
						if(timeout > DATA_TIMEOUT){
							NtripServer.this.connectionLost(CONNECTION_LOST_DISCONNECT);
							return;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					NtripServer.this.connectionLost(CONNECTION_LOST_DISCONNECT);
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					NtripServer.this.connectionLost(CONNECTION_LOST_DISCONNECT);
					break;
				}
			}
		}
	}
}
