package com.dornero.uvs.core.wifi;

/**
 * Instance handed to {@link TetheringClassFactory} when building the tethering callback class.
 */
public abstract class TetheringCallback {
}
