package com.dornero.uvs.core.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The setup texts of one locale, by key, as setup_resources holds them.
 */
public class LocaleStrings {
    String language;
    String country;
    Map<String, String> strings = new HashMap<>();
}
