/*
 * One process-wide map of ad network switches, reached through getInstance(); callers read and
 * write the map directly, with no locking of its own.
 */
package com.ixlerel.dev14624.app1071807;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's ad settings: the networks switched on or off by name; a network not named is on.
 */
public final class AdConfig {
    private static final AdConfig instance = new AdConfig();

    public final Map<String, Boolean> enabledNetworks = new HashMap<>();

    public static AdConfig getInstance() {
        return instance;
    }
}
