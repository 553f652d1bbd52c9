/*
 * Two process-wide static fields, one view writes them, other code reads them, and no instance is
 * ever made.
 */
package com.sytabex.musikpopsunda;

/**
 * The largest bitmap the hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first draw; 0 until then.
 */
public final class BitmapLimits {
    public static int width;
    public static int height;

    private BitmapLimits() {}
}
