package com.pelvolio.coredata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Carries the catch-up map (date → time, name, time, name…) in a Bundle.
 */
public class SerializableMap implements Serializable {
    private Map<String, ArrayList<String>> map;

    public Map<String, ArrayList<String>> getMap() {
        return map;
    }

    public void setMap(Map<String, ArrayList<String>> map) {
        this.map = map;
    }
}
