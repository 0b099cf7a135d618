package com.dornero.uvs.core.jar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dornero.uvs.core.control.rotation.FreezeRotationLock;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.jar.DumpControl.DumpListener;
import com.dornero.uvs.core.jar.MediaShareHandler.ResponseSender;
import com.dornero.uvs.core.jar.ActivityWatcher.ActivityListener;
import com.dornero.uvs.core.jar.channel.AvChannel;
import com.dornero.uvs.core.jar.channel.AvChannel.AvChannelListener;
import com.dornero.uvs.core.jar.channel.Channel2;
import com.dornero.uvs.core.jar.channel.EntryChannel;
import com.dornero.uvs.core.jar.channel.EntryChannel.ChannelRequest;
import com.dornero.uvs.core.jar.channel.EntryChannel.EntryListener;
import com.dornero.uvs.core.jar.channel.EntryChannelInfoExchanger;
import com.dornero.uvs.core.jar.channel.EntryChannelInfoExchanger.ChannelInfoListener;
import com.dornero.uvs.core.utils.threads.KeepAliveThread;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the remote channel, AV channel, capture, dump, media share and activity
 * watcher, and it releases all of them in destroy().
 */
public class EntryEx implements DumpListener, ChannelInfoListener, AvChannelListener, ChannelRequest, EntryListener, EntryCallbacks, ResponseSender, ActivityListener {
    private int counter = 0;
    private EntryChannel remoteChannel = new EntryChannel(this, this, "Remote");
    private Context context = null;
    FramePool framePool = null;
    CaptureControl captureControl = null;
    DumpControl dumpControl = new DumpControl(this);
    ActivityWatcher inputRouter = new ActivityWatcher(this);
    AvChannel avChannel = new AvChannel("AV", 0, this);
    MediaShareHandler mediaShare;
    NotificationHelper notification;
    EntryChannelInfoExchanger channelInfoExchanger;

    @Override
    public void onInitResponse(Channel2.RemoteChannelInfo remoteChannelInfo) {
        // The remote channel opens only after the init response arrives with its info.
        remoteChannel.openWith(remoteChannelInfo);
    }

    private void loadLibrary(String uniqueDeviceID) {
        System.load(uniqueDeviceID);
    }

    private KeepAliveThread lock;

    /**
     * Takes the keep-alive lock first. The frame pool holds 5 buffers of 1024 * 512 = 524,288
     * bytes each. This method always returns true.
     */
    public boolean init(Context context, String packageName, String uniqueDeviceID) {
        lock = new KeepAliveThread(context, "ONCAR");
        lock.onStart();

        framePool = new FramePool(5, 1024 * 512);
        {
            // The context must be set before MediaShareHandler is built, because the handler
            // receives this.context.
            this.context = context;
            mediaShare = new MediaShareHandler(this, this, avChannel, this.context);
            notification = new NotificationHelper(context);
            inputRouter.setContext(context);
            channelInfoExchanger = new EntryChannelInfoExchanger(context, this);

            notification.showNotification(packageName);
            // register() runs before sendInitRequest(), so the listener is already in place when
            // the reply reaches onInitResponse.
            channelInfoExchanger.register();
            channelInfoExchanger.sendInitRequest(packageName);
        }
        return true;
    }

    public EntryChannel getRemoteChannel() {
        return remoteChannel;
    }

    /**
     * This method expects init() to have run, since channelInfoExchanger, notification and
     * mediaShare are dereferenced without null checks. Workers are stopped before their fields are
     * nulled. Callbacks that can still arrive afterwards check remoteChannel for null.
     */
    public void destroy() {
        channelInfoExchanger.unregister();
        notification.hideNotification();

        remoteChannel.close();
        if (captureControl != null) {
            captureControl.release();
        }
        inputRouter.stop();
        dumpControl.stopThread();
        mediaShare.stop();
        avChannel.disconnect();

        // releaseLock() can be called more than once, so an earlier onStopCapture() does no harm
        // here.
        releaseLock();

        framePool = null;
        mediaShare = null;
        rotationControl = null;

        dumpControl = null;
        inputRouter = null;
        captureControl = null;
        remoteChannel = null;
        context = null;

        avChannel = null;

        System.gc();
        // Example: with maxMemory 256 MiB and totalMemory 200 MiB, the gap is 58,720,256 bytes.
        // That is below 70,000,000, so the process exits.
        long availMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();

        if (availMemory < 70000000L) {
            System.exit(0);
        }

        //프로세스를 강제 종료시킨다. ( 전부 처리된 부분 )
        //최대 free memory와 현재 확보된 가용 free memory를 비교해서 70M 이 안되면 강제 process free를 시킨다.
    }

    /**
     * Lets the native side release what it holds for this object, through mNativeContext, when the
     * object is collected.
     */
    @Override
    protected void finalize() {
        native_finalize();
    }

    // Member variables accessed by the native code.
    private long mNativeContext = 0L;

    @Override
    public int getFramebuffer(ByteBuffer buffer, int offset, int width, int height, int quality) {
        return native_getFramebuffer(buffer, offset, width, height, quality);
    }

    @Override
    public void setCaptureInfo(int captureWidth, int captureHeight, int bitmapFormat) {
        native_setCaptureInfo(captureWidth, captureHeight, bitmapFormat);
    }

    /**
     * Stopping capture also drops the keep-alive lock.
     */
    @Override
    public void onStopCapture() {
        releaseLock();
    }


    public void addUsedBuffer(ByteBuffer buffer, int length) {

    }

    /**
     * System.load needs a full file path to the library, not a bare library name.
     */
    @Override
    public void initNative(String nativeLibPath) {
        loadLibrary(nativeLibPath);

        native_initFramebuffer();

        // A zero width or height is only logged. The same values are still sent to the remote side
        // below.
        if (native_getFramebufferWidthOrg() == 0 ||
                native_getFramebufferHeightOrg() == 0) {
            Log.e("EntryEx", "CANNOT initialize Framebuffer");
        }

        remoteChannel.sendIntPairCommand(native_getFramebufferWidthOrg(), native_getFramebufferHeightOrg());
        // After the original framebuffer size, the AV channel's index and name go out so the
        // remote side can connect to it.
        remoteChannel.sendIntStringRequest(avChannel.getIndex(), avChannel.getName());
    }

    @Override
    public void deinitFramebuffer() {
        native_deinitFramebuffer();
    }

    private native void native_setCaptureInfo(int captureWidth, int captureHeight, int bitmapFormat);

    private native void native_deinitFramebuffer();

    @Override
    public void captureFramebuffer(int captureWidth, int captureHeight, int rotation, int orientation, int captureType) {
        if (captureType == 0) {
            try {
                // When the pool has no free frame, dequeue throws NoSuchElementException and the
                // frame is dropped with a log line.
                FrameData data = framePool.dequeue();
                ByteBuffer m_buffer = data.getBuffer();
                int bufferSize = native_getFramebuffer(m_buffer, 0, captureWidth, captureHeight, orientation);

                // native method call is pre-requirement (writes to buffer directly)
                m_buffer.position(bufferSize);
                // Example: if native code wrote 40,000 bytes, position becomes 40000 and flip()
                // sets limit 40000 and position 0, so limit() is the byte count sent.
                m_buffer.flip(); // data size

                remoteChannel.sendSixIntRequest(captureWidth, captureHeight, rotation, orientation, captureType, m_buffer.limit(), data);
            } catch (NoSuchElementException e) {
                Log.e("EntryEx", "cannot get empty buffer");
            }

        } else if (captureType == 1) {
            mediaShare.setFramebuffer(captureWidth, captureHeight, orientation);

        } else {
            throw new UnsupportedOperationException("invalid framebuffer path");
        }
    }

    // native methods
    private native int native_getFramebuffer(ByteBuffer buffer, int offset, int width, int height, int quality);

    private native int native_getFramebufferCustom(ByteBuffer buffer, int bufferSize, int nOrientation, int w, int h, int count, int format, int type);

    private native void native_initFramebuffer();

    private native int native_getFramebufferWidth();

    private native int native_getFramebufferHeight();

    private native int native_getFramebufferWidthOrg();

    private native int native_getFramebufferHeightOrg();

    private native int native_getFramebufferRotation();

    private native void native_finalize();

    private native int native_test(ByteBuffer buffer);

    public native int native_jcompress(ByteBuffer src, int w, int h, int orientation, int quality, ByteBuffer dst, int dstCapacity);

    public native void native_jcreate(int stride, int receiver, int height);

    public native int native_getFramebufferToByteBuffer(ByteBuffer buff, int length, int count, int format);

    @Override
    public void onFramebufferConfig(int w, int h, int rotation, int bitmapFormat) {
        Log.i("EntryEx", "onFramebufferConfig " + w + ", " + h + ", r " + rotation);
        native_setCaptureInfo(w, h, rotation);
    }

    @Override
    public void setMediaShareHint(boolean b) {
        mediaShare.setHint(b);
    }

    @Override
    public void startCapture(long timestamp, int reserved1, int reserved2, int w, int h, int quality, int scale, int pixelFormat) {
        if (captureControl == null) {
            captureControl = new CaptureControl(this);
        }
        captureControl.capture(timestamp, reserved1, reserved2, w, h, quality, scale, pixelFormat);
    }

    @Override
    public void scheduleDump(int intervalMs) {
        dumpControl.scheduleDump(intervalMs);
    }

    @Override
    public void stopDump() {
        dumpControl.cancelDump();
    }

    @Override
    public void onDumpReady(String dump) {
        if (remoteChannel != null) {
            remoteChannel.sendTextRequest(dump);
        }
    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onMediaShareJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("media_share")) {
                mediaShare.handleCommand(obj.getJSONObject("media_share"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitRequest(long arg1, String arg2) {

    }

    @Override
    public void onText(String text) {

    }

    @Override
    public void onStream(int ch, int orientation, int width, int height, InputStream s) {
    }

    @Override
    public void onIntText(int arg1, String arg2) {

    }

    public void command(String command, String param1) {
    }

    public String commandAndResponse(String command, String param1) {
        return "test";
    }

    @Override
    public void onStreamFrame(long timestamp, int orientation, int width, int height, int bitmapFormat, int compressType, int quality, int fps, int bitrate, InputStream s) {
    }

    @Override
    public void onSize(int width, int height) {
    }

    @Override
    public void startRotation() {
        if (rotationControl == null) {
            rotationControl = new FreezeRotationLock(context);
        }
        rotationControl.init();
    }

    @Override
    public void stopRotation() {
        if (rotationControl != null) {
            rotationControl.release();
            rotationControl = null;
        }
    }

    @Override
    public void setRotation(int arg) {
        if (rotationControl != null) {
            rotationControl.lockRotation(arg);
        }
    }

    FreezeRotationLock rotationControl = null;

    @Override
    public void sendResponse(String text) {
        remoteChannel.sendHashRequest(text);
    }

    @Override
    public void onChannelConnected(AvChannel self) {

    }

    @Override
    public void onInputEvent(int event) {
        inputRouter.start(event);
    }

    @Override
    public void onInputStop() {
        inputRouter.stop();
    }

    @Override
    public void onActivityChanged(String pkgName, String actName) {
        if (remoteChannel != null) {
            remoteChannel.sendStringPair(pkgName, actName);
        }
    }


    public ByteBuffer getFreeBuffer() {
        return null;
    }

    public ByteBuffer getCaptureDestBuffer() {
        return null;
    }

    @Override
    public void onPair(String arg0, String arg1) {

    }

    private void releaseLock() {
        if (lock != null) {
            lock.onStop();
            lock = null;
        }
    }

    @Override
    public void setKeyboard(boolean showing, String imeOptions) {
        native_keyboard(showing, imeOptions);
    }

    @Override
    public void routeMessage(Channel2.RemoteChannelInfo info) {
        avChannel.handleConnectResult(info);
    }

    private native void native_keyboard(boolean showing, String imeOptions);

    public native int native_getFramebufferToBitmap(Bitmap frame, int size, int orientation, int quality);

    public int saveAsPNG(Bitmap bitmap, ByteBuffer buffer) {
        return 0;
    }

    public Bitmap getCaptureSourceBitmap(int width, int height) {
        return null;
    }
}
