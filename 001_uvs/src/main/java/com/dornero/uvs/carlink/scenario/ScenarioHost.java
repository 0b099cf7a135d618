package com.dornero.uvs.carlink.scenario;

import android.app.Dialog;
import android.content.Intent;

public interface ScenarioHost {
    Intent createIntent();

    void finishScenario();

    Dialog createDialog(int aId);

    void startActivityForResult(int aId, Intent aIntent, int aRequestCode);

    void showDialog(int aId, Dialog aDialog);

    void refreshUi();

    void onResumeUi();

    void onFinish();

    void onCancel();

    void onReset();

    void hideAll();

    void dismissAll();

    /**
     * Asked by ScenarioContext.setState on each accepted transition; true sends the new state's
     * name to the engine.
     */
    boolean shouldReport(ScenarioState aState);

    boolean isDialogShowing();
}
