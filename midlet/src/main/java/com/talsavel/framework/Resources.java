/*
 * Loads a string table from /res/vn.dat once and answers lookups by code. A code with no entry
 * returns an empty string.
 */
package com.talsavel.framework;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.ResourceLoader;

/**
 * Static resources
 * Singleton
 */
public final class Resources {
    /**
     * Creating this instance when the class initialises runs the constructor, which fills strings.
     */
    private static Resources instance = new Resources();

    private static Hashtable strings;

    private Resources() {
        try {
            strings = ResourceLoader.load("/res/vn.dat");
        } catch (IOException e) {
        } 
    }

    public static String getString(Object code) {
        Object res = strings.get(code);

        if (res == null) {
            return "";
        }
        return res.toString();
    }

}
