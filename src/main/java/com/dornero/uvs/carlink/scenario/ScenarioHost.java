/*
 * Callbacks a scenario screen provides to the scenario code; ScenarioContext.setState calls
 * shouldReport to decide whether a newly set state's name is sent to the engine control.
 */
package com.dornero.uvs.carlink.scenario;

import android.app.Dialog;
import android.content.Intent;

public interface ScenarioHost {
    Intent getSourceIntent();

    void resumeScenario();

    Dialog createDialog(int aId);

    void setSourceParams(int aId, Intent aIntent, int aRequestCode);

    void prepareDialog(int aId, Dialog aDialog);

    void pauseScenario();

    void removeListeners();

    void onFinish();

    void onManufacturerButtonClicked();

    void onReset();

    void addListeners();

    void exitScenario();

    /**
     * Called with the state being entered, before that state's onStateEnter runs.
     */
    boolean shouldReport(ScenarioState aState);

    boolean isDialogShowing();
}
