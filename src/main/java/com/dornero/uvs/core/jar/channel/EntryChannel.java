package com.dornero.uvs.core.jar.channel;

import android.util.Log;

import com.dornero.uvs.core.jar.Attachment;
import com.dornero.uvs.core.jar.channel.message.BasicMessages;
import com.dornero.uvs.core.jar.channel.message.CaptureMessages;
import com.dornero.uvs.core.jar.channel.message.ChannelMessages;
import com.dornero.uvs.core.jar.channel.message.DumpMessages;
import com.dornero.uvs.core.jar.channel.message.FramebufferMessages;
import com.dornero.uvs.core.jar.channel.message.JsonMessages;
import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;
import com.dornero.uvs.core.jar.channel.message.MiscMessages;
import com.dornero.uvs.core.jar.channel.message.PairMessages;
import com.dornero.uvs.core.jar.channel.message.SimpleMessages;
import com.dornero.uvs.core.jar.channel.message.StateMessages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The message channel between the engine and the plug-in. Messages are EntryBuffer frames carrying
 * the message classes of jar.channel.message; an attachment's bytes follow its message. The engine
 * opens it (open, then hands getRemoteChannelInfo to the plug-in), the plug-in connects to it
 * (openWith). Each side's ChannelRequest hears the messages of the other side, its EntryListener the
 * channel's opening and closing.
 */
public class EntryChannel extends StreamChannel {

	public interface ChannelRequest {
		public void initNative(String nativeLibPath);

		public void deinitFramebuffer();

		public void captureFramebuffer(int captureWidth, int captureHeight, int rotation, int orientation, int captureType);

		public void onFramebufferConfig(int w, int h, int rotation, int bitmapFormat);

		public void setMediaShareHint(boolean hint);

		public void startCapture(long timestamp, int reserved1, int reserved2, int w, int h, int quality, int scale, int pixelFormat);

		public void scheduleDump(int intervalMs);

		public void stopDump();

		public void onMediaShareJson(String json);

		public void onText(String text);

		public void onStream(int ch, int orientation, int width, int height, InputStream s);

		public void onIntText(int number, String text);

		public void onStreamFrame(long timestamp, int orientation, int width, int height, int bitmapFormat, int compressType, int quality, int fps, int bitrate, InputStream s);

		public void onSize(int width, int height);

		public void startRotation();

		public void stopRotation();

		public void setRotation(int orientation);

		public void onInputEvent(int event);

		public void onInputStop();

		public void onPair(String first, String second);

		public void setKeyboard(boolean showing, String imeOptions);

		public void routeMessage(Channel2.RemoteChannelInfo info);
	}

	public interface EntryListener {
		public void onConnect();

		public void onDisconnect();
	}

	private final ChannelRequest request;
	private final EntryListener listener;
	private final EntryBuffer sendBuffer = new EntryBuffer(256 * 1024);

	public EntryChannel(ChannelRequest request, EntryListener listener, String name) {
		super(name);
		this.request = request;
		this.listener = listener;
	}

	public void openWith(Channel2.RemoteChannelInfo info) {
		join(info);
	}

	/**
	 * Listens for the plug-in on a free port of this device.
	 */
	public void open() {
		listen();
	}

	/**
	 * Where open listens, or null before open.
	 */
	public Channel2.RemoteChannelInfo getRemoteChannelInfo() {
		return getLocalInfo();
	}

	public void close() {
		shutdown();
	}

	@Override
	protected void onConnected() {
		listener.onConnect();
	}

	@Override
	public void onClosed(Channel2 closed, int reason) {
		Log.e("EntryChannel", name + " closed : " + reason);
		listener.onDisconnect();
	}

	public void sendIntPairCommand(int first, int second) {
		BasicMessages.IntPairMessage message = new BasicMessages.IntPairMessage();
		message.setValues(first, second);
		send(message, null);
	}

	public void sendIntStringRequest(int number, String text) {
		ChannelMessages.IdStringMessage message = new ChannelMessages.IdStringMessage();
		message.setNumberAndText(number, text);
		send(message, null);
	}

	public void sendSixIntRequest(int width, int height, int angle, int quality, int path, int size, Attachment data) {
		FramebufferMessages.FramebufferResponse message = new FramebufferMessages.FramebufferResponse();
		message.setValues(width, height, angle, quality, path, size);
		send(message, data);
	}

	public void sendNineValueRequest(long requestId, int left, int top, int width, int height, int angle, int quality, int type, int size, Attachment data) {
		CaptureMessages.CaptureResponse message = new CaptureMessages.CaptureResponse();
		message.setValues(requestId, left, top, width, height, angle, quality, type, size);
		send(message, data);
	}

	public void sendTextRequest(String text) {
		DumpMessages.DumpResponse message = new DumpMessages.DumpResponse();
		message.setText(text);
		send(message, null);
	}

	public void sendHashRequest(String json) {
		JsonMessages.JsonResponse message = new JsonMessages.JsonResponse();
		message.setJson(json);
		send(message, null);
	}

	public void sendRemoteCommand(String text) {
		BasicMessages.StringMessage message = new BasicMessages.StringMessage();
		message.setText(text);
		send(message, null);
	}

	public void sendStringRequest(String json) {
		JsonMessages.JsonRequest message = new JsonMessages.JsonRequest();
		message.setJson(json);
		send(message, null);
	}

	public void sendViewport(int width, int height, int angle, int quality) {
		FramebufferMessages.FramebufferConfig message = new FramebufferMessages.FramebufferConfig();
		message.setValues(width, height, angle, quality);
		send(message, null);
	}

	public void sendViewportExt(int width, int height, int angle, int quality, int path) {
		FramebufferMessages.FramebufferRequest message = new FramebufferMessages.FramebufferRequest();
		message.setValues(width, height, angle, quality, path);
		send(message, null);
	}

	public void setFlag(boolean flag) {
		FramebufferMessages.HintUpdateMessage message = new FramebufferMessages.HintUpdateMessage();
		message.setIncremental(flag);
		send(message, null);
	}

	public void sendFlag(boolean flag) {
		setFlag(flag);
	}

	public void sendStart() {
		StateMessages.StateRequest message = new StateMessages.StateRequest();
		message.setReady();
		send(message, null);
	}

	public void sendStop() {
		StateMessages.StateRequest message = new StateMessages.StateRequest();
		message.reset();
		send(message, null);
	}

	public void sendCommand(int value) {
		StateMessages.StateRequest message = new StateMessages.StateRequest();
		message.setStateValue(value);
		send(message, null);
	}

	public void sendChannelInfo(int requestId, Channel2.RemoteChannelInfo info) {
		ChannelMessages.ChannelInfoMessage message = new ChannelMessages.ChannelInfoMessage();
		message.setChannelInfo(info, requestId);
		send(message, null);
	}

	public void sendStringPair(String first, String second) {
		PairMessages.StringPairResponse message = new PairMessages.StringPairResponse();
		message.setValues(first, second);
		send(message, null);
	}

	/**
	 * Without a connection the message is dropped; an attachment is released either way.
	 */
	private synchronized void send(Message2 message, Attachment data) {
		try {
			if (out != null) {
				message.send(sendBuffer);
				sendBuffer.writeTo(out);
				if (data != null) {
					data.writeTo(out);
				}
				out.flush();
			}
		} catch (IOException | BufferOverflowException e) {
			Log.e("EntryChannel", "send : " + e);
		} finally {
			if (data != null) {
				data.release();
			}
		}
	}

	@Override
	protected void receive(DataInputStream in) {
		EntryBuffer buffer = new EntryBuffer(256 * 1024);
		try {
			while (!Thread.currentThread().isInterrupted()) {
				buffer.readFrom(in);
				if (buffer.isRequest()) {
					dispatch(buffer.getCode(), buffer.getBody());
				} else {
					dispatchResponse(buffer.getCode(), buffer.getBody(), in);
				}
			}
		} catch (IOException e) {
			Log.e("EntryChannel", "receive : " + e);
		}
	}

	private void dispatch(int code, ByteBuffer body) {
		switch (code) {
		case 0x001: {
			FramebufferMessages.FramebufferRequest m = new FramebufferMessages.FramebufferRequest();
			m.readFrom(body);
			request.captureFramebuffer(m.getWidth(), m.getHeight(), m.getAngle(), m.getQuality(), m.getPath());
			break;
		}
		case 0x002: {
			CaptureMessages.CaptureRequest m = new CaptureMessages.CaptureRequest();
			m.readFrom(body);
			request.startCapture(m.getRequestId(), m.getLeft(), m.getTop(), m.getWidth(), m.getHeight(), m.getAngle(), m.getQuality(), m.getType());
			break;
		}
		case 0x064: {
			FramebufferMessages.FramebufferConfig m = new FramebufferMessages.FramebufferConfig();
			m.readFrom(body);
			request.onFramebufferConfig(m.getWidth(), m.getHeight(), m.getAngle(), m.getQuality());
			break;
		}
		case 0x066: {
			FramebufferMessages.HintUpdateMessage m = new FramebufferMessages.HintUpdateMessage();
			m.readFrom(body);
			request.setMediaShareHint(m.isIncremental());
			break;
		}
		case 200: {
			DumpMessages.DumpRequest m = new DumpMessages.DumpRequest();
			m.readFrom(body);
			if (m.getFirstValue() != 0) {
				request.scheduleDump(m.getSecondValue());
			} else {
				request.stopDump();
			}
			break;
		}
		case 0x12C: {
			JsonMessages.JsonRequest m = new JsonMessages.JsonRequest();
			m.readFrom(body);
			request.onMediaShareJson(m.getJson());
			break;
		}
		case 0x190: {
			StateMessages.StateRequest m = new StateMessages.StateRequest();
			m.readFrom(body);
			if (m.getState() == 0) {
				request.stopRotation();
			} else if (m.getState() == 1) {
				request.startRotation();
			} else {
				request.setRotation(m.getValue());
			}
			StateMessages.StateResponse reply = new StateMessages.StateResponse();
			reply.copyFrom(m);
			send(reply, null);
			break;
		}
		case 0x1F4: {
			PairMessages.IntPairRequest m = new PairMessages.IntPairRequest();
			m.readFrom(body);
			request.onSize(m.getFirst(), m.getSecond());
			break;
		}
		case 600: {
			ChannelMessages.IdStringMessage m = new ChannelMessages.IdStringMessage();
			m.readFrom(body);
			request.onIntText(m.getNumber(), m.getText());
			break;
		}
		case 0x2328: {
			MiscMessages.FlagStringMessage m = new MiscMessages.FlagStringMessage();
			m.readFrom(body);
			request.setKeyboard(m.isFlag(), m.getText());
			break;
		}
		case 0x2710:
			send(new SimpleMessages.NoopResponse(), null);
			break;
		case 0x000: {
			BasicMessages.StringMessage m = new BasicMessages.StringMessage();
			m.readFrom(body);
			request.initNative(m.getText());
			break;
		}
		default:
			Log.e("EntryChannel", "unknown request " + code);
			break;
		}
	}

	/**
	 * The other side's answers; an attachment's bytes are read here and handed on as a stream.
	 */
	private void dispatchResponse(int code, ByteBuffer body, DataInputStream in) throws IOException {
		switch (code) {
		case 0x000: {
			BasicMessages.IntPairMessage m = new BasicMessages.IntPairMessage();
			m.readFrom(body);
			request.onSize(m.getFirst(), m.getSecond());
			break;
		}
		case 0x001: {
			FramebufferMessages.FramebufferResponse m = new FramebufferMessages.FramebufferResponse();
			m.readFrom(body);
			request.onStream(m.getWidth(), m.getHeight(), m.getAngle(), m.getSize(), attachment(in, m.getSize()));
			break;
		}
		case 0x002: {
			CaptureMessages.CaptureResponse m = new CaptureMessages.CaptureResponse();
			m.readFrom(body);
			request.onStreamFrame(m.getRequestId(), m.getLeft(), m.getTop(), m.getWidth(), m.getHeight(), m.getAngle(),
					m.getQuality(), m.getType(), m.getSize(), attachment(in, m.getSize()));
			break;
		}
		case 201: {
			DumpMessages.DumpResponse m = new DumpMessages.DumpResponse();
			m.readFrom(body);
			request.onText(m.getText());
			break;
		}
		case 0x12C: {
			JsonMessages.JsonResponse m = new JsonMessages.JsonResponse();
			m.readFrom(body);
			request.onMediaShareJson(m.getJson());
			break;
		}
		case 0x1F5: {
			PairMessages.StringPairResponse m = new PairMessages.StringPairResponse();
			m.readFrom(body);
			request.onPair(m.getFirst(), m.getSecond());
			break;
		}
		case 601: {
			ChannelMessages.ChannelInfoMessage m = new ChannelMessages.ChannelInfoMessage();
			m.readFrom(body);
			request.routeMessage(m.getChannelInfo());
			break;
		}
		default:
			break;
		}
	}

	private static InputStream attachment(DataInputStream in, int size) throws IOException {
		byte[] bytes = new byte[Math.max(size, 0)];
		in.readFully(bytes);
		return new ByteArrayInputStream(bytes);
	}
}
