package com.dornero.uvs.core.transport;

import com.dornero.uvs.carlink.starter.ScenarioManager.ScenarioType;

/**
 * Texts of one setup step, shown on the head unit during the USB setup
 */
public class SetupMessage {
    /**
     * Finds the setup texts of a scenario
     */
    public interface Resolver {
        /**
         * Finds the texts of a scenario
         * @param key Entry of CarLink starter
         * @return the texts, or null
         */
        public SetupMessage resolve(ScenarioType key);
    }
    /**
     * These are set here only by the constructor, but other classes in the package can assign them
     * directly.
     */
    String title;
    String message;
    String detailMessage;

    public SetupMessage(String title, String message, String detailMessage) {
        this.title = title;
        this.message = message;
        this.detailMessage = detailMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

}
