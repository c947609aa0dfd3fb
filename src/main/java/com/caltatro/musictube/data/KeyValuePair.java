package com.caltatro.musictube.data;

/** A Key/Value Pair = name / value pair data */
public final class KeyValuePair {
    /**
     * Both fields are public and may be reassigned after construction.
     */
    public String key, value;
    
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
