package com.dornero.uvs.carlink.scenario;

import android.util.Log;

import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.utils.UVSEngineControl;

/**
 * Holds the current scenario state and forwards every event to it; events that arrive with no
 * current state are dropped.
 */
public class ScenarioContext implements ScenarioState {
    /**
     * Starts paused, so setState calls are dropped until resume() is called.
     */
    boolean paused = true;
    private ScenarioHost host;
    private UVSEngineControl engineControl;
    private ScenarioState currentState = null;
    private ScenarioState previousState = null;

    ScenarioContext(ScenarioHost aHost, UVSEngineControl aEngineControl) {
        host = aHost;
        this.engineControl = aEngineControl;
    }

    /**
     * Clears both states without calling onExit or onDestroy on them, and leaves the paused flag
     * unchanged.
     */
    public synchronized void reset() {
        previousState = null;
        currentState = null;
    }

    public synchronized void setState(ScenarioState aState) {
        // Transitions requested while paused are discarded, not queued.
        if (paused) {
            Log.e("ui-sce-cxt", "setState : paused!!");
            return;
        }
        // Identity check: setting the current instance again runs no onExit, report or onShow.
        if (currentState == aState) {
            Log.e("ui-sce-cxt", "setState : same state ~ ignore");
            return;
        }
        // Fields are switched before onExit runs, so getState() inside the old state's onExit
        // already returns the new state.
        previousState = currentState;
        currentState = aState;
        if (previousState != null)
            previousState.onExit();
        if (host.shouldReport(aState)) {
            UVSScenarioState state = new UVSScenarioState();
            state.setNameAndDescription(aState.getName(), null);
            engineControl.setScenarioState(state);
        }
        // The new state is shown only after the old one has exited and the engine has been told.
        onShow();
    }

    /**
     * Hides the current state but keeps it; resume() does not show it again.
     */
    public synchronized void pause() {
        paused = true;
        onHide();
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized ScenarioState getState() {
        return currentState;
    }

    @Override
    public String getName() {
        return "ui-sce-context";
    }

    @Override
    public void onShow() {
        if (currentState != null)
            currentState.onShow();
    }

    @Override
    public void onExit() {
        // Only contained states are exited, from setState; the context itself never is.
        throw new UnsupportedOperationException("???");
    }

    @Override
    public void onHide() {
        if (currentState != null)
            currentState.onHide();
    }

    @Override
    public synchronized void onDestroy() {
        if (currentState != null)
            currentState.onDestroy();
    }

    @Override
    public synchronized void onBackPressed() {
        if (currentState != null)
            currentState.onBackPressed();
    }

    @Override
    public synchronized void onNetworkEnabled() {
        if (currentState != null) {
            logTransition(currentState, "onNetworkEnabled");
            currentState.onNetworkEnabled();
        }
    }

    @Override
    public void onTick(){
        if(currentState != null) {
            currentState.onTick();
        }
    }

    @Override
    public synchronized void onNetworkDisabled(int aReason) {
        if (currentState != null) {
            logTransition(currentState, "onNetworkDisabled");
            currentState.onNetworkDisabled(aReason);
        }
    }

    @Override
    public synchronized void onAudioFocusChanged(boolean aChanged) {
        if (currentState != null)
            currentState.onAudioFocusChanged(aChanged);
    }

    @Override
    public synchronized void onMicStateChanged(boolean aInUse) {
        if (currentState != null)
            currentState.onMicStateChanged(aInUse);
    }

    @Override
    public synchronized void onScreenStateChanged(boolean aOn) {
        if (currentState != null)
            currentState.onScreenStateChanged(aOn);
    }

    @Override
    public synchronized void onUVSConnect() {
        if (currentState != null) {
            logTransition(currentState, "onUVSConnect");
            currentState.onUVSConnect();
        }
    }

    @Override
    public synchronized void onUVSDisconnect(int aReason) {
        if (currentState != null) {
            logTransition(currentState, "onUVSDisconnect");
            currentState.onUVSDisconnect(aReason);
        }
    }

    @Override
    public synchronized void onUVSTimeout() {
        if (currentState != null) {
            logTransition(currentState, "onUVSTimeout");
            // null 아닐때~
            currentState.onUVSTimeout();
        }
    }

    @Override
    public synchronized void onSourceDirectStart() {
        if (currentState != null) {
            logTransition(currentState, "onSourceDirectStart");
            currentState.onSourceDirectStart();
        }
    }

    @Override
    public synchronized void onSourceDirectStop() {
        if (currentState != null)
            currentState.onSourceDirectStop();
    }

    @Override
    public synchronized void onSourceChanged(String aType, String aName) {
        if (currentState != null)
            currentState.onSourceChanged(aType, aName);
    }

    @Override
    public synchronized void onSourceReady() {
        if (currentState != null)
            currentState.onSourceReady();
    }

    private void logTransition(ScenarioState aState, String aMethod) {
        // transition logging is disabled
    }
}
