/*
 * Shows a single text view with the SDK level, manufacturer, model and first supported ABI, using
 * no layout resources.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/** Plain-view activity that shows basic device and build information. */
public class DiagActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setTextSize(20f);
        text.setPadding(40, 120, 40, 40);
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the preferred ABI.
        text.setText("A1Chat diag OK\nAndroid " + Build.VERSION.SDK_INT
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nABI " + Build.SUPPORTED_ABIS[0]);
        setContentView(text);
    }
}
