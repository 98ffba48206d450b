package com.prisatia.rrlib2.rrhelper;

/**
 * Small conversions of server values.
 */
public class HelperStuff {

    /**
     * A server colour such as "FF0000" or "#FF0000" in the form Color.parseColor takes.
     */
    public String hexit(String color) {
        String c = color.trim();
        return c.startsWith("#") ? c : "#" + c;
    }
}
