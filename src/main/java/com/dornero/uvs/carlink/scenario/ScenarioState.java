package com.dornero.uvs.carlink.scenario;

/**
 * One step of the CarLink scenario. ScenarioContext holds the current state and forwards each
 * event to it; CarLinkScenario.DefaultScenarioState gives every hook a default.
 */
public interface ScenarioState {
    String getName();

    void onStateEnter();

    void onStateLeave();

    void onStateExit();

    void onEngineConnect();

    void onEngineCheck();

    void onNetworkEnabled();

    void onNetworkFailed();

    void onNetworkDisabled(int info);

    void onWaitingGuideOk(boolean noMorePopup);

    void onUvsConnect();

    void onUvsDisconnect(int info);

    void onUvsTimeout();

    void onSourceDirectStart();

    void onBatteryWarningYes(boolean noMorePopup);

    void onBatteryWarningNo(boolean noMorePopup);

    void onManufacturerButtonClicked();

    void onAoaAttached(String manufacturer, String model);

    void onAoaDetached();
}
