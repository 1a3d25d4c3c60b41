/*
 * Runs a full-screen camera scanner that reads one QR code, splits its text into a session token
 * and a certificate number, saves both in PreferenceStore and returns RESULT_OK to the activity
 * that launched it. onCreate installs the scanner with ViewFinderView as its overlay.
 * checkForCameraPermissions then either starts the camera at once or asks for permission, and
 * onRequestPermissionsResult carries on from there. Each start of the camera in the shown code
 * goes through startScanning; stopScanner releases it in onStop, onDestroy and on back. A decoded
 * code reaches handleResult, which stops the camera and finishes the activity whether or not the
 * text was usable.
 */
package com.prireto.incar.controller.Authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.prireto.incar.controller.Activity.QRFailedActivity;
import com.prireto.incar.controller.R;
import com.prireto.incar.controller.utilities.Utilities;
import com.prireto.incar.crypto.AppConstants;
import com.prireto.incar.crypto.PreferenceStore;
import com.prireto.incar.crypto.PreferenceStore.AppLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class QRScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scanner;
    private String scanResult = "";
    private Context appContext;
    /**
     * Holds the activity itself so the Runnables in startScanning can pass it as context and
     * result handler, where "this" would mean the Runnable.
     */
    private QRScanActivity self;

    private final String logTag = "[QRScanActivity]";



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The anonymous subclass replaces the library's default overlay with ViewFinderView, which
        // draws the mask, corner brackets, laser and hint text.
        scanner = new ZXingScannerView(this){
            @Override
            protected IViewFinder createViewFinderView(Context context){
                return new ViewFinderView(context);
            }
        };

        setContentView(scanner);
        appContext = (Context) this;
        self = this;
        // Comes after setContentView so startScanning finds this scanner already created and
        // shown, instead of building its fallback view.
        checkForCameraPermissions();

    }


    /**
     * The worker thread only posts a Runnable to the UI thread, so the camera is always started on
     * the UI thread whichever thread calls this; camera exceptions are logged and scanning simply
     * does not begin.
     */
    public final void startScanning() {
        Thread thread = new Thread((Runnable) (new Runnable() {
            public final void run() {
                try {
                    runOnUiThread((Runnable) (new Runnable() {
                        public final void run() {

                            try {
                                if (scanner == null) {
                                    // This fallback view has no createViewFinderView override, so
                                    // it shows the library's default overlay rather than
                                    // ViewFinderView.
                                    scanner = new ZXingScannerView(self);
                                    setContentView(scanner);
                                }
                                // Registering the handler before startCamera means the first
                                // decoded frame already reaches handleResult.
                                scanner.setResultHandler(self);
                                scanner.startCamera();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                AppLogger.INSTANCE.debug(logTag, "No Camera permissions");
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLogger.INSTANCE.debug(logTag, "Exception with Camera view");
                            }
                        }
                    }));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        thread.start();
    }

    private final void stopScanner() {
        if (scanner!=null) {
            scanner.stopCameraPreview();
            scanner.stopCamera();
        }
    }


    /**
     * Below API 23 it goes straight to startScanning; from 23 on, a missing grant
     * (checkSelfPermission not 0) triggers a request and returns, leaving
     * onRequestPermissionsResult to continue.
     */
    private final void checkForCameraPermissions() {
        AppLogger.INSTANCE.debug(logTag, "checkForCameraPermissions");
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission("android.permission.CAMERA") != 0) {
                this.requestPermissions(new String[]{"android.permission.CAMERA"}, AppConstants.keys.getCameraRequestCode());
                AppLogger.INSTANCE.debug(logTag, "Waiting for Camera permissions");
                return;
            }

            AppLogger.INSTANCE.debug(logTag, "Already have Camera permissions");
        }

        startScanning();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, since the request asks for the camera permission
        // alone; a value of 0 means granted.
        if (grantResults.length > 0) {
            if (requestCode == AppConstants.keys.getCameraRequestCode()) {
                if (grantResults[0] == 0) {
                    runOnUiThread((Runnable) (new Runnable() {
                        public final void run() {
                            try {
                                QRScanActivity.this.startScanning();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }

                        }
                    }));
                } else {
                    // Permission denied: offer to ask again or give up
                    runOnUiThread((Runnable) (new Runnable() {
                        public final void run() {
                            // Retry runs checkForCameraPermissions again, which re-requests the
                            // permission; Cancel finishes without calling setResult, so the caller
                            // receives RESULT_CANCELED.
                            Utilities.INSTANCE.showConfirmDialog((Context) QRScanActivity.this, QRScanActivity.this.getString(R.string.app_name),
                                    QRScanActivity.this.getString(R.string.Permissions), QRScanActivity.this.getString(R.string.Retry),
                                    new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            QRScanActivity.this.checkForCameraPermissions();
                                            return Unit.INSTANCE;
                                        }
                                    }, QRScanActivity.this.getString(R.string.Cancel), new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            QRScanActivity.this.finish();
                                            return Unit.INSTANCE;
                                        }
                                    }, false);
                        }
                    }));
                }
            }
        } else {
            AppLogger.INSTANCE.error(logTag, "grantResults empty");
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from an activity started with the QR scan request code resumes the camera.
        if (requestCode == AppConstants.keys.getQrScanRequestCode()) {
            startScanning();
        }

    }



    @Override
    public void handleResult(Result rawResult) {
        // The camera is stopped before the text is read, so no further frames are decoded while
        // this result is handled.
        scanner.stopCameraPreview();
        scanner.stopCamera();

        String rawText = rawResult.getText();
        // The first 16 characters are the log number, the remainder the certificate number
        if (rawText != null && rawText.length()>16) {
            // For example, a 20-character text yields a 16-character token and a 4-character
            // certificate number; a text of exactly 16 characters would leave the certificate
            // empty, so its length must exceed 16.
            String logNum = rawText.substring(0, 16);
            String certNum = rawText.substring(16);
            PreferenceStore.instance.setCertNum(certNum);
            PreferenceStore.instance.setSessionToken(logNum);
            Intent intent = new Intent();
            // The Intent carries no extras; the two values are passed only through PreferenceStore
            // above.
            setResult(RESULT_OK, intent);
        } else {
            // No success result: the caller gets RESULT_CANCELED and starts no registration.
            AppLogger.INSTANCE.debug(logTag, "Invalid Qr Code Data");
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The camera is released first; after the normal back handling, QRFailedActivity is opened
        // and this activity finished, so backing out leads to the failure screen.
        stopScanner();
        super.onBackPressed();
        startActivity(new Intent((Context) this, QRFailedActivity.class));
        finish();
    }


    @Override
    public void onStop() {
        // Releases the camera whenever the activity stops; stopScanner does nothing while scanner
        // is null.
        stopScanner();
        super.onStop();
    }

    // The camera that onStop released starts again when the screen comes back.
    @Override
    protected void onRestart() {
        super.onRestart();
        startScanning();
    }

    @Override
    public void onDestroy() {
        // Last release of the camera; stopScanner also runs from onStop and on back, so here it
        // may act on a camera that is already stopped.
        stopScanner();
        super.onDestroy();
    }
}
