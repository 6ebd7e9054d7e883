/*
 * Holds drawable resource ids as non-final static ints, each field named after its own hex value,
 * so changing a value means renaming its field.
 */
package com.pelrovik.boltnetvpn;

public abstract class DrawableIds {
    public static int drawable7f070083 = 0x7f070083;
    public static int drawable7f070084 = 0x7f070084;
    public static int drawable7f070085 = 0x7f070085;
    public static int drawable7f07008b = 0x7f07008b;
    public static int drawable7f07008d = 0x7f07008d;
    public static int drawable7f0700f9 = 0x7f0700f9;
    public static int drawable7f0700fa = 0x7f0700fa;
    public static int drawable7f0700fe = 0x7f0700fe;
}
