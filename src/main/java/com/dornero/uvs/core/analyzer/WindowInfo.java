/*
 * Holds a mutable description of one on-screen component: its component type, bounds rectangle,
 * layer, priority, owning package, class and process names, an enabled flag, a before flag and an
 * integer state. Callers fill it through setters, and copyFrom lets subclasses or same-package
 * code take over another instance's values. toString renders enabled entries with detail that
 * depends on the type, and disabled ones as a short placeholder.
 */
package com.dornero.uvs.core.analyzer;

import android.graphics.Rect;
import android.text.TextUtils;

public class WindowInfo {
    private ScreenLayout.ComponentType type = ScreenLayout.ComponentType.UNKNOWN;
    /**
     * One Rect instance lives for the whole object; setBounds and copyFrom write into it rather
     * than replacing it, so a reference obtained from getBounds keeps reflecting later updates.
     */
    private Rect bounds = new Rect();
    private int layer = -1;
    private int priority = -1;
    private String packageName;
    private String className;
    private String processName;
    private boolean enabled;
    /**
     * No method here clears this flag. Once markBefore has run, or copyFrom has read a marked
     * instance, it stays true.
     */
    private boolean before = false;
    private int state = 0;


    public WindowInfo(final ScreenLayout.ComponentType type) {
        setType(type);
    }

    /**
     * Overwrites every field from other except before, which is ORed: if either this or other was
     * marked, the result stays marked. Bounds are copied by value into this object's own Rect.
     */
    protected void copyFrom(WindowInfo other) {
        type = other.type;
        bounds.set(other.bounds);
        layer = other.layer;
        priority = other.priority;
        packageName = other.packageName;
        className = other.className;
        processName = other.processName;
        state = other.state;
        enabled = other.enabled;
        before = before || other.before;
    }

    public void setType(ScreenLayout.ComponentType type) {
        this.type = type;
    }

    public ScreenLayout.ComponentType getType() {
        return type;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }



    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    /**
     * A null argument leaves the current bounds unchanged instead of throwing.
     */
    public void setBounds(Rect bounds) {
        if (bounds == null) {
            return;
        }
        this.bounds.set(bounds);
    }

    /**
     * Returns the internal Rect itself, so changes the caller makes to it alter this object's
     * bounds.
     */
    public Rect getBounds() {
        return bounds;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }


    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append(type.getLabel());
        builder.append(" : ");
        if (isEnabled()) {
            if (type == ScreenLayout.ComponentType.Application) {
                builder.append(packageName);
                if (!TextUtils.isEmpty(className)) {
                    builder.append("(");
                    builder.append(className);
                    builder.append(")");
                }
                builder.append("/");
                builder.append(processName);
                builder.append(" ");
            } else if (type == ScreenLayout.ComponentType.CustomPopup || type == ScreenLayout.ComponentType.PIP) {
                builder.append(packageName);
                if (!TextUtils.isEmpty(className)) {
                    builder.append("(");
                    builder.append(className);
                    builder.append(")");
                }
                builder.append(" ");
            }
            builder.append(bounds);
            if(before){
                builder.append("\tbefore");
            }
        } else {
            builder.append("_ ");
        }

        return builder.append("}").toString();
    }


    public String getTypeName() {
        return type.name();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void markBefore(){
        before = true;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
