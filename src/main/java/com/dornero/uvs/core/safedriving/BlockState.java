/*
 * Holds one restriction result: whether to block the whole screen or a rectangle, whether it is
 * active, and where the keyboard sits. Instances come only from obtain, which pops a linked free
 * list under POOL_LOCK or allocates a new one. copyOf fills an instance from another.
 * getBlockLevel reduces the flags to one number, and equals and hashCode compare the same seven
 * values, leaving the pool fields out.
 */
package com.dornero.uvs.core.safedriving;

import android.graphics.Rect;

/**
 * Holds restriction details (full-screen vs partial bounds, keyboard state). Supports pooled reuse.
 */
public class BlockState {

    private static final Object POOL_LOCK = new Object();
    /**
     * Head of the free list linked through nextPooled. Here it, poolSize and the links are changed
     * only under POOL_LOCK.
     */
    private static BlockState poolHead;
    private static int poolSize;
    private boolean fullScreenBlock = false;
    private boolean partialBlock = false;
    private Rect partialBounds = new Rect();
    private boolean active = false;
    private boolean keyboardShowing;
    private boolean keyboardFloating;
    private Rect keyboardBounds = new Rect();
    private BlockState nextPooled;
    private boolean recycled;

    private BlockState() {
        reset();
    }

    /**
     * Copies the Rects by value with set, so the copy shares no Rect with the source. Pool fields
     * are not copied.
     */
    private void copyFrom(BlockState source) {
        fullScreenBlock = source.fullScreenBlock;
        partialBlock = source.partialBlock;
        partialBounds.set(source.partialBounds);
        active = source.active;
        keyboardShowing = source.keyboardShowing;
        keyboardFloating = source.keyboardFloating;
        keyboardBounds.set(source.keyboardBounds);
    }

    private void reset() {
        fullScreenBlock = false;
        partialBlock = false;
        partialBounds.setEmpty();
        keyboardShowing = false;
        keyboardFloating = false;
        keyboardBounds.setEmpty();
        active = false;
    }

    public BlockState copy(){
        return copyOf(this);
    }


    public static BlockState copyOf(BlockState source) {
        BlockState clone = obtain();
        clone.copyFrom(source);
        return clone;
    }

    /**
     * A pooled instance comes back holding its old field values, because reset is not called here.
     * copyOf overwrites all seven of them.
     */
    public static BlockState obtain() {
        synchronized (POOL_LOCK) {
            if (poolHead != null) {
                BlockState pooled = poolHead;
                poolHead = poolHead.nextPooled;
                poolSize--;
                pooled.nextPooled = null;
                pooled.recycled = false;
                return pooled;
            }
            return new BlockState();
        }
    }

    public boolean isFullScreenBlocked() {
        return this.fullScreenBlock;
    }

    public void setFullScreenBlock(boolean fullScreenBlock) {
        this.fullScreenBlock = fullScreenBlock;
    }

    /**
     * Copies the argument into the held Rect, so later changes to the argument do not leak in. A
     * null Rect throws.
     */
    public void setPartialBlock(boolean partialBlock, Rect partialBounds) {
        this.partialBlock = partialBlock;
        this.partialBounds.set(partialBounds);
    }

    public boolean isPartialBlocked() {
        return this.partialBlock;
    }

    /**
     * Returns the held Rect itself, so changing it changes this state and its hash.
     */
    public Rect getPartialRect() {
        return this.partialBounds;
    }

    /**
     * Unlike getBlockLevel, this ignores active.
     */
    public boolean isBlocked() {
        return this.fullScreenBlock || this.partialBlock;
    }

    /**
     * Keyboard outranks full screen, which outranks partial, and an inactive state always gives 0.
     * For example, active with keyboardShowing and fullScreenBlock both true gives 3.
     */
    public int getBlockLevel() {
        int blockType = 0;
        if (this.active) {
            if(this.keyboardShowing){
                blockType = 3; // keyboard
            }else if (this.fullScreenBlock) {
                blockType = 2; // full screen
            } else if (this.partialBlock) {
                blockType= 1; // partial
            }
        }
        return blockType;
    }

    /**
     * Returns true only when the value actually changed.
     */
    public boolean setActive(boolean activation) {
        boolean changed = this.active != activation;
        this.active = activation;
        return changed;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        if (this == o) return true;

        BlockState srentry = (BlockState) o;

        if(srentry.partialBlock != partialBlock) return false;
        if(srentry.fullScreenBlock != fullScreenBlock) return false;
        if(srentry.active != active) return false;

        if(srentry.keyboardShowing != keyboardShowing) return false;
        if(srentry.keyboardFloating != keyboardFloating) return false;

        if(!srentry.keyboardBounds.equals(keyboardBounds)){
            return false;
        }

        if(!srentry.partialBounds.equals(partialBounds)){
            return false;
        }


        return true;
    }

    @Override
    public int hashCode() {
        int result = partialBlock ? 1 : 0;
        result = 31 * result + (fullScreenBlock ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (keyboardShowing ? 1 : 0);
        result = 31 * result + (keyboardFloating ? 1 : 0);
        result = 31 * result + keyboardBounds.hashCode();
        result = 31 * result + partialBounds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("sdri=[");
        sb.append("active=").append(active);
        sb.append(", fullScreenBlock=").append(fullScreenBlock);
        sb.append(", partialBlock=").append(partialBlock);
        if(partialBlock){
            sb.append("(").append(partialBounds).append(")");
        }
        sb.append(", keyboardShowing=").append(keyboardShowing);
        if(keyboardShowing){
            sb.append("( Floating=").append(keyboardFloating);
            sb.append(", ").append(keyboardBounds).append(")");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Copies the bounds even when show is false, so the rectangle is kept and equals still
     * compares it.
     */
    public void setKeyboardShowing(boolean show, Rect b) {
        this.keyboardShowing = show;
        this.keyboardBounds.set(b);
    }

    public void setKeyboardFloating(boolean b) {
        keyboardFloating = b;
    }

    public boolean isKeyboardFloating() {
        return keyboardFloating;
    }

    public boolean isKeyboardShowing() {
        return this.keyboardShowing;
    }

    public Rect getKeyboardRect() {
        return keyboardBounds;
    }
}
