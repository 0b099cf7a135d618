/*
 * Runs one video capture and encoding path and relays its output and events. start() picks a
 * VideoSink in prepareSource and a VideoEncoder in selectEncoder from the encoder id in the
 * VideoInfo, starts the encoder with that sink, and then pauses or resumes it according to the
 * blocking flag. Encoders draw buffers from two fixed pools through acquireBuffer and hand
 * finished ones back through onBufferReady, which passes them to the ExtraListener; encoder events
 * go on to the EncoderCallback. Shot parameters given while no encoder is selected are kept in
 * pendingParams and handed to the next start.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.jar.FramebufferSource;
import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.BufferPoolManager;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.codec.AvChannelVideoEncoder;
import com.dornero.uvs.core.mediashare.codec.AvcVideoEncoder;
import com.dornero.uvs.core.mediashare.codec.CaptureSink;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.mediashare.codec.ForwardingSink;
import com.dornero.uvs.core.mediashare.codec.FramebufferEncoder;
import com.dornero.uvs.core.mediashare.codec.ImageCapture;
import com.dornero.uvs.core.mediashare.codec.ImageReaderVideoEncoder;
import com.dornero.uvs.core.mediashare.codec.RotatingImageCapture;
import com.dornero.uvs.core.mediashare.codec.ScreenEncoder;
import com.dornero.uvs.core.mediashare.codec.ScreenshotEncoder;
import com.dornero.uvs.core.mediashare.codec.SurfaceCapture;
import com.dornero.uvs.core.mediashare.codec.VideoEncoder;
import com.dornero.uvs.core.mediashare.codec.VideoSink;

public class VideoWrapper implements BufferSource, EncoderCallback, VideoSink.SinkCallback {
	private Context context;
	/**
	 * blocking is remembered even while stopped and is applied right after each start and refresh.
	 */
	boolean blocking = false;
	VideoEncoder imageReaderEncoder = new ImageReaderVideoEncoder();
	VideoEncoder screenEncoder = new ScreenEncoder();
	VideoEncoder framebufferEncoder = null;
	VideoEncoder avChannelEncoder = new AvChannelVideoEncoder();
	VideoEncoder screenshotEncoder = null;
	VideoSink imageCapture = new ImageCapture();
	VideoSink rotatingCapture = new RotatingImageCapture();
	VideoSink surfaceCapture = new SurfaceCapture();
	VideoSink forwardingSink = new ForwardingSink();
	VideoSink captureSink = new CaptureSink();
	VideoEncoder currentEncoder = null;
	VideoSink currentSink = null;
	VideoEncoder streamer;
	private MirroringShotInfo pendingParams = null;
	private boolean started = false;
	MediaShareSession.ExtraListener bufferListener;
	EncoderCallback eventListener;

	BufferPoolManager buffers = new BufferPoolManager();

	@SuppressWarnings("static-access")
	public VideoWrapper(Context context, MediaShareSession.ExtraListener listener, EncoderCallback eventListener) {
		super();
		this.context = context;
		streamer = new AvcVideoEncoder(this.context);
		BufferPool.Builder builder;

		// Two non-expandable video (type 1) pools: five 1 MiB buffers and thirty 10 KiB buffers.
		// BufferPoolManager sorts them by capacity, so a 5000-byte request gets a 10 KiB buffer
		// and a 20000-byte request gets a 1 MiB one.
		builder = new BufferPool.Builder();
		builder.setType((byte) 1).setPriority(100).setCapacity(1024 * 1024).setCount(5).setExpandable(false);
		buffers.addPool(builder.build());
		
		builder = new BufferPool.Builder();
		builder.setType((byte) 1).setPriority(100).setCapacity(10 * 1024).setCount(30).setExpandable(false);
		buffers.addPool(builder.build());

		this.bufferListener = listener;
		this.eventListener = eventListener;
	}

	public boolean start(VideoInfo info) {
		boolean ret = false;

		// An inactive info starts nothing and returns false; an active one returns true even when
		// the encoder was already running and startEncoder did nothing.
		if (info.isActive()) {
			startEncoder(info);
			ret = true;
		}
		
		return ret;
	}

	public void stop() {
		stopEncoder();
		pendingParams = null;
	}

	/**
	 * Drops every listener, encoder and sink reference without calling stop(), so a running
	 * encoder is not stopped here. After this the wrapper cannot start again, because
	 * prepareSource would call setSinkCallback on a null sink.
	 */
	public void release() {
		bufferListener = null;
		eventListener = null;

		imageReaderEncoder = null;
		screenEncoder = null;
		streamer = null;
		framebufferEncoder = null;
		avChannelEncoder = null;
		screenshotEncoder = null;
		imageCapture = null;
		rotatingCapture = null;
		surfaceCapture = null;
		forwardingSink = null;
		captureSink = null;
	}

	public void setDebug(boolean debug) {
	}

	/**
	 * Ids 100 and 105 need this called with a non-null device first; otherwise selectEncoder picks
	 * a null encoder and startEncoder fails on it.
	 */
	public void setDevice(FramebufferSource device) {
		if (device != null) {
			framebufferEncoder = new FramebufferEncoder(device);
			screenshotEncoder = new ScreenshotEncoder(device);
		}
	}

	public boolean isRunning() {
		return started;
	}

	public void refresh() {
		if (currentEncoder != null) {
			// Pause or resume is applied again after refresh so that the encoder keeps matching
			// the blocking flag.
			currentEncoder.refresh();
			
			if (blocking) {
				currentEncoder.pause();
			} else {
				currentEncoder.resume();
			}
		} else {
			Log.e("ms-video-wrapper", "  refresh - null encoder");
		}
	}
	
	private void prepareSource(VideoInfo info) {
		switch (info.getEncoderId()) {
		case 100:
		case 101:
		case 105:
			currentSink = surfaceCapture;
			break;
		case 102:
			currentSink = imageCapture;
			break;
		// With a handler in the VideoInfo, frames go through forwardingSink to that handler;
		// without one, id 103 falls back to rotatingCapture.
		case 103: {
			VideoSink handler = info.getHandler();
			
			if (handler != null) {
				currentSink = forwardingSink;
				this.currentSink.setOutput(handler);
			} else {
				currentSink = rotatingCapture;
			}
			break;
		}
		case 104:
			currentSink = captureSink;
			break;
		default:
			throw new IllegalArgumentException("invalid video type : " + info.getEncoderId());
		}

		// The wrapper becomes the sink's callback so that onSinkChanged can start a sink reported
		// through it.
		currentSink.setSinkCallback(this);
	}

	private void selectEncoder(VideoInfo info) {
		VideoEncoder prevEncoder = this.currentEncoder;
		VideoEncoder newEncoder = null;

		switch (info.getEncoderId()) {
		case 100:
			newEncoder = framebufferEncoder;
			break;
		case 101:
			newEncoder = imageReaderEncoder;
			imageReaderEncoder.setCallback(this);
			break;
		case 102:
			newEncoder = screenEncoder;
			screenEncoder.setCallback(this);
			break;
		case 103:
			newEncoder = streamer;
			streamer.setCallback(this);
			break;
		case 104:
			newEncoder = avChannelEncoder;
			break;
		case 105:
			newEncoder = screenshotEncoder;
			break;
		default:
			throw new IllegalArgumentException("invalid video type : " + info.getEncoderId());
		}

		// Stops the previous encoder only when the new id selects a different one.
		if (prevEncoder != null && (prevEncoder != newEncoder)) {
			prevEncoder.stop();
		}

		this.currentEncoder = newEncoder;
	}

	private void startEncoder(VideoInfo info) {
		if (!isRunning()) {
			// The sink is chosen first because the encoder's start() receives it. pendingParams is
			// passed once and then cleared, so a later start does not reuse it.
			prepareSource(info);
			selectEncoder(info);

			currentEncoder.start(this.currentSink, info, pendingParams, this);

			if (blocking) {
				currentEncoder.pause();
			} else {
				currentEncoder.resume();
			}

			pendingParams = null;
			this.started = true;
		}
	}

	private void stopEncoder() {
		if (isRunning()) {
			if (currentEncoder != null) {
				currentEncoder.stop();
				this.currentEncoder = null;
			}

			this.started = false;
		}
	}

	/**
	 * The flag is kept even while stopped; it reaches the encoder only when one is running.
	 */
	public void setBlocking(boolean blocking) {
		this.blocking = blocking;

		if (isRunning()) {
			if (currentEncoder != null) {
				if (this.blocking) {
					currentEncoder.pause();
				} else {
					currentEncoder.resume();
				}
			}
		}
	}

	@Override
	public MediaBuffer obtainBuffer(boolean mono) {
		// Callers must use acquireBuffer instead.
		throw new UnsupportedOperationException("do not use");
	}

	@Override
	public MediaBuffer acquireBuffer(int capacity, boolean overwritable) {
		// May return null when the chosen pool has no free buffer, since neither pool is
		// expandable. A request of 1048576 bytes or more throws IllegalArgumentException.
		return buffers.acquire(capacity, overwritable);
	}

	@Override
	public void onBufferReady(MediaBuffer buffer) {
		if (bufferListener != null) {
			bufferListener.onExtraBuffer(buffer);
		}
	}

	public void setMuted(boolean muted) {
		if (currentEncoder != null) {
			currentEncoder.updateFrame(muted);
		}
	}

	/**
	 * With an encoder selected, p is handed over as is. Otherwise a copy is kept, so later changes
	 * to p do not reach pendingParams. A null p with no encoder throws NullPointerException.
	 */
	public void setParams(MirroringShotInfo p) {
		if (currentEncoder != null) {
			currentEncoder.setShotInfo(p);
		} else {
			pendingParams = p.copy();
		}
	}

	@Override
	public void onMediaShareNewConnection(VideoEncoder encoder) {
		if (eventListener != null) {
			eventListener.onMediaShareNewConnection(encoder);
		}
	}
	
	@Override
	public void onEncoderStateChanged(VideoEncoder encoder, boolean stopped) {
		if (eventListener != null) {
			eventListener.onEncoderStateChanged(encoder, stopped);
		}
	}
	
	@Override
	public void onSinkChanged(VideoSink newSink) {
		// Starts the sink reported through the callback that was registered in prepareSource.
		newSink.start();
	}
}
