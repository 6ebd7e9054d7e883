/*
 * Holds two color resource ids; DialogHolder tints its dialog buttons with colorPrimary.
 */
package com.pelrovik.boltnetvpn;

public abstract class ColorIds {
    public static int colorPrimary = 0x7f050033;
    public static int colorSecondary = 0x7f050035;
}
