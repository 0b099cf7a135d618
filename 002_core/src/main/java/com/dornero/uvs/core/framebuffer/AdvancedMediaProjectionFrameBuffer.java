/*
 * Captures the screen through an ImageCapture encoder that draws into an ImageReader surface. Each
 * captured image is compressed by UVSNatives.jcompress into a FrameData from the shared pool and
 * submitted as filled. A looper thread runs the control flow: message 0 carries the size and
 * rebuilds the encoder and reader, 1 repeats the capture at intervalMs pacing, 5 forces one, and 6
 * reconfigures the encoder in place when the size, rotation or quality changes. Message 4 stops
 * capturing and 9 stops the encoder and quits the looper. The encoder and reader are shared with
 * stop(), which runs on another thread, so the methods that touch them are synchronized.
 */
package com.dornero.uvs.core.framebuffer;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FrameDataPool;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.mediashare.codec.ImageCapture;
import com.dornero.uvs.core.mediashare.codec.VideoSink;
import com.dornero.uvs.core.utils.CountDownGate;
import com.dornero.uvs.core.utils.ImageUtil;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdvancedMediaProjectionFrameBuffer implements Framebuffer, VideoSink.SinkCallback, Runnable {
	
	FrameDataPool buffers = null;
	Thread thread = null;
	int qualityHint = 0;
	long lastUpdateTime = 0;
	int intervalMs = 60;
	Handler handler = null;
	private CountDownGate lock = new CountDownGate();
	private boolean running = false;
	ImageCapture encoder = null;
	
	/**
	 * width, height and rotation are the requested values; the encode pair sizes the ImageReader;
	 * the display triple goes into CaptureConfig; the buffer pair is the largest size the native
	 * compressor was created for.
	 */
	int width = 0;
	int height = 0;
	int rotation = 0;
	int encodeWidth = 0;
	int encodeHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int displayRotation = 0;
	int bufferWidth = 0;
	int bufferHeight = 0;
	int pixelFormat = 1;
	int quality = 80;
	/**
	 * True in landscape when the rotation is 0 or 180; prepareEncoder then starts the encoder
	 * paused.
	 */
	boolean rotated = false;

	/**
	 * Set by prepareEncoder and cleared by releaseEncoder; captureFrame does nothing while it is
	 * false.
	 */
	boolean encoderReady = false;
	private boolean started = false;
	/**
	 * When true, captureFrame also writes the image and the compressed buffer to external storage.
	 */
	private boolean saveImages = false;		
	ImageReader reader;
	EncoderCallback listener = null;

	@Override
	public String getName() {
		return "AdvancedMediaProjectionFrameBuffer";
	}

	@Override
	public boolean start(int width, int height, int quality, FrameDataPool buffers) {
		
		this.buffers = buffers;
		qualityHint = 0;
		
		this.width = width;
		this.height = height;
		// Only a positive quality replaces the default of 80.
		if(quality > 0)
			this.quality = quality;
		rotation = 0;
		
		thread = new Thread(this);
		thread.start();
		
		lock.await();
		
		running = true;
		return true;
	}

	@Override
	public boolean stop() {
		if( running ){			
			Message msg = Message.obtain(handler, 9);
			handler.sendMessageAtFrontOfQueue(msg);		
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		
		// The encoder is released after the join, so this never overlaps the worker; it also runs
		// when start was never called.
		releaseEncoder();
		
		running = false;
		
		return true;
	}
		
	@Override
	public void setCaptureInfo(int w, int h, int q, int rotation) {
		Log.d("AMPFrameBuffer", String.format("changeCaptureInfo - w : %d, h : %d, quality : %d, r : %d", w, h, q, rotation));
		
		qualityHint = q;
		
		Message msg = Message.obtain(handler, 6,FciParams.create(w, h, rotation, q, false));		
		handler.sendMessage(msg);
	}

	@Override
	public FrameData getFreeBuffer() {
		return buffers.takeFilled();
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}
	

	@Override
	public boolean addListener(FramebufferListener notify) {
		return buffers.requestNotify(notify);
	}

	@Override
	public void setPaused(boolean b) {
	}

	@Override
	public void restart() {
		releaseBuffers();
			
		// Message 0 rebuilds the encoder and reader at the current size and restarts the capture
		// chain.
		Message msg = Message.obtain(handler, 0, FciParams.create(width,height,rotation,quality,false));		
		handler.sendMessage(msg);
	}

	@Override
	public void release() {
		
		
		Message msg = Message.obtain(handler, 4);
		handler.sendMessageAtFrontOfQueue(msg);
	}

	@Override
	public boolean isPushBased() {
		return true;
	}

	@Override
	public void setFrameCallback(EncoderCallback cb) {
		listener = cb;	
	}

	@Override
	public void requestUpdate(boolean refresh) {
		if(listener != null && refresh) {
			listener.onMediaShareNewConnection(null);
		}
	}
	
	private synchronized void prepareEncoder() {
		int sCapturedWidth = displayWidth;
		int sCapturedHeight = displayHeight;
		
		if(reader != null) {
			// A reader is reused only at the exact encode size; otherwise it is closed and a new
			// one holding at most two images is made.
			if(reader.getWidth() != encodeWidth || reader.getHeight() != encodeHeight) {
				reader.close();
				reader = null;
			}
		}
		
		if(reader == null) {
			reader = ImageReader.newInstance(encodeWidth, encodeHeight, 1, 2);
		}
		
		if (encoder == null) {
			encoder = new ImageCapture();
		}						
		
		// The config is applied on every prepare, so the encoder always draws into the current
		// reader's surface.
		encoder.setSinkCallback(this);
		CaptureConfig config = new CaptureConfig(sCapturedWidth, sCapturedHeight,
				displayRotation, quality, 16, reader.getSurface());		
		encoder.setConfig(config);
		encoder.setActive(true);
		encoder.setPaused(rotated);

		encoderReady = true;		
	}

	/**
	 * The sizes are zeroed, but bufferWidth and bufferHeight are kept, so the native buffer is not
	 * recreated for a size it already fits.
	 */
	private synchronized void releaseEncoder() {

		if (encoder != null) {
			encoder.stop();									
			encoder = null;
		}
		

		if (reader != null) {
			reader.close();
			reader = null;
		}

		encodeWidth = 0;
		encodeHeight = 0;
		displayWidth = 0;
		displayHeight = 0;
		displayRotation = 0;

		encoderReady = false;
	}

	private synchronized void reconfigureEncoder() {

		if (encoder == null) {
			return;
		}						
				
		ImageReader pre = null;
		
		// The old reader is set aside instead of closed, because the encoder may still be drawing
		// into its surface.
		if(reader != null) {
			if(reader.getWidth() != encodeWidth || reader.getHeight() != encodeHeight) {
				pre = reader;
				reader = null;
			}
		}
		
		if(reader == null) {
			reader = ImageReader.newInstance(encodeWidth, encodeHeight, 1, 2);
		}
		
		if (encoder != null) {
			// The encoder is paused around updateConfig so that it switches to the new surface and
			// display size between frames.
			encoder.pause();
			encoder.updateConfig(new CaptureConfig(displayWidth, displayHeight, displayRotation, quality, 16,reader.getSurface()));
			encoder.resume();
		}

		// the replaced reader is closed only after the encoder switched to the new surface
		if(pre != null) {
			pre.close();
		}
	}

	private boolean isEncoderReady() {
		return encoderReady;
	}

	/**
	 * Portrait keeps w×h at rotation r. In landscape with r 90 or 270, the dimensions swap:
	 * 720×1280 becomes 1280×720 at rotation 0. With r 0 or 180 the size is kept and the display
	 * rotation becomes 90, or 270 when getRotationOffset() is 90.
	 */
	private synchronized void updateSize(int w, int h, int r) {

		width = w;
		height = h;
		rotation = r;
		encodeWidth = w;
		encodeHeight = h;

		
		SystemFactory sys = SystemFactory.getInstance();
		
		if (sys.isPortrait()) {	
			displayWidth = w;
			displayHeight = h;
			displayRotation = r;
		} 
		else {
			if(r == 0 || r == 180) {
				rotated = true;
			}
			else { 
				rotated = false;
			}
			
			if(rotated) {
				encodeWidth = w;
				encodeHeight= h;
				displayWidth = w;
				displayHeight = h;
				
				displayRotation = 90;
				if(sys.getRotationOffset() == 90)
					displayRotation = 270;				
			}	
			else { // not rotated
				encodeWidth= h;
				encodeHeight = w;
				
				displayWidth = h;
				displayHeight = w;
				displayRotation = 0;
			}
		}
		
		// grow the native compressor's buffer when the display size exceeds it
		if (bufferWidth < displayWidth || bufferHeight < displayHeight) {

			// Example: a buffer of 720×1280 and a display of 1280×720 grow to 1280×1280 and
			// jcreate is called; a later 720×1280 fits and makes no call.
			bufferWidth = bufferWidth < displayWidth ? displayWidth : bufferWidth;
			bufferHeight = bufferHeight < displayHeight ? displayHeight : bufferHeight;

			UVSNatives.jcreate(bufferWidth, bufferHeight, pixelFormat);
		}
	}
	
	private boolean matchesConfig(int w, int h, int r) {
		
		// Compares the requested values, not the derived ones; before any encoder or reader exists
		// it returns false, which forces the reconfigure path.
		return (reader != null && encoder != null) && (width == w && height == h && rotation == r);
	}
	
	private boolean releaseBuffers() {
		buffers.reclaimAll();
		return true;
	}



	synchronized int getRemainingDelay(){
		// The subtraction runs in long, and the cast to int comes only after clamping at 0.
		long delay = intervalMs - (System.currentTimeMillis() - lastUpdateTime);
		return delay < 0 ? 0 : (int) delay;
	}
	
	@Override
	public void run() {
		Looper.prepare();

		lock.release();
		
		// Message codes: 0 update start, 1 periodic send, 4 release, 5 forced update, 6 reconfigure, 9 close
		handler = new Handler()	{
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Log.d("AMPFrameBuffer", "FB_UPDATE_START");
					
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);
					
					FciParams param = (FciParams)msg.obj;
					
					// A ready encoder is torn down first so that prepareEncoder builds a new one
					// at the new size.
					if (isEncoderReady()) {
						releaseEncoder();
					}
					
					updateSize(param.getWidth(), param.getHeight(), param.getRotation());
					
					prepareEncoder();
					captureFrame();
					
					// captureFrame updates lastUpdateTime only when an image arrives. With no
					// image yet, the delay is often 0, so message 1 polls at once until the first
					// image lands.
					handler.sendEmptyMessageDelayed(1, getRemainingDelay());
					started = true;
				}				
				else if(msg.what == 1) {
					
					if(started) {
						captureFrame();
						
						handler.sendEmptyMessageDelayed(1, getRemainingDelay());
						handler.removeMessages(5);
					}
					
				} else if (msg.what == 5) {
					// 중복처리 방지 : 캡쳐가 시작한상태에서만 SEND를 수행한다.
					if(started) {
						Log.d("AMPFrameBuffer", "FB_UPDATE_FORCE");
						handler.removeMessages(0);
						handler.removeMessages(1);
						handler.removeMessages(5);
						
						captureFrame();
						
						handler.sendEmptyMessageDelayed(1, getRemainingDelay());
					}
					
				} else if (msg.what == 4) {	
					Log.d("AMPFrameBuffer", "FB_UPDATE_STOP");
					
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);
					
					releaseBuffers();        						
					
					// Only the capture chain stops here; the encoder and reader stay alive until
					// message 0 or stop().
					started = false;
				} 
				else if (msg.what == 6) {
					Log.d("AMPFrameBuffer", "FB_RECONFIG");
					
					FciParams params = (FciParams)msg.obj;
					
					// Example: with 720×1280 at rotation 0 unchanged, a quality of 60 against 80
					// still reconfigures, while a quality of 0 is ignored and causes nothing.
					if(!matchesConfig(params.getWidth(),params.getHeight(),params.getRotation()) || 
							(params.getQuality() > 0 && params.getQuality() != quality)) {
						if(params.getQuality() > 0)
							quality = params.getQuality();
						updateSize(params.getWidth(),params.getHeight(),params.getRotation());
						
						reconfigureEncoder();
					}
				} else if (msg.what == 9) {					
					Log.d("AMPFrameBuffer", "FB_CLOSE");
        			handler.removeMessages(1);
        			handler.removeMessages(5);
        			handler.removeMessages(0);
        					
        			// The encoder is stopped on the worker thread; the reader is left for
        			// releaseEncoder, which stop() calls after the join.
        			if(encoder != null) {
						encoder.stop();
						encoder = null;
					}
					Looper.myLooper().quit();
				}																		
			}
		};
		
		Looper.loop();		
	}

	@Override
	public synchronized void setFastUpdate(boolean fast) {
		intervalMs = fast ? 60 : 300;
	}
	
	
	@Override
	public void onSinkChanged(VideoSink src) {
		// A changed sink is restarted so that it starts producing frames again.
		src.restart();
	}	
	
	private synchronized void captureFrame() {
		
		if(!isEncoderReady()) {
			Log.e("AMPFrameBuffer", "Encoder is not ready!!");
			return;
		}
		
		if(reader == null) {
			Log.e("AMPFrameBuffer", "image reader is null!!");
			return;
		}
		
		// acquireLatestImage skips older queued images and gives null when nothing new has
		// arrived, so a slow loop delivers only the newest screen.
		Image image = reader.acquireLatestImage();
		
		if(image == null) 
			return;					
		
		lastUpdateTime = System.currentTimeMillis();
				
		int width = image.getWidth();
		int height = image.getHeight();
		final Image.Plane[] planes = image.getPlanes();			
		
		if(planes[0].getBuffer() == null) {
			Log.e("AMPFrameBuffer", "getBuffer() returns null.");
			// Every return after the image is acquired closes it first; otherwise the reader's two
			// slots would fill and acquiring would stop.
			image.close();
			return;
		}
		
		ByteBuffer buffer = planes[0].getBuffer();		
		
		FrameData frame = buffers.obtain();
		
		// Null means the pool has no free frame, and this capture is dropped.
		if(frame == null) {
			Log.e("AMPFrameBuffer", "buffer is full!!");
			image.close();
			return;
		}
		
		frame.getBuffer().clear();						
		
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		
		// rowStride divided by pixelStride gives the row length in pixels, padding included; for
		// example 2944 / 4 = 736 for a 720-wide image. The compression quality here is a fixed 75,
		// and the return value is the number of bytes written.
		int offset = UVSNatives.jcompress(buffer, width, height, rowStride/pixelStride, 75, frame.getBuffer(), 0 );							
		
		// Setting the position to the written length and then flipping leaves limit equal to the
		// compressed size and position at 0, ready for the reader.
		frame.getBuffer().position(offset);
		frame.getBuffer().flip();
		
		// The frame is tagged with the image's own size and the requested rotation.
		frame.setSize(width, height, rotation);			
		
		if(saveImages) {
			ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/final.png", image);
			ImageUtil.saveJpegBuffer(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/final_jpeg.jpg", frame.getBuffer(), 0, frame.getBuffer().limit());			
		}			
		
		// The pixels were already copied into the compressed frame, so the image can be closed
		// after the submit.
		buffers.submitFilled(frame);
		image.close();
		
		return;
	}

}
