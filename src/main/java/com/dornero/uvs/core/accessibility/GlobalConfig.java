package com.dornero.uvs.core.accessibility;

/**
 * The "GlobalConfig" block of an accessibility test set, handed to each recorded snapshot that has
 * none of its own. Nothing reads its values yet.
 */
public class GlobalConfig {
}
