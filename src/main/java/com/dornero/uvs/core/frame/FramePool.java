package com.dornero.uvs.core.frame;

import com.dornero.uvs.core.framebuffer.FrameBuffer;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Pool of frames, kept in a queue of free frames and a queue of filled frames
 */
public class FramePool {

    private FrameBuffer.FrameSink listener;
    private LinkedList<FrameData> freeFrames;
    private LinkedList<FrameData> filledFrames;

    private int frameCount;
    private int frameSize;


    /**
     * Constructor for the Frame Pool
     *
     * @param count      Number of frames in the Frame Pool
     * @param frameSize  Size of the frame
     */
    public FramePool(int count, int frameSize) {
        frameCount = count;
        this.frameSize = frameSize;
        freeFrames = new LinkedList<FrameData>();
        filledFrames = new LinkedList<FrameData>();
        // All frames are allocated up front and the pool never creates more, so memory is bounded
        // at count times frameSize.
        for (int i = 0; i < frameCount; i++) {
            freeFrames.add(new FrameData(frameSize, this));
        }
    }


    public synchronized void recycle(FrameData frameData) {
        freeFrames.add(frameData);
    }

    public synchronized FrameData acquireLatest() {
        FrameData ret = null;
        if (filledFrames.isEmpty()) {
            throw new NoSuchElementException(" No filled framebuffer ");
        }
        // Only the newest filled frame goes to the caller; older ones return to the free queue, so
        // stale frames are skipped.
        ret = filledFrames.pollLast();
        freeFrames.addAll(filledFrames);
        filledFrames.clear();
        return ret;
    }

    public synchronized void recycleFilled() {
        freeFrames.addAll(filledFrames);
        filledFrames.clear();
    }

    public synchronized void submit(FrameData filledFrame) {
        filledFrames.add(filledFrame);
        if (listener != null) {
            listener.onFrameAvailable();
            // The sink is one-shot: it is notified once, while the pool lock is held, and must
            // register again for the next frame.
            listener = null;
        }
    }

    /**
     * Takes a free frame, or the oldest filled frame if none is free, and clears it
     *
     * @return Returns a Frame
     */
    public synchronized FrameData dequeue() {
        FrameData fi = null;
        if (freeFrames.isEmpty()) {
            // With no free frame, the oldest filled frame is reused, so a slow consumer loses
            // frames rather than blocking the producer.
            fi = filledFrames.pollFirst();
        } else {
            fi = freeFrames.pollFirst();
        }
        if (fi == null) {
            throw new NoSuchElementException(" No free or filled framebuffer ");
        }
        fi.clearBuffer();
        return fi;
    }

    /**
     * Registers a sink to be notified when a frame is filled, unless a filled frame is already available
     *
     * @param sink the sink to notify
     * @return true if a filled frame is already available, in which case the sink is not registered
     */
    public synchronized boolean registerSink(FrameBuffer.FrameSink sink) {
        boolean hasFilled = false;
        if (!filledFrames.isEmpty()) {
            // Returning true also drops any sink registered earlier.
            hasFilled = true;
            listener = null;
        } else
            listener = sink;
        return hasFilled;
    }
}
