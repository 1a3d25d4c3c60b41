/*
 * Shown after a failed QR scan. The info text opens QRHelpActivity on top. The scan-again button
 * returns a RESULT_OK intent naming QRScanActivity to the caller and closes this screen, leaving
 * the caller to decide what to do next.
 */
package com.prireto.incar.controller.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prireto.incar.controller.Authentication.QRScanActivity;
import com.prireto.incar.controller.R;

public final class QRFailedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrfailed);
        // Kept for the info listener, whose inner-class this is not the activity.
        context = this;
        ((TextView) findViewById(R.id.info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(context, QRHelpActivity.class);
                startActivity(intent);
            }
        });
        ((Button) findViewById(R.id.scanagain)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(QRFailedActivity.this, QRScanActivity.class);
                // The value -1 is RESULT_OK. The intent is passed back as result data and is not
                // started here.
                setResult(-1, intent);
                finish();
            }
        });
    }

    private Context context;
}
