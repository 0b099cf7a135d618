/*
 * Turns screen capture into an H.264 stream. startEncoder configures a hardware VideoEncoder with
 * an input surface and hands that surface to the FrameProcessor as its render target. Encoded
 * output arrives in encoderCallback.onData, and writeOutput copies it into a pooled ready queue.
 * EncodeLoopThread drains that queue through drainOutput, which wraps each NAL unit in a
 * MediaBuffer with video metadata and a 9-byte header and submits it to the BufferProvider sink.
 * start needs a non-null MirroringInfo and reloads settings from preferences, stop tears down the
 * threads, encoder and pool, and restartEncoder rebuilds only the encoder and capture.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.core.codec.Relay;
import com.dornero.uvs.core.codec.VideoEncoder;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.vd.avc.AvcNalUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class AvcVideoEncoder implements MediaEvent, VideoRequestHandler.Callback {
	
	
	/*default values */
	EncoderListener stateListener;
	private int defaultFps = 25;
	private int defaultRotation = 0;
	
	private int headerSize = 128; 
	/**
	 * Target value of encodedCount for the padding in onData: the second encoder output is written
	 * repeatedly until encodedCount reaches this number.
	 */
	private int initialOffset = 0;
	
	int encodedCount = 0;
	private boolean forceSync = false;
	    
    VideoRequestHandler encoderThread = null;
    
    private boolean dumpEnabled = false;
    private FileOutputStream dumpStream;
    
    Image lastImage = null;
    ImageReader imageReader = null;
    VideoEncoder hardwareEncoder = null;
    
    /**
     * These four values, together with bufferCount and queueDepth, size the frame pool built in
     * start; bitrate itself comes from preferences in updateSettings.
     */
    private int maxBitrate = 1000000;
    private int minBitrate = 200000;
    private int bitrateStep = 50000;
    private int bitrate;
    
    private int frameRate;
    
    private int gop = 1;
    private int bufferCount = 2;
    private int queueDepth = 3;
    private int queueSize = queueDepth;
    private AvcNalUtils.TieredBufferPool frameQueue = null;
    /**
     * Surface input means frames reach the codec through its input surface, which is why
     * startEncoder calls enableInputSurface and passes getInputSurface to the capture source.
     */
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    BufferProvider sink;
    FrameProcessor outputSink;
    Context context;
    
	/**
	 * Counts frames submitted to the sink and is written into each packet header; startEncoder
	 * resets it to 0.
	 */
	private int frameNum = 0;
    /**
     * Counts encoder outputs since the last encoder start.
     */
    private int syncCount = 0;
    /**
     * Set false when a frame cannot be sent, and set true again only once a frame gets into a
     * packet; while it is false, drainOutput drops every frame except IDRs.
     */
    private boolean syncOk = true;

    private boolean paused = false;

	MirroringInfo displayInfo = null;
	
	EncodeLoopThread encodeThread = null;
	
	private final boolean secureFlag = false;
    private static final boolean debugFlag = false;
    private static final boolean recordFlag = false;
    private static final boolean enabledFlag = true;
	
	public AvcVideoEncoder(Context ctx) {
		context = ctx;
	}
	
	@Override
	public void setListener(EncoderListener stateListener) {
		this.stateListener = stateListener;
	}
	
	

	@Override
	public void start(FrameProcessor outputSrc, VideoInfo frame, MirroringInfo msi, BufferProvider sink) {
		Log.i("veav","+ start " + " with " +outputSrc+ " "+frame );
		this.displayInfo = msi; 
		if(displayInfo==null){
			// The width, height and id of every packet come from displayInfo, so a null value is
			// rejected before anything is stopped or started.
			throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
		}
		// Clears any previous session so the threads, the encoder and the capture are not
		// duplicated.
		stop();
		
	    this.outputSink = outputSrc;
	    this.sink = sink;
	    
	    // stop destroys the pool and nulls it, so after a stop this builds a new pool.
	    if (this.frameQueue == null) {
	    	this.frameQueue = AvcNalUtils.createBufferPool(maxBitrate, bufferCount, minBitrate, queueDepth, bitrateStep, queueSize);
	    }
	  
	    this.encodedCount = 0;
	    this.frameRate = frame.getFps();
	    this.paused = false;
	    updateSettings();
				
	    startEncoder();

	    // stop nulls encodeThread, so each start after a stop creates a fresh thread; a Thread
	    // object cannot be started twice.
	    if(encodeThread == null){
	    	encodeThread = new EncodeLoopThread();
	    }
	    
	    encodeThread.start();
	    
	  	this.surfaceHelper.start(2000, 1000);
	  	
	  
	    notifyListener(true);
		
	    
		Log.i("veav","- start" );
		
	
	}
    

    AvcNalUtils.PeriodicCounter surfaceHelper = new AvcNalUtils.PeriodicCounter();
	AvcNalUtils.FrameStallMonitor bufferStore = null;
	
	ComponentName componentName = null;

	@Override
	public void stop() {
		Log.i("veav","+ stop ");
		
		

		if (this.encoderThread != null) {
            this.encoderThread.stopHandler();
            this.encoderThread = null;
        }

        notifyListener(false);

  		this.surfaceHelper.stop();

        // Stopping the encoder makes isEncoderStarted false, which ends drainOutput's loop.
        // requestStop and interrupt then end the thread's loop, and an interrupt during takeReady
        // makes drainOutput return.
        stopEncoder();
		if(encodeThread != null){
			encodeThread.requestStop();
			encodeThread.interrupt();
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			encodeThread = null;
		}	
		// The pool is destroyed only after the drain thread has been joined, so no thread is still
		// taking from it.
		if(frameQueue != null){
			frameQueue.destroy();
			frameQueue = null;
		}
		
		if(this.outputSink != null){
			this.outputSink.stop();
		}

		Log.i("veav","- stop");
	}
	

	@Override
	public void pause() {
		Log.i("veav","pause +");
		// While paused is true, encoderCallback.onStop ignores timeouts, so a pause cannot trigger
		// exitLauncher.
		this.paused = true;
        if (this.encoderThread != null) {
        	this.encoderThread.pauseFrames();
        }
        
        if (this.outputSink != null) {
        	this.outputSink.pause();
        }
        Log.i("veav","pause -");
	}

	@Override
	public void resume() {
		Log.i("veav","resume +");
        if (this.encoderThread != null) {
        	this.encoderThread.resumeFrames();
        }

        if (this.outputSink != null) {
        	this.outputSink.resume();
        }

        this.paused = false;
        Log.i("veav","resume -");
	}
	

	@Override
	public void requestUpdate(boolean idle) {
		
	}
	

	@Override
	public void onFrame() {
		
	}
	

	@Override
	public void forceUpdate() {
		Log.i("veav","+ refresh");
		restartEncoder();
		Log.i("veav","- refresh");
	}
	

	@Override
	public void setMirrorInfo(MirroringInfo msi) {
		// Width and height are fixed when the encoder is configured, so only a change of bounds
		// while an encoder exists forces a restart. The first info, set while displayInfo is still
		// null, never restarts anything.
		boolean boundsChanged = this.displayInfo != null && !this.displayInfo.sameBounds(msi);
		this.displayInfo = msi;
		if (boundsChanged && this.hardwareEncoder != null) {
			restartEncoder();
		}
	}
	
	
	void updateSettings() {
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
		// The values are stored as strings. A non-numeric one makes parseInt throw
		// NumberFormatException and aborts start. The defaults are 1,800,000 bps, 10 fps and a GOP
		// of 1.
		String avcBitrate = prefs.getString("avc_bitrate","1800000");
		String avcFps = prefs.getString("avc_fps","10");
		String avcGop = prefs.getString("avc_gop","1");
		
		bitrate = Integer.parseInt(avcBitrate);
		frameRate = Integer.parseInt(avcFps);
		gop = Integer.parseInt(avcGop);
	    Log.i("veav",String.format("updateAvcSettings [b:%d, f:%d, I:%d] ", bitrate, frameRate, gop));
	    
	}
	
	Thread refreshThread7s = new RefreshThread7s();
	
	Thread refreshThread5s = new RefreshThread5s();
	
	class RefreshThread7s extends Thread{

		@Override
		public void run() {
			while(!isInterrupted()){
				try {
					sleep(7000);
					restartEncoder();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
	
	class RefreshThread5s extends Thread{

		@Override
		public void run() {
			while(!isInterrupted()){
				try {
					sleep(5000);
					restartEncoder();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
	

 
    /**
     * Sends encoded frames to the sink until stop calls requestStop or interrupt, or the pool
     * reference becomes null.
     */
    class EncodeLoopThread extends Thread {
    	boolean stopRequested = false;
    	void requestStop(){
    		stopRequested = true;
    	}
                  
        @Override
        public void run() {
        	stopRequested = false;
            while (!isInterrupted() && !stopRequested && frameQueue != null) {
                drainOutput(false);
            }
        }
    }
    
    /**
     * Listeners get false before the rebuild and true after it. The new encoder uses the current
     * displayInfo bounds and the bitrate, frame rate and GOP last read by updateSettings, since
     * this path does not reload preferences.
     */
    void restartEncoder() {
    	notifyListener(false);
    	stopEncoder();
    	startEncoder();
    	notifyListener(true);
    }
    
    void startEncoder() {
    	Log.i("veav","+ startAvcEncoder ");
        // Does nothing while an encoder exists, so stopEncoder must run first for a restart to
        // take effect.
        if (this.hardwareEncoder == null) {
        	
        	this.hardwareEncoder = new VideoEncoder();
	        Log.i("veav",String.format("startAvcEncoder [w:%d, h:%d, b:%d, f:%d, C:%d, I:%d] ",
	        displayInfo.getBounds().width(), 
	        displayInfo.getBounds().height(), 
	        bitrate, 
	        frameRate,
	        colorFormat, 
	        gop));
	
	        this.hardwareEncoder.configure(
	        		displayInfo.getBounds().width(),
	        		displayInfo.getBounds().height(),
	        		bitrate,
	        		frameRate,
	        		colorFormat,
	        		gop);
	        
	        this.hardwareEncoder.enableInputSurface();
	
	        // Capture starts and the codec is started only when both calls return true.
	        if (this.hardwareEncoder.configureWithTimeouts(3000000, 3000000, 6, 6000000)
	        		&& this.hardwareEncoder.setListener(this.encoderCallback)) {
		        // The capture source renders into the encoder's input surface at defaultFps, 25,
		        // independently of the frame rate given to configure.
		        this.outputSink.start(new CaptureParams(
		        		displayInfo.getBounds().width(),
		        		displayInfo.getBounds().height(),
		        		0, 
		        		0, 
		        		defaultFps,
		        		this.hardwareEncoder.getInputSurface()));
		        this.onEncoderStarted();
		        // Counters restart with each encoder, so the first output of a new encoder is
		        // again frame 0 with syncCount 0.
		        this.frameNum = 0;
		        this.syncCount = 0;
		        
		        this.frameQueue.recycleReady();
		
		        // If the codec fails to start, capture is stopped and hardwareEncoder is nulled,
		        // so isEncoderStarted stays false and the next start or restart builds a new
		        // encoder.
		        if (!this.hardwareEncoder.start()) {
		        	this.outputSink.stop();
		            this.hardwareEncoder.stop();
		            this.hardwareEncoder = null;
		        }
	        }

        }
        
        Log.i("veav","- startAvcEncoder ");
    }
    
    void stopEncoder() {
    	Log.i("veav","+ stopAvcEncoder ");
    	if(this.outputSink != null){
    		this.outputSink.stop();
	        
    	}
    	if(hardwareEncoder != null){
    		this.hardwareEncoder.stop();
	        this.hardwareEncoder = null;
    	}
        this.onEncoderStopped();
        Log.i("veav","- stopAvcEncoder ");
    }

    
       
    /**
     * onData is synchronized, so its throughput counters stay consistent whichever thread the
     * encoder delivers output on.
     */
    private Relay.Listener encoderCallback = new Relay.Listener() {

        int count = 0;
        long reportStart = 0;
        long timeoutStart = -1;

        @Override
        public synchronized void onData(ByteBuffer buffer) {
        	
        	long current = System.currentTimeMillis();
        	// Any output clears the timeout timer, so only timeouts with no data between them add
        	// up toward the 5-second exit.
        	timeoutStart=-1;
            count++;
            if(reportStart == 0){
            	reportStart = System.currentTimeMillis();
            	Log.i("veav","[video_dbg] encoder output - first frame");
            }else{
	            long elapsed = current-reportStart;
	            // Throughput is logged about every 10 s. For example, 250 outputs over 10,100 ms
	            // log count 250, and then both the count and the start time reset.
	            if(elapsed>10000){
	            	Log.i("veav",String.format("[video_dbg] encoder output - count : %d, elapsed : %d ms",count,elapsed));
	            	reportStart = System.currentTimeMillis();
	            	count = 0;
	            }
            }
            // On the second output, repeat it until the initial offset is reached
            if (syncCount == 1 && encodedCount < initialOffset) {
                // With initialOffset 3 and encodedCount 0, the buffer is written three times. Each
                // pass rewinds to position 0 because writeOutput's get consumes the buffer.
                while (encodedCount++ < initialOffset) {
                    buffer.position(0);
                    writeOutput(buffer);
                }
            }
            else {
                writeOutput(buffer);
            }

            syncCount++;
        }
        
        @Override
        public void onStop() {
        	
        	// The first unpaused timeout starts a timer. A later timeout more than 5000 ms after
        	// it, with no onData in between, calls exitLauncher.
        	if(!paused){
        		CrashLogger.logDebug("veav", "onTimeout");
		        long current = System.currentTimeMillis();
		        if(timeoutStart<0){
		        	timeoutStart = current;
		        }else{
		        	long elapsed = current-timeoutStart;
		        	if(elapsed>5000){
		        		CrashLogger.logDebug("veav", "onTimeout: continuously timeout. Exit app!!");
        				CarlinkManager.getInstance().exitLauncher();
			        	
		        	}
		        }
        	}
        
        }
        	
    };
    
    // Restarts the capture source on the current encoder input surface
    AvcNalUtils.BufferListener restartCallback = new AvcNalUtils.BufferListener() {

        @Override
        public void onBuffer(ByteBuffer buffer) {
            outputSink.stop();
            outputSink.start(new CaptureParams(
                    displayInfo.getBounds().width(),
                    displayInfo.getBounds().height(),
                    0,
                    0,
                    defaultFps,
                    hardwareEncoder.getInputSurface()));
        }
    };
    
    
    void writeOutput(ByteBuffer output) {
        // When the pool returns null, this output is dropped.
        ByteBuffer buffer = frameQueue.acquireBuffer(output.limit());

        if (buffer != null) {
            // Copies limit() bytes, starting at output's current position, into the pooled array
            // at its arrayOffset; position and limit then frame exactly that data.
            output.get(buffer.array(), buffer.arrayOffset(), output.limit());
            buffer.position(0);
            buffer.limit(output.limit());

            // When the ready queue is full, this frame is not queued and an error is logged.
            if (!frameQueue.queueReady(buffer)) {
                Log.e("veav","avc: output buffer is full...");
            }
        }
    }
    
    /**
     * Reads hardwareEncoder once, since stop and restart null it on other threads.
     */
    private boolean isEncoderStarted() {
        VideoEncoder encoder = this.hardwareEncoder;
        return encoder != null && encoder.isStarted();
    }

    /**
     * skip selects the non-blocking pollReady, which returns as soon as the queue is empty;
     * otherwise takeReady waits for a frame. isEncoderStarted is checked again before each frame,
     * so stopping the encoder ends the loop after the current frame.
     */
    synchronized void drainOutput(boolean skip) {
        while (isEncoderStarted()) {
            ByteBuffer nal;

            if (skip) {
                nal = frameQueue.pollReady();
            }
            else {
                try {
                    nal = frameQueue.takeReady();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            if (nal == null) {
                break;
            }

            // Rewinds so that both the type check and the copy below read the NAL from its start.
            nal.position(0);

            byte type = AvcNalUtils.getNalType(nal);

            // After a lost frame, wait for the next IDR (type 5) before sending again
            if (!syncOk && type != 5 && frameNum != 0) {
                Log.i("veav",String.format("avc: incorrect frame ##[num:%d,type:%d] - sync[%d,%d]", frameNum, type, frameNum, syncCount));
                frameQueue.releaseBuffer(nal);
                // Dropping a non-IDR frame also leaves the loop, so drainOutput returns and
                // EncodeLoopThread calls it again.
                break;
            }

            // Asks for 128 bytes of headroom beyond the NAL; the header written below uses 9 of
            // them.
            MediaBuffer packet = this.sink.acquire(nal.remaining() + 128, false);

            if (packet != null && packet.getBuffer().capacity() >= nal.remaining() + 128) {

                syncOk = true;

                int width = displayInfo.getBounds().width();
                int height = displayInfo.getBounds().height();
        		ByteBuffer buffer = packet.getBuffer();
        		
				
				buffer.clear();
				
        		packet.getVideoMeta().setId(displayInfo.getId());
        		packet.getVideoMeta().setSize(width, height);
        		packet.getVideoMeta().setBounds(displayInfo.getMirrorBounds());
        		packet.getVideoMeta().setRotation(defaultRotation);
        		packet.getVideoMeta().setMode((byte)0x00);
        		
        		packet.pack(); 
        		
        		
        		int currentPos = buffer.position();
        		onFrame(nal);
        		// The header is the NAL length (4 bytes), frameNum (4 bytes) and the NAL type (1
        		// byte), followed by the NAL itself. For example, a 1,000-byte IDR sent as frame 7
        		// adds 1,009 bytes after whatever pack() wrote. flip then limits reading to the
        		// end of the NAL.
        		buffer.putInt(nal.remaining());
        		buffer.putInt(frameNum);
        		buffer.put(type);
        		buffer.put(nal);
        		buffer.flip();
				frameNum++;
				sink.submit(packet);
                this.surfaceHelper.tick();
                
                frameQueue.releaseBuffer(nal);
            }
            else {
                // The very first frame goes back into the ready queue to be retried. Later frames
                // are released and syncOk is cleared, so sending resumes only at the next IDR.
                if (frameNum == 0) {
                    Log.i("veav",String.format("avc: failed first frame ##[num:%d,type:%d] - sync[%d,%d]", frameNum, type, frameNum, syncCount));
                    frameQueue.pushReady(nal);
                }
                else {
                    frameQueue.releaseBuffer(nal);
                }

                syncOk = false;

                if (packet != null) {
                    Log.e("veav","avc: requestFrame failed... !(" + packet.getBuffer().capacity() + ">=" + nal.remaining() +")");
                }
                else {
                    Log.e("veav","avc: requestFrame ... " + "(NULL)" + " "+ nal.remaining());
                }
            }
        }
    }

    void notifyListener(boolean state) {
    	
    	if(stateListener == null){
    		Log.e("veav","VER IS NOT AVALIABLE!!!!!!!!!!!!!");
    		return;
    	}
    	stateListener.onVideoUpdate(this, state);
    }

    void onEncoderStarted() {

    }

    void onEncoderStopped() {

    }
    
    /**
     * Empty hook called just before the NAL is copied into the packet, while the NAL is still
     * positioned at its start.
     */
    void onFrame(ByteBuffer nal) {

    }
}
