/*
 * Empty activity that CarModeControl enables just long enough to launch the car dock home.
 */
package com.dornero.uvs.carlink.carmode;

import android.app.Activity;

public class FakeCarModeHomeActivity extends Activity{
}
