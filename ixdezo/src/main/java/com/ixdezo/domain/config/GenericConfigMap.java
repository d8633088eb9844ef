package com.ixdezo.domain.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored map of named settings, e.g. a plugin's state or a dialog's last choices.
 */
public class GenericConfigMap implements Serializable {

    private HashMap<String, Object> map = new HashMap<>();

    /**
     * Returns the live map; changes to it are saved with this object.
     */
    public Map<String, Object> getMap() {
        return map;
    }
}
