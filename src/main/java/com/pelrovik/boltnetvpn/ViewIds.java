/*
 * Holds view ids for findViewById. DialogHolder reads iconView, titleView and containerView from
 * the dialog layout, and itemTitleView and itemDetailView from each item row. ProgressDialogHelper
 * reads progressMessageView. The other fields are named after their own hex values.
 */
package com.pelrovik.boltnetvpn;

public abstract class ViewIds {
    public static int view7f08020f = 0x7f08020f;
    public static int view7f080216 = 0x7f080216;
    public static int view7f080219 = 0x7f080219;
    /**
     * Receives one inflated item row for each entry in the JSON array.
     */
    public static int containerView = 0x7f08021c;
    public static int view7f080032 = 0x7f080032;
    public static int view7f08005b = 0x7f08005b;
    public static int view7f08006f = 0x7f08006f;
    public static int view7f080070 = 0x7f080070;
    public static int view7f08008d = 0x7f08008d;
    public static int view7f08008e = 0x7f08008e;
    public static int view7f08008f = 0x7f08008f;
    /**
     * Made visible only when an entry has at least one detail.
     */
    public static int itemDetailView = 0x7f080093;
    public static int view7f0800a5 = 0x7f0800a5;
    public static int view7f0800a7 = 0x7f0800a7;
    public static int view7f0800c9 = 0x7f0800c9;
    public static int view7f0800d0 = 0x7f0800d0;
    public static int view7f0800e2 = 0x7f0800e2;
    public static int itemTitleView = 0x7f0800ed;
    public static int iconView = 0x7f0800f7;
    public static int view7f080151 = 0x7f080151;
    public static int view7f080176 = 0x7f080176;
    public static int view7f08018a = 0x7f08018a;
    /**
     * The view whose text setMessage replaces.
     */
    public static int progressMessageView = 0x7f08018e;
    public static int view7f080192 = 0x7f080192;
    public static int view7f0801b3 = 0x7f0801b3;
    public static int view7f0801b4 = 0x7f0801b4;
    public static int titleView = 0x7f0801fa;
    public static int view7f08020c = 0x7f08020c;
    public static int view7f08020d = 0x7f08020d;
    public static int view7f08020e = 0x7f08020e;
    /**
     * subtitleView, checkView, rowView and dividerView are looked up in the server row layout.
     */
    public static int subtitleView = 0x7f0801fb;
    public static int checkView = 0x7f080084;
    public static int rowView = 0x7f0801a0;
    public static int dividerView = 0x7f0800a0;
}
