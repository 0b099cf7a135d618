/*
 * Runs one sink connection: start() opens the source, arms a 5000 ms timeout checker, launches
 * MainThread and the ConnectionSender, and stop() tears these down in a fixed order. MainThread
 * does the UvsHandshake, reports progress through ConnectionCallback, waits for an external
 * notifyAcception, then loops over ProtocolHandler.readMessage until a ProtocolException ends it.
 * Incoming protocol events come back as ProtocolHandler.Listener calls and are forwarded to the
 * ProtocolEventListener, the ConnectionHandler or the FrameBufferUpdater. Outgoing data goes
 * through the shared sender. The silent flag suppresses callbacks, and the first disconnection
 * forces it on.
 */
package com.dornero.uvs.core.connection;

import android.util.Log;

import com.dornero.uvs.carlink.engine.CarLinkFixer;
import com.dornero.uvs.core.send.ConnectionSender;
import com.dornero.uvs.core.sink.ConnectionInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.sink.SinkInfoXmlParser;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.framebuffer.FrameBufferUpdater;
import com.dornero.uvs.core.display.TouchData2;
import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.MessageFactory;
import com.dornero.uvs.core.message.dummy.DummyMessage;
import com.dornero.uvs.core.utils.Dimension;
import com.dornero.uvs.core.utils.Latch;

import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlPullParser;

public class UvsConnection
    implements ConnectionSender.ErrorListener, DisplayTarget, TimeoutChecker.TimeoutListener,
		ProtocolHandler.Listener
{

    private ConnectionCallback callback;
    private ConnectionSource source;
    private ProtocolEventListener listener;
    private Dimension dimension;
    private ConnectionHandler handler;
    private ConnectionInfo connectionInfo;
    private DummySender dummySender;

    private FrameBufferUpdater frameBufferUpdater;

    /**
     * Package-private, so same-package code may read or assign it directly as well as through
     * getRenderTarget/setRenderTarget.
     */
    RenderTarget renderTarget;
    private DispatchHandler dispatchHandler;

    private MainThread mainThread = null;
    private TimeoutChecker timeoutChecker = null;

    /**
     * When true, MainThread skips every callback and the acceptance wait, and onExtendedMessage
     * drops frames; notifyDisconnection sets it permanently.
     */
    private boolean silent = false;
    /**
     * Flips from true to false at most once, in notifyDisconnection, so the disconnection callback
     * fires at most once.
     */
    private boolean alive = true;
    private SinkInfo sinkInfo = new SinkInfo();

    private ConnectionSender sender;
    private boolean started = false;

    /**
     * Written by notifyAcception and read by MainThread after the latch wait returns.
     */
    private boolean accepted = false;
    private Latch latch = new Latch();

    UvsConnection(
			ConnectionSource source,
            ProtocolEventListener listener,
            Dimension dimension,
            ConnectionHandler handler,
            ConnectionInfo connectionInfo)
    {
        this.source = source;
        this.listener = listener;
        this.dimension = dimension;
        this.handler = handler;
        this.connectionInfo = connectionInfo;
        this.dummySender = new DummySender();
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public boolean isSourceType() {
        return source.getType() == 1;
    }

    @Override
    public String toString() {
        return "UVSConnection = [ Transport : " + this.source + ", Addr : " + getAddress() + ", "
                + this.connectionInfo + " ]";
    }

    public String getAddress() {
        return source.getAddress();
    }

    public int getPort() {
        return source.getPort();
    }
    
    
    public int getState() {
    	throw new UnsupportedOperationException("not implemented");
	}

    public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * The timeout checker is created with id 0, which is the only id onTimeout acts on; its check
	 * is not started here but by MainThread after the handshake.
	 */
	public synchronized boolean start() {
		CrashLogger.logVerbose( "UVSConnection", "+ start");

		source.open();


		timeoutChecker = new TimeoutChecker(0, "SinkTimeoutChecker");
		timeoutChecker.setListener(this);
		timeoutChecker.setTimeout(5000);
		timeoutChecker.launch();

		mainThread = new MainThread();
		mainThread.startThread();

		this.sender = new ConnectionSender(source, this);
		sender.start();

		started = true;

		CrashLogger.logVerbose( "UVSConnection", "- start" );

		return true;
	}
    
    public void setSilent(boolean silent) {
    	this.silent = silent;
    }

    public ConnectionSender getSender() {
		return sender;
	}

	public synchronized boolean stop() {

		CrashLogger.logVerbose( "UVSConnection", "+ stop " + this.toString() + ", silent(" + silent +
				")");

		// stop() before start(), or a second stop(), returns without touching fields that are
		// still null.
		if( !started ) {
			CrashLogger.logTrace( "UVSConnection", "  stop : not started");
			return true;
		}

		timeoutChecker.shutdown();		

		// The source is closed before joining MainThread because its read loop has no interrupt
		// check and ends only when readMessage throws a ProtocolException.
		source.close();

		mainThread.stopThread();
		CrashLogger.logVerbose( "UVSConnection", "  stop : waiting for end of main thread... OK");
				
		sender.stop();
		started = false;
		
		dummySender.stop();

		CrashLogger.logVerbose( "UVSConnection", "- stop .. OK : " + this.getAddress());

		return true;
	}


	/**
	 * True once the connection has seen its disconnection.
	 */
	public boolean isClosing() {
		return !alive;
	}

	public void closeSource() {
		source.close();
	}

	private void prepare() {
		
	}

	/**
	 * Accepts one updater while the field is null; MainThread nulls it on exit, so a new one can
	 * be set for a later run. It must be called after start(), since it dereferences sender.
	 */
	public void setFrameBufferUpdater(FrameBufferUpdater frameBufferUpdater) {
		if (this.frameBufferUpdater != null) {
			throw new IllegalStateException("fbupdater is not null");
		}

		this.frameBufferUpdater = frameBufferUpdater;
		
		if (this.frameBufferUpdater != null) {
			this.frameBufferUpdater.setCallback(new FrameBufferUpdater.UpdateListener() {
				@Override
				public void onReady() {
					// A ready frame from the updater is turned into a framebuffer send on the
					// shared sender.
					sender.sendFrameBufferRequest();
				}
			});

			this.sender.setFrameUpdater(frameBufferUpdater);
		}
	}
	
	private boolean setupConnection()
	{
		try 
		{
			// Each XML element the parser hands over is passed to handler.onSinkXml with this
			// connection, so the handler sees raw sink XML before onSinkInfo.
			SinkInfoXmlParser parser = new SinkInfoXmlParser(sinkInfo, new SinkInfoXmlParser.ElementParser() {
				@Override
				public void parse(XmlPullParser parser) {
					handler.onSinkXml(UvsConnection.this, parser);
				}
			});

			UvsHandshake handshake = new UvsHandshake(source, sinkInfo, parser, dimension);
			handshake.handshake();
            return true;
		}
		catch (ProtocolException e)
		{
			CrashLogger.logError("UVSConnection", "setupConnection fails : " + e);
			return false;
		}
	}

	private boolean waitForAcceptance() {
		CrashLogger.logVerbose("UVSConnection", "waitAcception +");
		// Only an accepted notifyAcception counts the latch down; a denial leaves it waiting, so
		// the method returns false once the 3000 ms wait elapses.
		latch.awaitTimeout(3000);
		CrashLogger.logVerbose("UVSConnection", "waitAcception - : "
                + (accepted ? "accepted" : "denied"));
		return accepted;
	}

    public void notifyAcception(boolean accepted) {
        this.accepted = accepted;
        CrashLogger.logVerbose("UVSConnection", "notifyAcception : "
                + (this.accepted ? "accepted" : "denied"));
        if (this.accepted) {
            this.latch.countDown();
        }
    }

    ///////////////////////////////////////////////////////////////////
    ///////           ProtocolHandler.Listener  impl         //////////
    ///////////////////////////////////////////////////////////////////
	@Override
	public void onDesktopSize(int error_code, int encoding_type, int status_code, int width, int height, int x, int y) {
		// The result is always echoed to the sink; whether the handler hears of it depends on the
		// steps below.
		sender.sendDesktopSize(error_code, encoding_type, status_code, width, height, x, y);
		// A new display size is reported when status_code is 0 or when CarLinkFixer returns a
		// clamp. For example, status 1 with a clamp of 800x480 reports 800x480, and status 1 with
		// no clamp reports nothing.
		boolean change = (status_code == 0);
 		int displayWidth = width;
		int displayHeight = height;

		Dimension d = CarLinkFixer.clampForModel(sinkInfo, width, height);
		if (d != null) {
			CrashLogger.logVerbose("UVSConnection", "onSetEncodingExtendedDesktopSizeResult - "
					+ "fix res : " + width + "," + height + " -> " + d );
			displayWidth = d.getWidth();
			displayHeight = d.getHeight();
			change = true;
		}

		if (change) {
			handler.onDisplaySize(displayWidth, displayHeight, x, y);
		}
	}

	@Override
	public void onFramebufferRequest(boolean flag) {
		// With an updater attached, requests go to it; otherwise the handler must serve frames
		// itself.
		if (frameBufferUpdater != null) {
			frameBufferUpdater.requestFrame(flag);
		} else {
			handler.onFramebufferRequest(flag);
		}
	}

	@Override
	public void onTripleEvent(int code, int key, int modifier) {
		listener.onTripleEvent(code, key, modifier);
	}

	@Override
	public void onCutText(String text) {
		listener.onCutText(text);
	}

	@Override
	public void onKeyEvent(int code, boolean down) {
		listener.onKeyEvent(code, down);
	}

	@Override
	public void onPointerEvent(short mask, boolean down, int x, int y,
			int x_offset) {
		listener.onPointerEvent(mask, down, x, y, x_offset);
	}

	@Override
	public void onTouchEvent(int code, int touch_id, int x, int y, int x_offset) {
		listener.onTouchEvent(code, touch_id, x, y, x_offset);
	}

	@Override
	public void onMultiTouchPoint(int code, int touch_id, int x, int y, int x_offset) {
		listener.onMultiTouchPoint(code, touch_id, x, y, x_offset);
	}

	@Override
	public void onMultiTouchEnd() {
		listener.onSync();
	}

	@Override
	public void onPayload(TouchData2 touchData) {
		touchData.setTarget(this);
		this.listener.onTouch(touchData);
	}

	@Override
	public void onBufferData(ByteBuffer buffer) {
		listener.onBufferData(buffer);
	}

	/**
	 * A true flag pauses the updater and starts the DummySender, and false stops it, so dummy
	 * messages flow only while frame updates are paused.
	 */
	@Override
	public void onFlagAndValue(boolean flag, int value) {
		CrashLogger.logVerbose("UVSConnection", "onFramebufferBlockingRequest - " + flag + " / " + value);
		if (frameBufferUpdater != null) {
			frameBufferUpdater.setPaused(flag, value);
			if (flag == true) {
				dummySender.start();
			} else {
				dummySender.stop();
			}
		} else {
			handler.onBlockingRequest(flag);
		}
	}

	@Override
	public void onCodeReceived(int code) {
		// Code 0 means nothing to send; any other code is answered with the message MessageFactory
		// builds for it, sent non-urgent.
		if (code != 0) {
			sendMessage(MessageFactory.create(code), false);
		}
	}
	
	@Override
	public void onExtendedMessage(ExtendedMessage.Frame frame) {
		if (!silent)
		{
			handler.onFrame(this, frame);
		}
	}	
	
	@Override 
	public void onMessageEnd()
	{
		// Each complete message restarts the sink timeout, so onTimeout fires only after 5000 ms
		// without a finished message.
		timeoutChecker.resetCheck();
	}

    ///////////////////////////////////////////////////////////////////
    private class MainThread extends Thread {

        public void startThread() {
            this.start();
        }

        public void stopThread() {
            this.interrupt();
            try {
                this.join();
            } catch (InterruptedException ignore) {
            }
        }

        @Override
        public void run() {
            CrashLogger.logVerbose("UVSConnection", "MainThread run ...");

			if (!silent) {
				callback.onConnecting(UvsConnection.this);
			}

			boolean result = setupConnection();
			// The MAC is copied even when the handshake failed, so connectionInfo holds whatever
			// the handshake set before failing.
			connectionInfo.copyMacFrom(sinkInfo);
			if (!result) 
			{
				if (!silent) {
					callback.onConnectFailed(UvsConnection.this);
				}
				
				return;
			}

			// A silent connection skips both onConnected and the acceptance wait and goes straight
			// to reading messages.
			if (!silent) {
				callback.onConnected(UvsConnection.this);
				result = waitForAcceptance();
				if (!result) {
                    CrashLogger.logError("UVSConnection", "Connection was not accepted, "
                            + "exit UVSConnection.MainThread");
					return;
				}
			}

			if (!silent) {
				handler.onSinkInfo(UvsConnection.this, sinkInfo);
			}

			ProtocolHandler messageReader = new ProtocolHandler(UvsConnection.this,
					UvsConnection.this.source, dimension);

			// The timeout check starts only after the handshake and acceptance; the handshake
			// relies on the source's own 5000 ms timeout instead.
			timeoutChecker.startCheck();			

			if (frameBufferUpdater != null) {
				CrashLogger.logVerbose( "UVSConnection", "fbupdater start");
				frameBufferUpdater.startWorker();
			}
			
			prepare();

			try {
				while (true) {
					messageReader.readMessage();
				}
			} catch (ProtocolException e) {
				Log.e("UVSConnection", e.toString());
				notifyDisconnection();
				if (frameBufferUpdater != null) {
					CrashLogger.logVerbose( "UVSConnection", "fbupdater end");
					frameBufferUpdater.stopWorker();
					frameBufferUpdater = null;
				}

				timeoutChecker.stopCheck();
				CrashLogger.logVerbose("UVSConnection", "MainThread.run exit");
			}
        }
    }

	void notifyDisconnection() {
		CrashLogger.logError("UVSConnection", "notifyDisconnection : alive - " + alive);

		// The silent flag is sampled before it is forced on, so a connection that was not silent
		// still reports this one disconnection.
		if (alive) {
			boolean wasSilent = silent;
			alive = false;
			silent = true;
			
			if( !wasSilent)
			{
				callback.onDisconnected(UvsConnection.this);
			} 
			else
			{
				CrashLogger.logInfo("UVSConnection", "notifyDisconnection : no reporting for disconnection" +
			                                      " ( silent mode ) ");
			}			
		} else {
			CrashLogger.logError("UVSConnection",
					"notifyDisconnection : This connection is not alive");
		}
	}

	@Override
	public void sendMessage(BufferedMessage message, boolean urgent) {
		// Every message, including DummySender's, is acquired here before the sender takes it.
		message.acquire();
		sender.sendMessage(message, urgent);
	}

	@Override
	public void sendHid(HidBuffer buffer) {
		sender.sendHid(buffer);
	}

	@Override
	public SinkInfo getSinkInfo() {
		return sinkInfo;
	}

	@Override
	public RenderTarget getRenderTarget() {
		return renderTarget;
	}

	@Override
	public void setRenderTarget(RenderTarget renderTarget) {
		this.renderTarget = renderTarget;
	}

	@Override
	public DispatchHandler getCallback() {
		return dispatchHandler;
	}

	@Override
	public void setCallback(DispatchHandler callback) {
		this.dispatchHandler = callback;
	}

    ///////////////////////////////////////////////////////////////////
    ///////            TimeoutListener  impl             //////////
    ///////////////////////////////////////////////////////////////////
	@Override
	public void onTimeout(int id, String name) {
		CrashLogger.logVerbose("UVSConnection", "onTimeoutGenerated (" + name + "," + id + ")");
		// Only id 0, the sink checker created in start(), is handled; other ids are logged and
		// ignored.
		switch (id) {
		case 0:
			CrashLogger.logError("UVSConnection", "SINK Timeout");
			source.close();
			break;
		}
	}

    ///////////////////////////////////////////////////////////////////////
    ///////            ConnectionSender.ErrorListener  impl       //////////
    ///////////////////////////////////////////////////////////////////////
	@Override
	public void onError(int code) {
		// Any sender error closes the source regardless of code, which ends MainThread's read loop
		// the same way a sink timeout does.
		CrashLogger.logError("UVSConnection", "SEND Timeout");
		source.close();
	}


	public interface ConnectionCallback {
		public void onConnecting(UvsConnection connection);
		public void onConnectFailed(UvsConnection connection);
		public void onConnected(UvsConnection connection);
		public void onDisconnected(UvsConnection connection);
	}
	
	public interface ConnectionHandler {
		public void onSinkXml(UvsConnection connection, XmlPullParser parser);
		public void onSinkInfo(UvsConnection connection, SinkInfo info);
		public void onFrame(UvsConnection connection, ExtendedMessage.Frame frame);
		public void onDisplaySize(int width, int height, int x, int y);
		public void onFramebufferRequest(boolean flag);
		public void onBlockingRequest(boolean flag);
	}

	/**
	 * Sends a DummyMessage every 400 ms on its own thread while frame updates are paused; start
	 * and stop are idempotent through the running flag.
	 */
	public class DummySender {

		private boolean running = false;
		private DummySender.SenderThread thread = null;
		
		public void start() {
			if (running == true) {
				CrashLogger.logWarning("DummySender", "Already running!!");
				return;
			}
			this.thread = new DummySender.SenderThread();
			this.thread.start();
			this.running = true;
		}
		
		public void stop() {
			if (this.running == false) {
				return;
			}
			
			if (this.thread != null) {
				this.thread.stopAndJoin();
				this.thread = null;
			}
			
			this.running = false;
		}
		
		private class SenderThread extends Thread {
			private volatile boolean running = true;
			public void setRunning(boolean flag) {
				running = flag;
			}
			public boolean isRunning() {
				return running;
			}
			/**
			 * Clearing the flag before interrupting makes a thread woken from sleep leave its loop
			 * on the next check instead of sending again.
			 */
			public void stopAndJoin() {
				if (isRunning() == false) {
					return;
				}
				setRunning(false);
				this.interrupt();
				try {
					this.join();
				} catch (InterruptedException e) {
					CrashLogger.logError("DummySender:AST", "interrupted...");
				}
			}
			
			/**
			 * An interrupt during the sleep is swallowed; the loop then sees running as false and
			 * exits.
			 */
			private void pause(long ms) {
				if (this.running == false) {
					return;
				}
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
			
			
			@Override
			public void run() {
				super.run();
				
				CrashLogger.logVerbose("DummySender:AST", "start DummySender");
				while (running) {
					sendMessage(new DummyMessage(0x7800), true);
					pause(400);
				}
				running = false;
				CrashLogger.logVerbose("DummySender:AST", "stop DummySender");
			}
		}
	}
}
