package com.obrolio.android.qrcodeservice.kotlin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import feedback.BeepVibrator;

/**
 * Stand-in for the qrcodeservice module's camera scan screen (ML Kit live barcode scanning, not in
 * this repository). It shows the texts BarcodeScanLauncher passes and takes the code from a text
 * field (typed, or sent by a keyboard-wedge scanner); Confirm returns it as "resultDisplayValue"
 * with RESULT_OK after the module's beep (feedback.BeepVibrator), Cancel returns RESULT_CANCELED.
 */
public class LiveBarcodeScanningActivity extends Activity {

    EditText codeField;
    private BeepVibrator beepVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        beepVibrator = new BeepVibrator(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView prompt = new TextView(this);
        prompt.setText(textOr(intent.getStringExtra("pointCameraToastText"), "Point your camera at a barcode"));
        root.addView(prompt);

        codeField = new EditText(this);
        codeField.setSingleLine(true);
        root.addView(codeField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(this);
        confirm.setText(textOr(intent.getStringExtra("confirmBarcodeButtonText"), "Confirm"));
        confirm.setOnClickListener(v -> {
            String code = codeField.getText().toString().trim();
            if (code.isEmpty()) {
                return;
            }
            beepVibrator.playFeedback();
            setResult(RESULT_OK, new Intent().putExtra("resultDisplayValue", code));
            finish();
        });
        root.addView(confirm);

        Button cancel = new Button(this);
        cancel.setText(textOr(intent.getStringExtra("cancelBarcodeButtonText"), "Cancel"));
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel);

        String title = intent.getStringExtra("actionBarTitle");
        if (title != null) {
            setTitle(title);
        }
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        beepVibrator.close();
        super.onDestroy();
    }

    private static String textOr(String text, String fallback) {
        return text == null ? fallback : text;
    }
}
