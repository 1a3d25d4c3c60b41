/*
 * Stand-in for the barcode scanner library's IViewFinder (me.dm7.barcodescanner, not served by any
 * registry here): the members the app's ViewFinderView implements. Written from its callers.
 */
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

public interface IViewFinder {
    void setLaserColor(int laserColor);

    void setMaskColor(int maskColor);

    void setBorderColor(int borderColor);

    void setBorderStrokeWidth(int borderStrokeWidth);

    void setBorderLineLength(int borderLineLength);

    void setLaserEnabled(boolean isLaserEnabled);

    void setBorderCornerRounded(boolean isBorderCornersRounded);

    void setBorderAlpha(float borderAlpha);

    void setBorderCornerRadius(int borderCornersRadius);

    void setSquareViewFinder(boolean isSquareViewFinder);

    void setupViewFinder();

    Rect getFramingRect();
}
