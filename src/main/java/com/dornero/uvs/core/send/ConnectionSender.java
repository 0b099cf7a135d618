/*
 * Serializes all outgoing traffic on one connection through a single background thread. Public
 * send methods wrap a message, HID buffer, desktop-size result or frame-update request in a pooled
 * SendBuffer with a priority, and put it on a priority queue. The thread takes the lowest priority
 * value first, writes the matching bytes through the ConnectionSource, and returns the buffer to
 * the pool. A TimeoutChecker is armed around each item, and a timeout reports error 0 to the
 * listener while a failed write reports error 1. start must run before items are processed, and
 * stop ends the thread and releases whatever is still queued.
 */
package com.dornero.uvs.core.send;

import android.util.Log;

import com.dornero.uvs.core.connection.DesktopSize;
import com.dornero.uvs.core.connection.ProtocolException;
import com.dornero.uvs.core.connection.TimeoutChecker;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.framebuffer.FrameBufferUpdater;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.MessageFactory;
import com.dornero.uvs.core.message.uem.ServerMessage;
import com.dornero.uvs.core.message.uem.XmlMessage;
import com.dornero.uvs.core.protocol.messages.SourceStateHandler;
import com.dornero.uvs.core.utils.Latch;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionSender implements TimeoutChecker.TimeoutListener {
	public interface ErrorListener {
		public abstract void onError(int code);
	}
	ErrorListener errorListener;
	
    BufferPool bufferPool = new BufferPool();
    UVSSendThread sendThread = new UVSSendThread();
    /**
     * Scratch buffer for headers, used only on the send thread; at 1024 bytes it holds at most
     * 1020 bytes of HID payload after the 4-byte header.
     */
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    /**
     * 100 is only the initial capacity, since PriorityBlockingQueue grows as needed.
     */
    PriorityBlockingQueue<SendBuffer> sendQueue = new PriorityBlockingQueue<SendBuffer>(100);
    ConnectionSource connection;
    
    private FrameBufferUpdater frameBufferUpdater;
    
    /**
     * Pairs a caller waiting in offerAndWaitIfNeeded with the send thread, which signals after
     * writing an awaited server message.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    
    private TimeoutChecker timeoutChecker;
    
    public ConnectionSender(ConnectionSource _connection, ErrorListener _errorListener) {
        connection = _connection;
        errorListener = _errorListener;
    }
    
    public void start() {
    	
    	if (sendThread.isAlive()) {
    		Log.e("UVSConnectionSender", "SendThread was already running");
    		return;
		}   	
    	
    	// checks that each send completes in time
    	timeoutChecker = new TimeoutChecker(0, "SendTimeoutChecker");
    	timeoutChecker.setListener(this);
    	// If one item runs past this limit, onTimeout reports error code 0 to the listener.
    	timeoutChecker.setTimeout(5000); 	
    	timeoutChecker.launch();
    	
    	// Each call adds 100 more buffers to the free list, including on a restart after stop.
    	bufferPool.preallocate();
        // A Java thread can only be started once, so a thread that has already run is replaced
        // with a fresh one.
        if (sendThread.getState() != Thread.State.NEW) {
        	sendThread = new UVSSendThread();
        }
        // Returns only after run has begun, so the thread is live when start returns.
        sendThread.startThread();     
    }
    
    public void stop() {

    	if (sendThread.isAlive()) {
    		timeoutChecker.shutdown();
    		sendThread.stopThread();    		
    	}
    	else {
    		Log.e("UVSConnectionSender", "SendThread was not running");
    	}
    	
    	//release all data in sendQueue with safer way
    	while (!sendQueue.isEmpty()) {    		
			// A null from poll ends the loop instead of being dereferenced.
			SendBuffer buffer = sendQueue.poll();
			if (buffer == null) {
				break;
			}
			buffer.release();				
		}
    }
    
    public void setFrameUpdater(FrameBufferUpdater _frameUpdater) {
        frameBufferUpdater = _frameUpdater;
    }
    
    private void enqueue(SendBuffer item) {
    	// The timestamp breaks ties between equal priorities, so items of the same priority go out
    	// in enqueue order.
    	item.setTimestamp(System.currentTimeMillis());
    	//set offer timeout as 2000 msec
		if (!sendQueue.offer(item, 2000, TimeUnit.MILLISECONDS)) {
			Log.e("UVSConnectionSender", "cannot offer UVSSendBuffer " + item);
		}    	    	
    }
    
    public void sendFrameBufferRequest() {
        SendBuffer sendBuffer = bufferPool.obtain();
        // Lower values are taken first: server messages use 0, HID 50, awaited payloads 99, and
        // update requests, other payloads and desktop sizes 100.
        sendBuffer.setPriority(100);
        sendBuffer.setType(SendBuffer.TYPE_UPDATEREQUEST);
        // An update request carries no data; the send thread pulls the frame from the
        // FrameBufferUpdater when it handles the item.
        sendBuffer.setData(null);
        enqueue(sendBuffer);        
    }
    
    public void sendMessage(BufferedMessage message, boolean waitReply) {
    	SendBuffer sendBuffer = bufferPool.obtain();
    	// waitReply only moves the payload ahead of priority-100 items; unlike the server-message
    	// paths, the caller does not block.
    	sendBuffer.setPriority(waitReply ? 99 : 100);
    	sendBuffer.setType(SendBuffer.TYPE_PAYLOAD);
    	sendBuffer.setData(message);
    	enqueue(sendBuffer);    	
    }
    
    public void sendHid(HidBuffer hidBuffer) {
    	SendBuffer sendBuffer = bufferPool.obtain();
    	sendBuffer.setPriority(50);
    	sendBuffer.setType(SendBuffer.TYPE_HID);
    	sendBuffer.setData(hidBuffer);
    	enqueue(sendBuffer);
    }
    
    public void sendDesktopSize(int screenId, int x, int y, int width, int height, int encodingCount, int encoding) {
    	// y is stored in reason, and the send thread treats reason 0 as success; encodingCount and
    	// encoding become the high and low 16 bits of the flags int that is written.
    	DesktopSize.Result result = new DesktopSize.Result();
    	result.x = x;
    	result.reason = y; //very dirty..
    	result.width = width;
    	result.height = height;
    	result.flagsLow = encoding;
    	result.flagsHigh = encodingCount;
    	result.screenId = screenId;
        
    	SendBuffer sendBuffer = bufferPool.obtain();
    	sendBuffer.setPriority(100);
    	sendBuffer.setType(SendBuffer.TYPE_DESKTOPSIZE);
    	sendBuffer.setData(result);
    	enqueue(sendBuffer);  
    }
    
    //UVSServerMessage    
    public void sendStringRequest(int from, String value, boolean waitReply, int timeout) {
    	ServerMessage sm = MessageFactory.getServerMessage(from, value);
    	SendBuffer buffer = bufferPool.obtain();
    	// Priority 0 puts server messages ahead of everything else that is queued.
    	buffer.setPriority(0);
    	buffer.setType(SendBuffer.TYPE_SERVERMESSAGE);
    	buffer.setData(sm);
    	// With this flag set, the send thread signals the condition once the message has been
    	// written.
    	buffer.setAwaitReply(waitReply);
    	offerAndWaitIfNeeded(buffer, waitReply, timeout);
    }
    
    public void sendDataRequest(SinkInfo sinkInfo, int from, String controlId, boolean presetValue, boolean waitReply, int timeout) {
    	XmlMessage message = MessageFactory.create( 
    		SourceStateHandler.buildFullStateXml(100, from, controlId, presetValue, sinkInfo.getMac())
    	);
    	
    	SendBuffer buffer = bufferPool.obtain();
    	buffer.setPriority(0);
    	buffer.setType(SendBuffer.TYPE_SERVERMESSAGE);
    	buffer.setData(message);
    	buffer.setAwaitReply(waitReply);
    	offerAndWaitIfNeeded(buffer, waitReply, timeout);
    }
    
    private void offerAndWaitIfNeeded(SendBuffer buffer, boolean waitReply, int timeout) {
    	if (waitReply) {
    		// The enqueue happens while the lock is held, so the send thread's signalAll, which
    		// needs the same lock, cannot fire before await releases it; otherwise the wakeup
    		// would be lost and the caller would wait the full timeout.
    		lock.lock();
    		try {
    			enqueue(buffer);
    			// The caller continues whether it is signalled or times out, and no outcome is
    			// returned; signalAll wakes every waiter, so a caller may be woken by another
    			// request's send.
    			boolean result = condition.await(timeout, TimeUnit.MILLISECONDS);
    			if (!result) {
    				Log.d("UVSConnectionSender", "offerAndWaitIfNeeded : wait - timeout");
    			}
    		} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
				
			} finally {
	    		lock.unlock();
			}    		
    	}
    	else {
    		enqueue(buffer);
    	}
    }  
    
    private void removeFromQueue(int type) {
    	// The probe has only its type set; because equals compares type alone, contains and remove
    	// match every queued buffer of that type, one per remove call.
    	SendBuffer buffer = bufferPool.obtain();
    	buffer.setType(type);
    	while (sendQueue.contains(buffer)) {
    		sendQueue.remove(buffer);
		}    	
    	buffer.release();
    }

    private void sendPayload(BufferedMessage message) throws ProtocolException {
    	// The body and the optional attachment go out as two separate writes.
    	writeBuffer(message.getBuffer());

    	if (message.getAttachment() != null) {
    		writeBuffer(message.getAttachment().getByteBuffer());
		}        
    }
    
    private void writeHid(HidBuffer hidBuffer) throws ProtocolException {

        // The layout is byte 0x80, byte 0x04, a 16-bit payload length, then the payload; for
        // example, an 8-byte HID buffer gives a 12-byte write.
        buffer.clear();
        buffer.put((byte)0x80);
        buffer.put((byte)0x04);
        buffer.putShort((short)hidBuffer.getBuffer().limit());
        buffer.put(hidBuffer.getBuffer());
        buffer.flip();        
        
        try {
            connection.write(buffer);
        } catch (ProtocolException e) {
            throw new ProtocolException("sendHID - send error");
        }
    }
    
   
    private boolean writeBuffer(ByteBuffer buffer) throws ProtocolException {
        // The limit, not the remaining count, is tested, and an empty buffer is treated as a
        // protocol error.
        int cb = buffer.limit();
        if (cb <= 0) {
            throw new ProtocolException("sendByteBuffer no DATA");
        }       
        
        try {
            connection.write(buffer);
        } catch (ProtocolException e) {
            throw new ProtocolException("sendByteBuffer - error");
        }   
        return true;
    }
    
    private boolean writeFrameBufferUpdate() throws ProtocolException {
        
    	// A local copy keeps the check and the use on the same updater even if setFrameUpdater
    	// runs on another thread.
    	FrameBufferUpdater fbUpdater = frameBufferUpdater;
        if (fbUpdater == null)
        {
            Log.e("UVSConnectionSender", "update request but fbupdater is null");
            // A missing updater or an empty frame source skips the request without error, but a
            // null frame fails the send.
            return true;
        }
        
        FrameData data = null;
        try {
        	data = fbUpdater.getEncoderInfo();
        	
        } catch (NoSuchElementException e) {
			Log.e("UVSConnectionSender", "NO FRAME DATA 2");
			return true;
		}
        
        if (data == null) {
        	Log.e("UVSConnectionSender", "NO FRAME DATA");
            throw new ProtocolException("framebufferUpdate - there is no frame data");
        }
        
        // The 20-byte header is two zero bytes, a 16-bit 1, two 16-bit zeros, 16-bit width and
        // height, the int 9 and the int data size; for example, a 1280x720 frame of 40000 bytes is
        // sent as 20 header bytes followed by 40000 data bytes.
        buffer.clear();
        buffer.put((byte)0x00);
        buffer.put((byte)0x00);
        buffer.putShort((short)1);
        buffer.putShort((short)0x00);
        buffer.putShort((short)0x00);
        buffer.putShort((short)data.width);
        buffer.putShort((short)data.height);
        buffer.putInt(9);

        int datasize = data.getBuffer().limit();
        // From here on, the frame is released on every failure path as well as after success.
        if (datasize == 0) {
        	data.release();
        	throw new ProtocolException("framebufferUpdate - frame size cannot be zero");
        }
        
        buffer.putInt(datasize);
        buffer.flip();           
        
        try {
			connection.write(buffer);
		} catch (ProtocolException e) {			
			data.release();
			throw new ProtocolException("framebufferUpdate - send header error");
		}
        
        try {
            connection.write(data.getBuffer());
        } catch (ProtocolException e) {
        	 data.release();
            throw new ProtocolException("framebufferUpdate - send encoding data error");
        }
        
        data.release();
        return true;
    }

    private boolean writeDesktopSizeResult(DesktopSize.Result result) throws ProtocolException {

    	// The message is 28 bytes: 12 fixed bytes, then a 4-byte screen id, four 16-bit fields and
    	// a 4-byte flags int.
    	buffer.clear();
        buffer.put((byte)0x02);
        buffer.put((byte)0x00);
        buffer.putShort((short)1);
        buffer.putInt(-308); //apply fb size update command
        buffer.put((byte)1);
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)0);      
        buffer.putInt(result.screenId);
        buffer.putShort((short)result.x);
        buffer.putShort((short)result.reason);
        buffer.putShort((short)result.width);
        buffer.putShort((short)result.height);
        // For example, flagsHigh 2 and flagsLow 5 pack to 0x00020005.
        buffer.putInt((result.flagsHigh << 16) | (result.flagsLow)); 
        buffer.flip();
        
        Log.i("UVSConnectionSender", "setEncodingExtendedDesktopSizeResult - " + result);
        
        try {
			connection.write(buffer);
		} catch (ProtocolException e) {
			throw new ProtocolException("setEncodingExtendedDesktopSizeResult - send error");
		}   
        return true;
    }
	

    public class UVSSendThread extends Thread {
    	/**
    	 * Opened by run so that startThread can block until the thread is running.
    	 */
    	Latch gate = new Latch();
        
        public UVSSendThread() {
		}

        public void startThread() {
        	start();        	
			gate.await();//wait until run is bellowed
		}
        public void stopThread() {
        	// The interrupt wakes a blocked take, and join waits for run to return; an
        	// interruption during join is ignored.
        	interrupt();
        	try {
				join();			
			} catch (InterruptedException e) {

			}        	
        }
        
        @Override
        public void run() {
        	gate.countDown();
        	
        	while(true) {
        		SendBuffer current = null;
        		try {
        			current = sendQueue.take();     			
					// The timeout check brackets the handling of a single item.
					timeoutChecker.startCheck();
					switch (current.getType()) {
					
					case SendBuffer.TYPE_UPDATEREQUEST:
						writeFrameBufferUpdate();
						break;
						
					case SendBuffer.TYPE_PAYLOAD:
						BufferedMessage message = (BufferedMessage)current.getData();
						sendPayload(message);
						break;
						
					case SendBuffer.TYPE_HID:
						HidBuffer hidBuffer = (HidBuffer)current.getData();
						writeHid(hidBuffer);
						break;
						
					case SendBuffer.TYPE_DESKTOPSIZE:						
						final DesktopSize.Result result = (DesktopSize.Result)current.getData();						
						// On reason 0, pending update requests are dropped and the encoder is
						// reconfigured before the result is written; for example,
						// sendDesktopSize(0, 0, 0, 1280, 720, 1, 7) leads to reconfigure(1280,
						// 720, 1, 7). A nonzero reason still writes the result.
						if (result.reason == 0) {							
							removeFromQueue(SendBuffer.TYPE_UPDATEREQUEST);							
						    if (frameBufferUpdater != null) {						    
						    	frameBufferUpdater.reconfigure(result.width, result.height, result.flagsHigh, result.flagsLow);
						    }							
						} else {
							Log.e("UVSConnectionSender", "desktopsizeresult : fails...");
						}
						writeDesktopSizeResult(result);
						break;
						
					case SendBuffer.TYPE_SERVERMESSAGE:
						final BufferedMessage bm = (BufferedMessage)current.getData();
						sendPayload(bm);
				    	
				    	if (current.isAwaitReply()) {						    		
				    		lock.lock();
				    		// Wakes callers blocked in offerAndWaitIfNeeded only after the payload
				    		// has been written.
				    		condition.signalAll();
				    		lock.unlock();
						}	
						break;
						
					default:
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						Log.e("UVSConnectionSender", "invalid TYPE" + current.getType());
						break;
					}
					
					//Now we check network I/O is fine or not...
					timeoutChecker.stopCheck();
					if (current != null) {
						current.release();	//go back to pool
					}
				} catch (ProtocolException pe1) {		
					if (current != null) {
						current.release();	//go back to pool
					}
					timeoutChecker.stopCheck();
					errorListener.onError(1);					
				} catch (InterruptedException e) {
					if (current != null) {
						current.release();	//go back to pool
					}					
					timeoutChecker.stopCheck();
					return;
				}       		
        	}       		        	
        }     
    }

	public class BufferPool implements SendBuffer.BufferRecycler {
		/**
		 * Guarded by the synchronized obtain and release.
		 */
		LinkedList<SendBuffer> freeBuffers = new LinkedList<SendBuffer>();

		public BufferPool() {
					
		}
		
		public void preallocate() {
			for (int i = 0; i < 100; i++) {
				SendBuffer buffer = new SendBuffer(this);
				freeBuffers.add(buffer);
			}
		}		
		
		public synchronized SendBuffer obtain() {
			try {
				// When the list is empty a new buffer is made instead, and it joins the pool when
				// released, so the pool grows to match peak demand.
				SendBuffer result = freeBuffers.removeFirst();
				result.reset();		
				return result;
			}
			catch (NoSuchElementException e) {
				Log.e("UVSConnectionSender", "No free buffer, so add one");
				return new SendBuffer(this);				
			}
		}
		
		public synchronized void release(SendBuffer buffer) { 
			freeBuffers.add(buffer);
		}

		@Override
		public void recycle(SendBuffer buffer) {  
			release(buffer);
		}
	}

	@Override
	public void onTimeout(int id, String name) {
		// Any timeout is reported as code 0, whatever its id or name.
		errorListener.onError(0);		
	}
}
