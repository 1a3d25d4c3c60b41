/*
 * A help screen for QR scanning whose close image simply finishes the activity, returning to
 * whatever screen opened it, such as QRFailedActivity.
 */
package com.prireto.incar.controller.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.prireto.incar.controller.R;

public final class QRHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrhelp);
        ((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QRHelpActivity.this.finish();
            }
        });
    }
}
