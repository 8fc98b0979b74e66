/*
 * Eagerly created single instance with no state or behaviour beyond its accessor.
 */
package com.quarirex.sunsilkdiary.manager;

public class Social {
    private static Social ourInstance = new Social();

    public static Social getInstance() {
        return ourInstance;
    }

    private Social() {
    }
}
