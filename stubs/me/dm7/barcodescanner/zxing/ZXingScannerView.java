/*
 * Stand-in for the barcode scanner library's ZXingScannerView (me.dm7.barcodescanner, not served
 * by any registry here). The camera is a device these machines lack: this view shows the view
 * finder overlay but no preview, and decodes nothing by itself. A scanned code reaches the app as
 * the library hands it over, through ResultHandler.handleResult with a com.google.zxing.Result.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final IViewFinder viewFinder;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        viewFinder = createViewFinderView(context);
        if (viewFinder instanceof View) {
            addView((View) viewFinder);
        }
    }

    /**
     * Subclasses supply their own overlay; the plain view has none.
     */
    protected IViewFinder createViewFinderView(Context context) {
        return null;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        if (viewFinder != null) {
            viewFinder.setupViewFinder();
        }
    }

    public void stopCameraPreview() {
    }

    public void stopCamera() {
    }
}
