package com.belnevo.toucher.standout;

/**
 * Utility methods.
 * 
 */
public class Utils {

    /**
     * Tests whether the bit flag is set on the given integer.
     * 
     * @param value
     *            An integer value.
     * @param flag
     *            A bit flag.
     * @return Whether the bit flag is set on the integer.
     */
    public static boolean isSet(int value, int flag) {
        // True only if every bit of flag is set in value. A flag of 0 is always true.
        return (value & flag) == flag;
    }

}
