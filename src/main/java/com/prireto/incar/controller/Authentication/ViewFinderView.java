/*
 * Draws the scanner overlay: a dimmed mask around a centred framing rectangle, green corner
 * brackets just outside it, a pulsing horizontal laser across its middle and a hint line near the
 * bottom of the view. updateFramingRect computes the rectangle from the view size, the screen
 * orientation and the static ratios, and runs again when the size changes or setupViewFinder is
 * called; onDraw draws nothing until the rectangle exists. Colours, stroke width, bracket length
 * and text size come from resources in initPaints. Most IViewFinder setters ignore their
 * arguments, so changes go through the protected paint and length accessors instead. drawLaser
 * keeps the view animating by scheduling its own delayed redraw.
 */
package com.prireto.incar.controller.Authentication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.prireto.incar.controller.R;
import com.prireto.incar.crypto.AppConstants;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;

public final class ViewFinderView extends View implements IViewFinder {

    private Rect framingRect;
    protected Paint laserPaint;
    protected Paint textPaint;
    protected Paint finderMaskPaint;
    protected Paint borderPaint;
    private int borderLineLength;
    private boolean squareViewFinder;
    /**
     * Ratios and scales are static, so every instance shares them; widthRatio and widthScale apply
     * when the orientation is 1, heightRatio and heightScale in any other orientation.
     */
    private static float widthRatio = (float) 0.75;
    private static float widthScale = (float) 1;
    private static float heightRatio = (float) 0.75;

    private static float heightScale = (float) 1;
    /**
     * Pixels subtracted from the view size when a computed side would be wider or taller than the
     * view.
     */
    private static int framingMargin = 50;
    private static float squareRatio = (float) 0.5;
    /**
     * Eight alpha steps rising to full opacity and falling back, one per laser frame; laserIndex
     * walks through them.
     */
    private static final int[] laserAlphas = new int[]{0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Pixels added around the framing rectangle to form the area redrawn after each laser frame.
     */
    private static int laserOffset = 20;
    private static long redrawDelay = 80L;
    private final Typeface font;
    private Context appContext;


    public ViewFinderView(Context context){
        super(context);
        // The font and appContext are set before initPaints, which reads both for the text paint
        // and the resource colours.
        this.font = ResourcesCompat.getFont(this.getContext(), R.font.land_rover_regular);
        appContext = context;
        this.initPaints();
    }

        private String scanText;
    private int laserIndex;




    /**
     * Builds the four paints from resources and stores the bracket length in the field at the end,
     * since a local of the same name hides it until then. It also posts a one-shot main-thread
     * task that swaps in the second hint after the scan duration from AppConstants; the new text
     * appears at the next redraw, which the laser loop keeps bringing.
     */
    private final void initPaints() {
        int laserColor=ContextCompat.getColor(appContext,R.color.green);
        int borderColor=ContextCompat.getColor(appContext,R.color.green);
        int viewfinderMaskColor=ContextCompat.getColor(appContext,R.color.viewfinder_mask);
        int borderStrokeWidth=getResources().getInteger(R.integer.strokewidth);
        int borderLineLength=getResources().getInteger(R.integer.linelength);
        laserPaint =new Paint();
        laserPaint.setColor(laserColor);
        laserPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(appContext,R.color.white));
        textPaint.setStyle(Paint.Style.FILL);
        int textFont = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        textPaint.setTextSize(textFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(font);
        finderMaskPaint = new Paint();
        finderMaskPaint.setColor(viewfinderMaskColor);
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth((float) borderStrokeWidth);
        this.borderLineLength = borderLineLength;
        scanText = appContext.getString(R.string.scanText1);
        // Switch to the second hint text after a delay
        (new Handler(Looper.getMainLooper())).postDelayed((Runnable) (new Runnable() {
            public final void run() {
                ViewFinderView.this.scanText = appContext.getString(R.string.scanText2);
            }
        }), AppConstants.keys.getScanDuration());

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view's size is zero until layout, so this is the first point where the rectangle can
        // be sized; the new size is read through getWidth and getHeight rather than from the
        // arguments.
        this.updateFramingRect();
    }

    /**
     * This setter and the ones below accept the library's settings but change nothing; the look
     * stays fixed by initPaints and the static ratios.
     */
    @Override
    public void setLaserEnabled(boolean isLaserEnabled) {
    }

    @Override
    public void setBorderCornerRounded(boolean isBorderCornersRounded) {
    }

    @Override
    public void setBorderAlpha(float borderAlpha) {
    }

    @Override
    public void setBorderCornerRadius(int borderCornersRadius) {
    }

    public void setViewFinderOffset(int offset) {
    }

    @Override
    public void setBorderStrokeWidth(int borderStrokeWidth) {

    }

    @Override
    public void setBorderLineLength(int viewFinderBorderLength) {

    }

    @Override
    public void setMaskColor(int maskColor) {

    }

    @Override
    public void setBorderColor(int borderColor) {
    }

    @Override
    public void setLaserColor(int laserColor) {
    }

    @Override
    public void setSquareViewFinder(boolean isSquareViewFinder) {
    }

    @Override
    public void setupViewFinder() {
        // Recomputes the rectangle and requests a full redraw.
        this.updateFramingRect();
        this.invalidate();
    }


    @Override
    public Rect getFramingRect(){
        return framingRect;
    }

    /**
     * Example with a 1080×1920 view, orientation 1 and non-square mode: width = 1080 × 0.75 = 810,
     * height = 810 × 1 = 810, offsets 270/2 = 135 and 1110/2 = 555, giving Rect(135, 555, 945,
     * 1365). In another orientation the height leads: a 600×1000 view gives height 750 and width
     * 750, which exceeds 600 and is cut to 600 − 50 = 550.
     */
    public final synchronized void updateFramingRect() {
        Point viewResolution = new Point(this.getWidth(), this.getHeight());
        int width;
        int height;
        int screenOrientation = DisplayUtils.getScreenOrientation(this.getContext());
        // In square mode the side is squareRatio of the view's width when the orientation is 1,
        // and of its height otherwise; a 1080-pixel width gives 1080 × 0.5 = 540.
        if (this.squareViewFinder) {
            float baseSize;
            if (screenOrientation != 1) {
                baseSize = (float) this.getHeight();
            } else {
                baseSize = (float) this.getWidth();
            }
            int squareSize = (int) (baseSize * squareRatio);
            width = squareSize;
            height = squareSize;
        } else if (screenOrientation != 1) {
            height = (int) ((float) this.getHeight() * heightRatio);
            width = (int) ((float) height * heightScale);
        } else {
            width = (int) ((float) this.getWidth() * widthRatio);
            height = (int) ((float) width * widthScale);
        }

        // The margin is subtracted only from a side larger than the view; a side that just fits is
        // left as is.
        if (width > this.getWidth()) {
            width = this.getWidth() - framingMargin;
        }

        if (height > this.getHeight()) {
            height = this.getHeight() - framingMargin;
        }

        // Integer division centres the rectangle and drops half a pixel when the difference is
        // odd.
        int leftOffset = (viewResolution.x - width) / 2;
        int topOffset = (viewResolution.y - height) / 2;
        this.framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // framingRect stays null until the first size change, so nothing is drawn before then; the
        // mask is painted first so the brackets, laser and text sit on top of it.
        if (this.getFramingRect() != null) {
            this.drawViewfinderMask(canvas);
            this.drawBorder(canvas);
            this.drawLaser(canvas);
            this.drawScanText(canvas);
        }

    }

    public final void drawScanText(Canvas canvas) {
        // The text paint is centre-aligned, so x is the horizontal middle; y is the baseline at
        // seven eighths of the canvas height, e.g. 1680 on a 1920-pixel canvas.
        int temp = canvas.getWidth()/2;
        int temp1 = 7*canvas.getHeight()/8;
        String text = this.scanText;
        int left = temp;
        int top = temp1;
        Paint paint = this.textPaint;
        canvas.drawText(text,left,top,paint);
    }

    public final void drawViewfinderMask(Canvas canvas) {
        // Four strips cover everything outside the rectangle: full width above it, left and right
        // beside it, and full width below it. The side and bottom strips start or end one pixel
        // past right and bottom, so the rectangle's own right column and bottom row stay
        // uncovered.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Rect framingRect = this.getFramingRect();
        float canvasWidth = (float) width;
        float topOffset = (float) framingRect.top;
        Paint maskPaint = this.finderMaskPaint;
        canvas.drawRect((float) 0, (float) 0, canvasWidth, topOffset, maskPaint);
        float top = (float) framingRect.top;
        float left = (float) framingRect.left;
        float bottom = (float) (framingRect.bottom + 1);
        maskPaint = this.finderMaskPaint;

        canvas.drawRect((float) 0, top, left, bottom, maskPaint);
        left = (float) (framingRect.right + 1);
        top = (float) framingRect.top;
        bottom = (float) (framingRect.bottom + 1);
        float right = (float) width;
        maskPaint = this.finderMaskPaint;

        canvas.drawRect(left, top, right, bottom, maskPaint);
        top = (float) (framingRect.bottom + 1);
        bottom = (float) height;
        right = (float) width;
        maskPaint = this.finderMaskPaint;

        canvas.drawRect((float) 0, top, right, bottom, maskPaint);
    }

    public final void drawBorder(Canvas canvas) {
        // Each corner gets two lines of borderLineLength, one vertical and one horizontal, drawn
        // one pixel outside the rectangle and running inward along its edges, in the order
        // top-left, bottom-left, top-right, bottom-right.
        Rect framingRect = this.getFramingRect();
        float startX = (float) (framingRect.left - 1) ;
        float startY = (float) (framingRect.top - 1);
        float stopX = (float) (framingRect.left - 1);
        float stopY = (float) (framingRect.top - 1 + this.borderLineLength);
        Paint paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.left - 1);
        startY = (float) (framingRect.top - 1);
        stopX = (float) (framingRect.left - 1 + this.borderLineLength);
        stopY = (float) (framingRect.top- 1);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.left - 1);
        startY = (float) (framingRect.bottom  + 1);
        stopX = (float) (framingRect.left- 1);
        stopY = (float) (framingRect.bottom + 1 - this.borderLineLength);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.left - 1);
        startY = (float) (framingRect.bottom  + 1);
        stopX = (float) (framingRect.left- 1 + this.borderLineLength);
        stopY = (float) (framingRect.bottom + 1);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.right + 1);
        startY = (float) (framingRect.top - 1);
        stopX = (float) (framingRect.right + 1);
        stopY = (float) (framingRect.top - 1 + this.borderLineLength);
        paint = this.borderPaint;
        canvas.drawLine(startX, startY, stopX,stopY,paint);
        startX = (float) (framingRect.right  + 1);
        startY = (float) (framingRect.top - 1);
        stopX = (float) (framingRect.right+ 1 - this.borderLineLength);
        stopY = (float) (framingRect.top - 1);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.right  + 1);
        startY = (float) (framingRect.bottom + 1);
        stopX = (float) (framingRect.right  + 1);
        stopY = (float) (framingRect.bottom  + 1 - this.borderLineLength);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
        startX = (float) (framingRect.right + 1);
        startY = (float) (framingRect.bottom + 1);
        stopX = (float) (framingRect.right + 1 - this.borderLineLength);
        stopY = (float) (framingRect.bottom + 1);
        paint = this.borderPaint;
        canvas.drawLine(startX,startY,stopX,stopY,paint);
    }

    public final void drawLaser(Canvas canvas) {
        Rect framingRect = this.getFramingRect();
        Paint laser = this.laserPaint;

        // Cycle the laser's alpha on every frame
        laser.setAlpha(laserAlphas[laserIndex]);
        // The modulo wraps the index from 7 back to 0, so the alpha pattern repeats every eight
        // frames.
        laserIndex = (laserIndex + 1) % laserAlphas.length;
        // The bar runs from one pixel above to two pixels below the vertical middle, inset
        // slightly at each side; a rectangle with top 555 and height 810 puts the middle at 960
        // and the bar from 959 to 962.
        int middle = framingRect.height()/2 + framingRect.top;
        float left = (float) (framingRect.left + 2);
        float top = middle - 1;
        float right = (float) (framingRect.right - 1);
        float bottom = (float) (middle + 2);
        Paint paint = this.laserPaint;

        canvas.drawRect(left,top,right,bottom,paint);
        long delay = redrawDelay;
        int invalidLeft = framingRect.left - laserOffset;
        int invalidTop = framingRect.top - laserOffset;
        int invalidRight = framingRect.right + laserOffset;
        int invalidBottom = framingRect.bottom;
        // Schedules a redraw of the rectangle grown by laserOffset on each side after redrawDelay;
        // that redraw calls onDraw and so this method again, which keeps the laser pulsing for as
        // long as the view is drawn.
        this.postInvalidateDelayed(delay, invalidLeft, invalidTop, invalidRight, invalidBottom + laserOffset);
    }

    /**
     * These protected accessors read or replace the paints and values the draw methods use; a
     * replaced paint takes effect at the next draw.
     */
    protected final Paint getMFinderMaskPaint() {
        Paint paint = this.finderMaskPaint;

        return paint;
    }

    protected final void setMFinderMaskPaint(Paint paint) {
        this.finderMaskPaint = paint;
    }

    protected final Paint getMBorderPaint() {
        Paint paint = this.borderPaint;

        return paint;
    }

    protected final void setMBorderPaint(Paint paint) {
        this.borderPaint = paint;
    }

    protected final int getMBorderLineLength() {
        return this.borderLineLength;
    }

    protected final void setMBorderLineLength(int length) {
        this.borderLineLength = length;
    }

    protected final Paint getMLaserPaint() {
        Paint paint = this.laserPaint;

        return paint;
    }

    protected final void setMLaserPaint(Paint paint) {
        this.laserPaint = paint;
    }

    protected final Paint getMTextPaint() {
        Paint paint = this.textPaint;

        return paint;
    }

    protected final void setMTextPaint(Paint paint) {
        this.textPaint = paint;
    }
    protected final boolean getMSquareViewFinder() {
        return this.squareViewFinder;
    }

    /**
     * The new value is read only by the next updateFramingRect, from a size change or
     * setupViewFinder, so calling setupViewFinder applies it at once.
     */
    protected final void setMSquareViewFinder(boolean square) {
        this.squareViewFinder = square;
    }

    /**
     * Returns the typeface loaded in the constructor and set on the text paint.
     */
    public final Typeface getFont() {
        return this.font;
    }


}
