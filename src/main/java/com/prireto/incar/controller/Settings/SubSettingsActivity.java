/*
 * Shows one settings sub page picked by the "PAGE" extra. The extra selects one of three bundled
 * HTML assets, which loads in a transparent WebView, and the same text becomes the page title. The
 * data privacy page keeps the checkbox row and ties it both to PreferenceStore's logging flag and
 * to a stored YES or NO string. The legal and open source pages hide that row. Any other value
 * returns early, leaving the WebView empty and the title unset.
 */
package com.prireto.incar.controller.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prireto.incar.crypto.AppConstants;
import com.prireto.incar.crypto.PreferenceStore;
import com.prireto.incar.controller.R;

public final class SubSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_layout);
        final ImageView checkbox = (ImageView)this.findViewById(R.id.checkbox);
        final TextView titleView = (TextView)this.findViewById(R.id.title);
        final RelativeLayout optionRow = (RelativeLayout)this.findViewById(R.id.option);
        final WebView webView = (WebView)this.findViewById(R.id.webView);
        // Color 0 is fully transparent ARGB, so the layout background shows behind the HTML.
        webView.setBackgroundColor(0);
        final Intent intent = this.getIntent();
        // With no intent, nothing loads and the title keeps its layout text.
        if (intent != null) {
            final String page = intent.getStringExtra("PAGE");
            // equalsIgnoreCase returns false for a null page, so a missing extra falls through to
            // the early return below.
            if (this.getString(R.string.dataPrivacy).equalsIgnoreCase(page)) {
                checkbox.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                    @Override
                    public final void onClick(final View it) {
                        // Each tap flips the stored flag, swaps the icon and stores YES or NO under
                        // the data privacy key.
                        if (PreferenceStore.instance.getLoggingEnabled()) {
                            PreferenceStore.instance.setLoggingEnabled(false);
                            checkbox.setImageResource(R.drawable.checkbox_settings_normal);
                            PreferenceStore.instance.writeString(AppConstants.keys.getUsageStatisticsOption(), "NO");
                        }
                        else {
                            PreferenceStore.instance.setLoggingEnabled(true);
                            checkbox.setImageResource(R.drawable.checkbox_settings_selected);
                            PreferenceStore.instance.writeString(AppConstants.keys.getUsageStatisticsOption(), "YES");
                        }
                    }
                });
                // Startup copies the stored string into the logging flag and the icon. If the
                // value is neither YES nor NO, for example when it was never written, both are
                // left as they are. The click handler then flips whatever flag PreferenceStore
                // already holds.
                final String ynValue = PreferenceStore.instance.readString(AppConstants.keys.getUsageStatisticsOption());
                if ("YES".equalsIgnoreCase(ynValue)) {
                    PreferenceStore.instance.setLoggingEnabled(true);
                    checkbox.setImageResource(R.drawable.checkbox_settings_selected);
                }
                else if ("NO".equalsIgnoreCase(ynValue)) {
                    PreferenceStore.instance.setLoggingEnabled(false);
                    checkbox.setImageResource(R.drawable.checkbox_settings_normal);
                }
                webView.loadUrl("file:///android_asset/privacy.html");
            }
            else if (this.getString(R.string.legal).equalsIgnoreCase(page)) {
                // 8 is View.GONE, which hides the checkbox row and frees its space.
                optionRow.setVisibility(8);
                webView.loadUrl("file:///android_asset/legal.html");
            }
            else {
                // Any unrecognized page value returns here, before the title is set.
                if (!this.getString(R.string.opensource).equalsIgnoreCase(page)) {
                    return;
                }
                optionRow.setVisibility(8);
                webView.loadUrl("file:///android_asset/source.html");
            }
            // The title is the raw extra text, for example whatever R.string.legal resolves to.
            titleView.setText((CharSequence)page);
        }
    }
}
