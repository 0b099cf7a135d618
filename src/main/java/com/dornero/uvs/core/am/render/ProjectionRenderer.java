/*
 * Renders a MediaProjection virtual display into the GL scene through an external (OES) texture.
 * setupVirtualDisplay backs the display with a SurfaceTexture on that texture, so captured frames
 * arrive as texture images. setRegion installs a MirrorWindow, and applyCropRect turns a rect in
 * display pixels into a zoom transform. Each draw latches the newest frame and draws it into the
 * region's content rect. When the region has a dest rect, the crop rect is drawn again into that
 * area and the source-rect transform is restored afterwards. Subclasses set the region and notify
 * the frame listener.
 */
package com.dornero.uvs.core.am.render;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.drawer.FrameDrawer;
import com.dornero.uvs.core.am.util.TextureUtils;
import com.dornero.uvs.core.am.shader.TextureExternalProgram;
import com.dornero.uvs.core.utils.DeviceUtil;

/**
 * Projection 관제화면을 OPENGL 로 렌더링  처리
 *
 * renderNode를 상속받으며 위치, 크기에 따른 렌더링처리
 */
public class ProjectionRenderer extends BaseRenderer {


    public enum DisplayEvent {
        DISPLAY_ADDED,
        DISPLAY_REMOVED,
        DISPLAY_CHANGED
    }


    /**
     * Density passed to createVirtualDisplay.
     */
    private int densityDpi = 160;

    protected int width, height;
    protected String name;
    protected String logTag = "am-mvd";
    private boolean suspended = false;


    protected VirtualDisplay virtualDisplay;

    private Surface surface;
    private SurfaceTexture surfaceTexture;

    private Rect contentRect;
    private int textureId;
    private float[] textureMatrix = new float[16];


    private FrameListener frameListener;
    protected MediaProjection projection;

    private MirrorWindow region;
    private FrameDrawer frameBlender;

    private boolean premultiplied = false;
    private TextureExternalProgram oesProgram;



    public interface FrameListener {
        void onFrameReady(String displayId, MirrorWindow region);
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public FrameListener getFrameListener() {
        return frameListener;
    }

    public MirrorWindow getCurrentRegion() {
        return region;
    }



    public ProjectionRenderer(Context context, MediaProjection projection) {
        super(context);

        this.projection = projection;

        premultiplied = DeviceUtil.GalaxyA315Check.isA315();
        frameBlender = new FrameDrawer();

        oesProgram = new TextureExternalProgram(context);
        textureId = TextureUtils.createExternalTexture();

        Matrix.setIdentityM(textureMatrix, 0);

    }

    @Override
    public void draw() {
        if (!isIdle()) return;

        updateMatrix();
        if(region==null) {
            Log.e(logTag, String.format("draw! set window first!!!"));
            return;
        }

        // Needs setupVirtualDisplay to have run, and must be called on the thread whose GL context
        // owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);

        if (viewport != null) {
            // Converts the top-down content rect to GL's bottom-up origin. Example: viewport
            // height 1000, content top 100, height 300 gives ty 600.
            int tx = viewport.left + contentRect.left;
            int ty = viewport.height() - ( contentRect.top + contentRect.height());
            int sw = contentRect.width();
            int sh = contentRect.height();
            glViewport(tx, ty, sw, sh);
        }

        oesProgram.use();
        oesProgram.draw(finalMatrix, textureMatrix, textureId);
        frameBlender.setProgram(oesProgram);

        if (premultiplied) glBlendFunc(GL_ONE, GL_ONE);
        else glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        glEnable(GL_BLEND);
        frameBlender.draw();
        glDisable(GL_BLEND);

        // Second pass: the crop area is enlarged into the dest rect, drawn over the first pass.
        if (region.hasDestRect()) {
            Rect dest = region.getDestRect();
            Rect crop = region.getCropRect();
            Rect vp = viewport;
            if(dest == null) return;

            applyCropRect(crop);

            // Forces finalMatrix to be rebuilt with the crop transform, even when crop is null and
            // no new transform was set.
            dirty = true;
            updateMatrix();

            if (viewport != null) {
                // The dest rect is flipped to the bottom-up origin against the viewport height.
                glViewport(dest.left, viewport.height() - dest.bottom, dest.width(), dest.height());
            }

            oesProgram.use();
            oesProgram.draw(finalMatrix, textureMatrix, textureId);
            frameBlender.setProgram(oesProgram);

            if (premultiplied)  glBlendFunc(GL_ONE, GL_ONE);
            else  glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

            glEnable(GL_BLEND);
            frameBlender.draw();
            glDisable(GL_BLEND);

            // 원래 viewport, crop 복원
            viewport = vp;
            // Restores the source-rect transform so the next frame's first pass matches setRegion;
            // dirty makes the next updateMatrix rebuild it.
            applyCropRect(region.getSourceRect());

            dirty = true;
        }
    }

    @Override
    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        frameListener = null;
    }



    @Override
    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
       this.suspended = suspended;

    }

    protected void setupVirtualDisplay(String name, int width, int height, int flags) {

        this.logTag = "am-mvd." + name;

        this.name = name;
        this.width = width;
        this.height = height;

        // Frames the projection writes into surface become images of textureId; the buffer is
        // sized to the display.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);

        virtualDisplay =
                projection.createVirtualDisplay(
                        name, width, height, densityDpi, flags, surface, null, null);
    }

    public void setRegion(MirrorWindow region) {

        // The change check runs before the field is replaced; an unchanged region keeps its
        // current transform.
        boolean changed = !region.isSame(this.region);
        this.region = region;
        this.contentRect = region.getContentRect();
        if(changed) {
            applyCropRect(region.getSourceRect());
        }
    }

    @Override
    public MirrorWindow getRegion() {
        return region;
    }

    private void applyCropRect(Rect crop) {
        if (crop == null) return;

        RectF rectF = new RectF(crop);
        RectF screen = new RectF(0, 0, width, height);

        float[] matrix = new float[16];

        // Scales the crop up to fill the display and moves its centre to the origin. Example:
        // display 1000x1000, crop (0,0)-(500,500): scale 2, ndcX −0.5, ndcY 0.5. A vertex is first
        // shifted by (0.5, −0.5) and then doubled.
        float scaleX = screen.width() / rectF.width();
        float scaleY = screen.height() / rectF.height();

        float wx = rectF.left + rectF.width() / 2.0f;
        float wy = rectF.top + rectF.height() / 2.0f;

        float ndcX = wx * (2.0f / screen.width()) - 1;
        float ndcY = (screen.height() - wy)  * (2.0f / screen.height()) - 1;


        Matrix.setIdentityM(matrix, 0); // 단위행렬 초기화

        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1.0f);
        Matrix.translateM(matrix, 0, -ndcX, -ndcY, 0); // 점과 화면의 중심이 일치하도록 이동


        setTransform(matrix);

    }

    @Override
    public String toString() {
        return String.format("[name:%s]", name);
    }
}
