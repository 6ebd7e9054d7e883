/*
 * Holds string resource ids as public static ints that are not final, so they are not compile-time
 * constants and any code can reassign them. Each field name is "string" followed by its own hex
 * value, so the name and the value must change together. The fields are not in numeric order, so
 * finding an id by value means scanning the whole list.
 */
package com.pelrovik.boltnetvpn;

public abstract class StringIds {
    /**
     * These three are contiguous, and they follow directly after the 0x7f0f0043 to 0x7f0f0049 run
     * at the bottom of the list.
     */
    public static int string7f0f004a = 0x7f0f004a;
    public static int string7f0f004b = 0x7f0f004b;
    public static int string7f0f004c = 0x7f0f004c;
    public static int string7f0f0055 = 0x7f0f0055;
    public static int string7f0f0056 = 0x7f0f0056;
    public static int string7f0f0059 = 0x7f0f0059;
    public static int string7f0f005a = 0x7f0f005a;
    /**
     * This pair and the run from 0x7f0f00c7 to 0x7f0f00d7 below it are in ascending order with no
     * gaps.
     */
    public static int string7f0f00c0 = 0x7f0f00c0;
    public static int string7f0f00c1 = 0x7f0f00c1;
    public static int string7f0f00c7 = 0x7f0f00c7;
    public static int string7f0f00c8 = 0x7f0f00c8;
    public static int string7f0f00c9 = 0x7f0f00c9;
    public static int string7f0f00ca = 0x7f0f00ca;
    public static int string7f0f00cb = 0x7f0f00cb;
    public static int string7f0f00cc = 0x7f0f00cc;
    public static int string7f0f00cd = 0x7f0f00cd;
    public static int string7f0f00ce = 0x7f0f00ce;
    public static int string7f0f00cf = 0x7f0f00cf;
    public static int string7f0f00d0 = 0x7f0f00d0;
    public static int string7f0f00d1 = 0x7f0f00d1;
    public static int string7f0f00d2 = 0x7f0f00d2;
    public static int string7f0f00d3 = 0x7f0f00d3;
    public static int string7f0f00d4 = 0x7f0f00d4;
    public static int string7f0f00d5 = 0x7f0f00d5;
    public static int string7f0f00d6 = 0x7f0f00d6;
    public static int string7f0f00d7 = 0x7f0f00d7;
    /**
     * From here to 0x7f0f0041, the list alternates between a low series from 0x7f0f001b and a high
     * series from 0x7f0f00d8.
     */
    public static int string7f0f001b = 0x7f0f001b;
    public static int string7f0f00d8 = 0x7f0f00d8;
    public static int string7f0f001d = 0x7f0f001d;
    public static int string7f0f00d9 = 0x7f0f00d9;
    public static int string7f0f001e = 0x7f0f001e;
    public static int string7f0f00da = 0x7f0f00da;
    public static int string7f0f0020 = 0x7f0f0020;
    public static int string7f0f00db = 0x7f0f00db;
    public static int string7f0f0021 = 0x7f0f0021;
    public static int string7f0f00dc = 0x7f0f00dc;
    public static int string7f0f0022 = 0x7f0f0022;
    public static int string7f0f00dd = 0x7f0f00dd;
    public static int string7f0f0029 = 0x7f0f0029;
    public static int string7f0f00de = 0x7f0f00de;
    public static int string7f0f0031 = 0x7f0f0031;
    public static int string7f0f00df = 0x7f0f00df;
    public static int string7f0f0032 = 0x7f0f0032;
    public static int string7f0f00e0 = 0x7f0f00e0;
    public static int string7f0f0033 = 0x7f0f0033;
    public static int string7f0f00e1 = 0x7f0f00e1;
    public static int string7f0f0034 = 0x7f0f0034;
    public static int string7f0f00e9 = 0x7f0f00e9;
    public static int string7f0f0035 = 0x7f0f0035;
    public static int string7f0f00ea = 0x7f0f00ea;
    public static int string7f0f0036 = 0x7f0f0036;
    public static int string7f0f00eb = 0x7f0f00eb;
    public static int string7f0f003b = 0x7f0f003b;
    public static int string7f0f00ec = 0x7f0f00ec;
    public static int string7f0f003c = 0x7f0f003c;
    public static int string7f0f00ed = 0x7f0f00ed;
    public static int string7f0f003e = 0x7f0f003e;
    public static int string7f0f00ee = 0x7f0f00ee;
    public static int string7f0f003f = 0x7f0f003f;
    public static int string7f0f00ef = 0x7f0f00ef;
    public static int string7f0f0040 = 0x7f0f0040;
    public static int string7f0f00f0 = 0x7f0f00f0;
    public static int string7f0f0041 = 0x7f0f0041;
    /**
     * After the alternation ends, the low series continues on its own up to 0x7f0f0049.
     */
    public static int string7f0f0043 = 0x7f0f0043;
    public static int string7f0f0044 = 0x7f0f0044;
    public static int string7f0f0045 = 0x7f0f0045;
    public static int string7f0f0046 = 0x7f0f0046;
    public static int string7f0f0047 = 0x7f0f0047;
    public static int string7f0f0048 = 0x7f0f0048;
    public static int string7f0f0049 = 0x7f0f0049;
}
