/*
 * Carries one mirroring scene: two rectangles plus id, rotation, quality and a flag. It converts
 * to a base64 string of Java serialization and back, so it can travel as a text parameter. Rect is
 * not serializable, so each rectangle is kept in a transient Rect for use and copied into a
 * RectData twin inside encode, which decode reverses. The copy constructor duplicates the Rects by
 * value, while the setters keep the caller's Rect itself.
 */
package com.dornero.uvs.core.mediashare;

import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class MirroringInfo implements Serializable {

    /**
     * Java serialization skips this field, so encode copies it into boundsData first.
     */
    private transient Rect bounds = new Rect();
    private RectData boundsData = new RectData();

    private transient Rect mirrorBounds = new Rect();
    private RectData mirrorBoundsData = new RectData();

    private int remoteMirrorValue = 0;
    private int remoteSize = 0;
    private int quality = 0;

    private boolean oldFlag = false;

    private int id;

    public MirroringInfo() {
        // A fresh info starts with bounds 0,0,480,800 and empty mirror bounds.
        bounds.set(0, 0, 480, 800);
    }

    /**
     * The Rects are copied by value, so later changes to cpy's rectangles do not show here. The
     * RectData twins start empty, and encode refreshes them before writing.
     */
    public MirroringInfo(MirroringInfo cpy) {
        id = cpy.id;
        bounds.set(cpy.bounds);
        mirrorBounds.set(cpy.mirrorBounds);

        remoteMirrorValue = cpy.remoteMirrorValue;
        remoteSize = cpy.remoteSize;
        quality = cpy.quality;

        oldFlag = cpy.oldFlag;
    }

    private static void toData(Rect rc, RectData rdata) {
        rdata.left = rc.left;
        rdata.right = rc.right;
        rdata.bottom = rc.bottom;
        rdata.top = rc.top;
    }

    private static void fromData(RectData rdata, Rect rc) {
        rc.left = rdata.left;
        rc.right = rdata.right;
        rc.top = rdata.top;
        rc.bottom = rdata.bottom;
    }

    public MirroringInfo copy() {
        return new MirroringInfo(this);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stores the given Rect itself, so changes the caller makes afterwards are seen here.
     */
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setMirrorBounds(Rect mb) {
        mirrorBounds = mb;
    }

    public void setRemoteMirrorValue(int rmv) {
        remoteMirrorValue = rmv;
    }

    public void setSourceRotation(int rotation) {
        remoteSize = rotation;
    }

    public void setOld(boolean og) {
        oldFlag = og;
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getMirrorBounds() {
        return mirrorBounds;
    }

    public int getRemoteMirrorValue() {
        return remoteMirrorValue;
    }

    public int getSourceRotation() {
        return remoteSize;
    }

    public int getId() {
        return id;
    }

    public boolean isOld() {
        return oldFlag;
    }

    /**
     * Compares only the main bounds; id, mirror bounds and the other fields are ignored.
     */
    public boolean sameBounds(MirroringInfo tgt) {
        return bounds.equals(tgt.bounds);
    }

    @Override
    public String toString() {
        return "msi=[id=" + id + ", P=(" + bounds + "), M=(" + mirrorBounds
                + "), Rm=" + remoteMirrorValue + "), Rs=" + remoteSize
                + ", Q=" + quality + ", old=" + oldFlag + "]";
    }

    /**
     * Syncs both Rects into their RectData twins before writing, so the stream holds the current
     * coordinates. NO_WRAP keeps the result on one line, and an IOException returns null.
     */
    public static String encode(MirroringInfo ms) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream output = new ObjectOutputStream(bos);
            toData(ms.bounds, ms.boundsData);
            toData(ms.mirrorBounds, ms.mirrorBoundsData);
            output.writeObject(ms);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Class resolution accepts only MirroringInfo and RectData; any other class fails with
     * InvalidClassException, which the IOException handler turns into null. Deserialization skips
     * field initializers, so the transient Rects arrive null and are rebuilt from the RectData
     * twins. Any IOException or missing class returns null.
     */
    public static MirroringInfo decode(String ms) {
        byte[] bytes = Base64.decode(ms, Base64.NO_WRAP);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream input;
        try {
            input = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(MirroringInfo.class.getName()) && !name.equals(RectData.class.getName())) {
                        throw new InvalidClassException(name, "unexpected class in mirroring info");
                    }
                    return super.resolveClass(desc);
                }
            };

            MirroringInfo info = (MirroringInfo) input.readObject();
            info.bounds = new Rect();
            info.mirrorBounds = new Rect();

            fromData(info.boundsData, info.bounds);
            fromData(info.mirrorBoundsData, info.mirrorBounds);

            return info;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializable holder of a Rect's four edges, filled by toData and read by fromData.
     */
    public final static class RectData implements Serializable {
        int left, right, top, bottom;
    }
}
