/*
 * Holds one id; defaultIcon copies misc7f0d0000's value once, when the class loads.
 */
package com.pelrovik.boltnetvpn;

public abstract class MiscIds {
    public static int misc7f0d0000 = 0x7f0d0000;
    public static int defaultIcon = misc7f0d0000;
}
