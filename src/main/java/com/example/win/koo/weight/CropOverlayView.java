/*
 * The field is static, so the saved window outlives any one view and stays until reassigned; null
 * means no saved window.
 */
package com.example.win.koo.weight;

import java.util.List;

/**
 * Holds the saved crop window (sx, sy, ex, ey, in the page image's pixels) that
 * CutAndShareActivity loads; CropImageView starts its crop window there.
 */
public class CropOverlayView {

    public static List<Float> list;
}
