/*
 * Holds a single integer resource id, named after its own value.
 */
package com.pelrovik.boltnetvpn;

public abstract class IntegerIds {
    public static int integer7f030200 = 0x7f030200;
}
