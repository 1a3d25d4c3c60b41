/*
 * Lists three settings rows: open source software, legal and data privacy. Each click records that
 * row's screen view, then opens SubSettingsActivity with a "PAGE" extra holding the row's
 * localized label. SubSettingsActivity matches that label against the same string resources to
 * decide which page to show. Back clears the active screen before finishing.
 */
package com.prireto.incar.controller.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.prireto.incar.controller.Activity.BaseActivity;
import com.prireto.incar.controller.R;
import com.prireto.incar.controller.utilities.Utilities;
import com.prireto.incar.crypto.AppConstants;

public final class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbarTitle(getString(R.string.Settings));
        ((RelativeLayout)this.findViewById(R.id.opensource)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            @Override
            public final void onClick(final View it) {
                // The view is tracked at click time rather than when the sub page resumes, so it
                // is counted once per tap.
                Utilities.INSTANCE.trackScreenView((Activity) SettingsActivity.this,AppConstants.ScreenId.OPEN_SOURCE_SOFTWARE_SCREEN);
                final Intent intent = new Intent((Context)SettingsActivity.this, SubSettingsActivity.class);
                // The extra is the localized label, not a code. SubSettingsActivity compares it
                // case-insensitively with R.string.opensource, so both sides must use the same
                // resource.
                intent.putExtra("PAGE", SettingsActivity.this.getString(R.string.opensource));
                SettingsActivity.this.startActivity(intent);
            }
        });
        ((RelativeLayout)this.findViewById(R.id.legal)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            @Override
            public final void onClick(final View it) {
                Utilities.INSTANCE.trackScreenView((Activity) SettingsActivity.this,AppConstants.ScreenId.LEGAL_SCREEN);
                final Intent intent = new Intent((Context)SettingsActivity.this, SubSettingsActivity.class);
                // Same pattern with the legal label, which selects the legal HTML page.
                intent.putExtra("PAGE", SettingsActivity.this.getString(R.string.legal));
                SettingsActivity.this.startActivity(intent);
            }
        });
        ((RelativeLayout)this.findViewById(R.id.dataPrivacy)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            @Override
            public final void onClick(final View it) {
                Utilities.INSTANCE.trackScreenView((Activity) SettingsActivity.this,AppConstants.ScreenId.DATA_PRIVACY_SCREEN);
                final Intent intent = new Intent((Context)SettingsActivity.this, SubSettingsActivity.class);
                // The data privacy label is the only value that makes SubSettingsActivity keep and
                // wire up the checkbox row.
                intent.putExtra("PAGE", SettingsActivity.this.getString(R.string.dataPrivacy));
                SettingsActivity.this.startActivity(intent);
            }
        });
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // The active screen is reset after the superclass handles Back and before finish.
        Utilities.INSTANCE.resetActiveScreen();
        this.finish();
    }
}
