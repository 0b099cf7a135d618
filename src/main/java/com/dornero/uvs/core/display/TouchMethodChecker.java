package com.dornero.uvs.core.display;

import android.content.Context;
import android.os.Build;

/**
 * Decides how touches reach the phone: through Knox on Samsung devices, through the accessibility
 * service on all others. The answer is kept until reset().
 */
public class TouchMethodChecker {

    public enum TouchMethod {
        Knox,
        Accessibility
    }

    private static final TouchMethodChecker instance = new TouchMethodChecker();

    private TouchMethod detected = null;

    public static TouchMethodChecker getInstance() {
        return instance;
    }

    public synchronized TouchMethod detect(Context context) {
        if (detected == null) {
            detected = "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? TouchMethod.Knox : TouchMethod.Accessibility;
        }
        return detected;
    }

    public synchronized void reset() {
        detected = null;
    }
}
