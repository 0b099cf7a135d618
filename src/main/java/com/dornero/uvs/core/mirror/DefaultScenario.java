/*
 * Supplies a mirroring scenario that reacts to nothing. Every MirrorScenario callback is
 * overridden with an empty body, so presentation readiness, block state, top package, orientation,
 * safe-driving, lock, call, mode and refresh events are all ignored. Its toString text reports
 * that mirroring is not used.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.view.Display;

import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.safedriving.BlockState;

public class DefaultScenario extends MirrorScenario {
    @Override
    public String toString() {
        return "for DEFAULT : do not use Mirroring scenario";
    }

    @Override
    public void release() { }

    @Override
    public void onPresentationReady(Display targetDisplay, Context presentationContext, PresentationHost presentation) { }

    @Override
    public void onScreenStateChanged(BlockState enabled) { }

    @Override
    public void onTopPackageChanged(String topPackage) { }

    @Override
    public void onOrientationChanged(int orientation) { }

    @Override
    public void onSafeDrivingChanged(boolean enabled) { }

    @Override
    public void onLockStateChanged(int state) { }

    @Override
    public void onCallActiveChanged(boolean enabled) { }

    @Override
    public void onModeChanged(int mode) { }

    @Override
    public void onRefresh(boolean created) { }
}
