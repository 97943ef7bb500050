/*
 * Fetches a caster's root listing over a raw socket on a background thread and hands the text to a
 * listener. doInBackground connects to the host and port given to execute, sends a plain HTTP/1.0
 * GET for "/", and reads until the server closes the connection. onPostExecute then passes the
 * result to the listener on the UI thread. Network or port-parsing failures are only printed, so
 * the listener then receives null.
 */
package com.jalnero.geode.Utility;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class MountPointsTask extends AsyncTask<String, Integer, String> {

	MountPointsListener mListener;

	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 15000;

	public interface MountPointsListener {
		public void mountPointsReceived(String sourceTable);
	}

	public MountPointsTask(MountPointsListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPostExecute(String table) {
		mListener.mountPointsReceived(table);
	}

	@Override
	protected void onProgressUpdate(Integer... params) {
	}

	@Override
	protected void onCancelled(String table) {
	}

	@Override
	protected String doInBackground(String... params) {

		String response = null;
		OutputStream out = null;
		InputStream in = null;
		Socket socket = null;
		InetSocketAddress address = null;

		try {

			String host = params[0];
			// params must hold the host at index 0 and the decimal port at index 1; a port such as
			// "abc" throws NumberFormatException, which is caught below and leaves response null.
			int port = Integer.parseInt(params[1]);

			address = new InetSocketAddress(host, port);
			socket = new Socket();
			socket.connect(address, CONNECT_TIMEOUT);
			if (socket.isConnected()) {
				// A stalled read throws a timeout inside readStream, which catches it there, so
				// any text gathered before the stall is still returned.
				socket.setSoTimeout(READ_TIMEOUT);
				in = socket.getInputStream();
				out = socket.getOutputStream();

				// Request the caster's root listing
				String request = "GET / HTTP/1.0\r\n";
				request += "User-Agent: Ntrip\r\n";
				request += "Accept: */*\r\n";
				request += "Connection: close\r\n";
				request += "\r\n";
				out.write(request.getBytes());
				response = readStream(in);

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * Appends a single "\n" after each line, so CRLF endings become LF and a final unterminated
	 * line also gets one; on a read error it returns whatever was collected so far.
	 */
	private static String readStream(InputStream in) {
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return buffer.toString();
	}

}
