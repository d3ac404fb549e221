package com.torneto.addghost;

/**
 * Ranges of the element effects as {min, max, default}. The effects slider maps 0..100 onto
 * min..max, and at the default value PhotoEditorView leaves that effect off.
 */
public class DefaultValues
{
    // alpha of the element: 255 is fully opaque
    public static final int[] TRANSPARENCY = new int[]{0, 255, 255};
    // hue rotation in degrees
    public static final int[] HUE = new int[]{-180, 180, 0};
    // sepia amount in percent
    public static final int[] SATURATION = new int[]{0, 100, 0};
    // offset added to each colour channel
    public static final int[] BRIGHTNESS = new int[]{-100, 100, 0};
    // contrast change in percent
    public static final int[] CONTRAST = new int[]{-100, 100, 0};
}
