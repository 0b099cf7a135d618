package com.dornero.uvs.core.wifi;

/**
 * Instance handed to {@link TetheringCallbackBuilder} when building the tethering callback class.
 */
public abstract class PlaceholderTarget {
}
