package com.dornero.uvs.core.accessibility;

/**
 * The screen capture prompt of LG phones is answered the same way as Samsung's.
 */
public class MirroringAgreementLG extends MirroringAgreementSamsung {

    @Override
    public String getName() {
        return "mirroring-agreement-lg";
    }
}
