/*
 * Holds layout resource ids. DialogHolder inflates dialogLayout and itemLayout, and
 * ProgressDialogHelper inflates progressLayout.
 */
package com.pelrovik.boltnetvpn;

public abstract class LayoutIds {
    public static int layout7f0b001c = 0x7f0b001c;
    public static int dialogLayout = 0x7f0b0032;
    public static int itemLayout = 0x7f0b0033;
    public static int progressLayout = 0x7f0b006d;
    public static int layout7f0b006e = 0x7f0b006e;
    public static int layout7f0b0072 = 0x7f0b0072;
    public static int serverItem = 0x7f0b0070;
}
