/*
 * Holds the current scenario state and forwards each scenario event to it, doing nothing while no
 * state is set. The paused flag starts true, so setState is ignored until resume() runs; pause()
 * sets it again and calls onStateLeave on the current state, which stays current. setState swaps
 * in the new state, calls onStateExit on the old one, lets the host decide whether the new state's
 * name goes to the engine control, and finally enters the new state. All but a few methods are
 * synchronized on this object, so a state change and forwarded events do not interleave.
 */
package com.dornero.uvs.carlink.scenario;

import android.util.Log;

import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.utils.UVSEngineControl;

public class ScenarioContext implements ScenarioState {
    /**
     * Only setState reads this flag; forwarded events still reach the current state while paused.
     */
    boolean paused = true;
    private ScenarioHost host;
    private UVSEngineControl engineControl;
    private ScenarioState currentState = null;
    private ScenarioState previousState = null;

    /**
     * Host and engine control are stored as given; setState uses the host for shouldReport and the
     * engine control for reporting.
     */
    ScenarioContext(ScenarioHost aHost, UVSEngineControl aEngineControl) {
        host = aHost;
        this.engineControl = aEngineControl;
    }

    /**
     * Clears both states without calling onStateExit or onEngineConnect on them, and leaves the paused flag
     * unchanged.
     */
    public synchronized void reset() {
        previousState = null;
        currentState = null;
    }

    public synchronized void setState(ScenarioState aState) {
        if (paused) {
            Log.e("ui-sce-cxt", "setState : paused!!");
            return;
        }
        // Identity check: setting the current instance again runs no onStateExit, report or onStateEnter.
        if (currentState == aState) {
            Log.e("ui-sce-cxt", "setState : same state ~ ignore");
            return;
        }
        // Fields are switched before onStateExit runs, so getState() inside the old state's onStateExit
        // already returns the new state.
        previousState = currentState;
        currentState = aState;
        // Null on the first setState after construction or reset(), so no exit call is made.
        if (previousState != null)
            previousState.onStateExit();
        // The reported UVSScenarioState carries only the new state's name, with a null
        // description.
        if (host.shouldReport(aState)) {
            UVSScenarioState state = new UVSScenarioState();
            state.setNameAndDescription(aState.getName(), null);
            engineControl.setScenarioState(state);
        }
        // Calls this class's onStateEnter, which enters the new state last, after the old state's
        // exit and the report.
        onStateEnter();
    }

    public synchronized void pause() {
        paused = true;
        // Calls onStateLeave, not onStateExit, so the current state keeps its place and receives
        // events again after resume().
        onStateLeave();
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
    public void onStateEnter() {
        // Not synchronized itself; setState reaches it while holding the lock.
        if (currentState != null)
            currentState.onStateEnter();
    }

    @Override
    public void onStateExit() {
        // Always throws UnsupportedOperationException, since setState calls onStateExit only on
        // the states it holds.
        throw new UnsupportedOperationException("???");
    }

    @Override
    public void onStateLeave() {
        // Not synchronized itself; pause() reaches it while holding the lock.
        if (currentState != null)
            currentState.onStateLeave();
    }

    @Override
    public synchronized void onEngineConnect() {
        if (currentState != null)
            currentState.onEngineConnect();
    }

    @Override
    public synchronized void onEngineCheck() {
        if (currentState != null)
            currentState.onEngineCheck();
    }

    @Override
    public synchronized void onNetworkEnabled() {
        // This and the other forwarding methods below call the current state's matching method,
        // passing arguments through unchanged.
        if (currentState != null) {
            logTransition(currentState, "onNetworkEnabled");
            currentState.onNetworkEnabled();
        }
    }

    @Override
    public synchronized void onNetworkFailed(){
        if(currentState != null) {
            currentState.onNetworkFailed();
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
    public synchronized void onBatteryWarningYes(boolean aNoMorePopup) {
        if (currentState != null)
            currentState.onBatteryWarningYes(aNoMorePopup);
    }

    @Override
    public synchronized void onBatteryWarningNo(boolean aNoMorePopup) {
        if (currentState != null)
            currentState.onBatteryWarningNo(aNoMorePopup);
    }

    @Override
    public synchronized void onWaitingGuideOk(boolean aNoMorePopup) {
        if (currentState != null)
            currentState.onWaitingGuideOk(aNoMorePopup);
    }

    @Override
    public synchronized void onUvsConnect() {
        if (currentState != null) {
            logTransition(currentState, "onUVSConnect");
            currentState.onUvsConnect();
        }
    }

    @Override
    public synchronized void onUvsDisconnect(int aReason) {
        if (currentState != null) {
            logTransition(currentState, "onUVSDisconnect");
            currentState.onUvsDisconnect(aReason);
        }
    }

    @Override
    public synchronized void onUvsTimeout() {
        if (currentState != null) {
            logTransition(currentState, "onUVSTimeout");
            // null 아닐때~
            currentState.onUvsTimeout();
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
    public synchronized void onManufacturerButtonClicked() {
        if (currentState != null)
            currentState.onManufacturerButtonClicked();
    }

    @Override
    public synchronized void onAoaAttached(String aManufacturer, String aModel) {
        if (currentState != null)
            currentState.onAoaAttached(aManufacturer, aModel);
    }

    @Override
    public synchronized void onAoaDetached() {
        if (currentState != null)
            currentState.onAoaDetached();
    }

    /**
     * Has an empty body, so the calls in the forwarding methods produce no output.
     */
    private void logTransition(ScenarioState aState, String aMethod) {
        // transition logging is disabled
    }
}
