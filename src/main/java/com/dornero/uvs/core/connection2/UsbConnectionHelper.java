/*
 * Provides the ConnectionHelper operations over USB accessory channels, using openChannel,
 * transport and the session hooks inherited from the transport UsbConnectionHelper. startServer
 * opens channel accId, and a receive thread accepts UsbSockets, wraps them in UsbTransport and
 * reports onConnected until the stream closes. Media sharing opens channel 0 on its own thread and
 * reports the channel id as the share port. send forwards JSON only while a session is active, and
 * the session hooks also notify the optional Callback.
 */
package com.dornero.uvs.core.connection2;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.connection3.UsbTransport;
import com.dornero.uvs.core.transport.AccessoryStream;
import com.dornero.uvs.core.transport.ByteTransport;
import com.dornero.uvs.core.transport.UsbSocket;

import java.io.IOException;

import org.json.JSONObject;

public class UsbConnectionHelper extends
		com.dornero.uvs.core.transport.UsbConnectionHelper implements
		ConnectionHelper {
	/**
	 * Must be set before startServer or startMediaShareServer, because the worker threads call it
	 * without a null check.
	 */
	private ConnectionHelper.Callback serverListener;

	public UsbConnectionHelper(Context context, int role) {
		super(context, role);
	}

	private int accessoryId = 0;
	private int sessionId = 0;

	private boolean started = false;
	private com.dornero.uvs.core.transport.AccessoryStream accessoryStream = null;
	private UsbSocket accessoryConnection;
	AccessoryReceiveThread accessoryThread;

	private class AccessoryReceiveThread extends Thread {
		@Override
		public void run() {
			super.run();

			try {
				while (true) {
					// The accessory id is reported where the socket helper reports a port number.
					serverListener.onWaitingForClient(accessoryId);
					accessoryConnection = accessoryStream.accept();

					UsbTransport newTransport = new UsbTransport(
							accessoryConnection);
					serverListener.onConnected(newTransport, true, 0);
				}
			} catch (Exception e) {
				serverListener.onServerClosed();
			}
		}
	};

	@Override
	public boolean startServer(int accId) {
		// Repeat calls while started return true without opening another channel.
		if (started == false) {
			if (accessoryStream == null) {
				this.accessoryId = accId;
				try {
					accessoryStream = openChannel(accId);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			accessoryThread = new AccessoryReceiveThread();
			accessoryThread.start();
			started = true;
		}
		return true;
	}

	@Override
	public void stopServer() {
		if (started == true) {
			if (accessoryStream != null) {
				// Closing the stream makes accept throw, which ends the receive loop, so the join
				// below can finish.
				accessoryStream.close();
				accessoryStream = null;
			}
			if (accessoryThread != null) {
				try {
					accessoryThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				accessoryThread = null;
			}
			started = false;
		}
	}

	/**
	 * closed and the synchronized blocks handle a stop that arrives while openChannel is still
	 * blocking: the newly opened stream is closed at once instead of being stored.
	 */
	private class AccessoryOpenThread extends Thread {
		private com.dornero.uvs.core.transport.AccessoryStream stream;
		private boolean closed = false;

		public synchronized void closeStream() {
			closed = true;
			if (stream != null) {
				stream.close();
				stream = null;
			}

		}

		@Override
		public void run() {
			super.run();

			try {
				com.dornero.uvs.core.transport.AccessoryStream opened = openChannel(0);
				synchronized (this) {
					if (closed) {
						opened.close();
						return;
					}
					stream = opened;
				}
				// The channel id is kept in sessionId, so later startMediaShareServer calls can
				// report it again without reopening.
				sessionId = opened.getChannelId();
				serverListener.onMediaSharePort(sessionId);

				while (true) {

					UsbSocket socket = stream.accept();
					UsbTransport newTransport = new UsbTransport(socket);
					serverListener.onMediaShareConnected(newTransport);
				}

			} catch (IOException e) {
				e.printStackTrace();
				closeStream();// while 에서 빠져나가면 소켓을 닫는다.
				// openThread is cleared only if it still points at this thread, so a newer thread
				// started after a stop is not lost. Locking the outer instance matches the
				// synchronized start and stop methods.
				synchronized (UsbConnectionHelper.this) {
					if (openThread == this) {
						openThread = null;
					}
				}
			}

		}
	}

	AccessoryOpenThread openThread;

	@Override
	public synchronized void startMediaShareServer() {
		if (openThread == null) {

			openThread = new AccessoryOpenThread();
			openThread.start();
		} else {
			// The reported id may still be 0 if the open thread has not yet received its channel.
			serverListener.onMediaSharePort(sessionId);
		}
	}

	@Override
	public synchronized void stopMediaShareServer() {
		if (openThread != null) {
			// The thread also clears openThread itself on exit, but only if it is still the
			// current one, so nulling it here is safe from that race.
			openThread.closeStream();
			openThread = null;
		}
	}

	@Override
	public void send(JSONObject messageObj) {
		// Messages are dropped while ready is false. onSessionStart sets ready and onDetached
		// clears it. onClosed leaves it unchanged.
		if (this.ready == false) {
			Log.e("usb-con-helper",
					"broadcastMessage : AOA is not ready -> ERROR for "
							+ messageObj);

			return;
		}

		if (transport != null) {
			transport.sendApplicationJson(messageObj);
		}
	}

	@Override
	public void setListener(ConnectionHelper.Callback listener) {
		this.serverListener = listener;
	}

	private UsbConnectionHelper.Callback callback;

	public interface Callback {
		public void onAoaAttached(String manufacturer, String model);

		public void onAoaDetached();
	}

	public void setCallback(UsbConnectionHelper.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onSessionStart(String manufacturer, String model, ByteTransport transport) {
		super.onSessionStart(manufacturer, model, transport);

		this.ready = true;

		if (callback != null) {
			callback.onAoaAttached(manufacturer, model);
		}
	}

	@Override
	public void onDetached() {
		super.onDetached();

		this.ready = false;
		
		if (callback != null) {
			callback.onAoaDetached();
		}
	}

	/**
	 * Unlike onDetached, this does not clear ready, yet it still reports onAoaDetached.
	 */
	@Override
	public void onClosed() {
		super.onClosed();
		
		if (callback != null) {
			callback.onAoaDetached();
		}
	}

	private boolean ready = false;

}
