package com.obrolio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature screen: the user signs on a pad with a finger; "save" writes the signature as a PNG
 * into the signature folder and returns its path in the extra KEY_SIGNATURE_PATH (RESULT_OK),
 * "cancel" returns RESULT_CANCELED. Started by GnCaptureSignature (request 5) and GnMediaAction
 * (request 6); LayoutActivity hands the result on.
 */
public class CaptureSignature extends Activity {

    public static final String KEY_SIGNATURE_PATH = "KEY_SIGNATURE_PATH";
    private static final String TAG = CaptureSignature.class.getName();

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pad = new SignaturePad(this);
        root.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button clear = button("@string/$signatureScreenClear");
        clear.setOnClickListener(v -> pad.clear());
        Button cancel = button("@string/$signatureScreenCancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button save = button("@string/$signatureScreenSave");
        save.setOnClickListener(v -> save());
        buttons.addView(clear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    public SignaturePad getPad() {
        return pad;
    }

    private Button button(String label) {
        Button b = new Button(this);
        b.setText(ResourceManager.getInstance().getStringForApp(label));
        return b;
    }

    /** An empty pad counts as no signature: nothing is returned. */
    private void save() {
        if (pad.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File file = pad.saveTo(AppDirectories.INSTANCE.getSignatureFolder());
            setResult(RESULT_OK, new Intent().putExtra(KEY_SIGNATURE_PATH, file.getAbsolutePath()));
        } catch (IOException e) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Signature could not be saved: " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * A white pad that draws the strokes of a finger in black and saves them as a PNG. Also used by
     * GnCaptureSignatureEmbedded.
     */
    public static class SignaturePad extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        public SignaturePad(Context context) {
            this(context, null);
        }

        public SignaturePad(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
            setBackgroundColor(Color.WHITE);
            setMinimumHeight(200);
        }

        public boolean isEmpty() {
            return empty;
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled())
                return false;
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    empty = false;
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }

        /** Writes the pad as "signature_<time>.png" into folder and returns the file. */
        public File saveTo(File folder) throws IOException {
            return saveTo(folder, null);
        }

        /** As saveTo(folder), with the strokes drawn over background when it is given. */
        public File saveTo(File folder, Drawable background) throws IOException {
            if (!folder.exists() && !folder.mkdirs())
                throw new IOException("Cannot create " + folder);
            int w = Math.max(getWidth(), 1);
            int h = Math.max(getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (background != null) {
                background.setBounds(0, 0, w, h);
                background.draw(canvas);
            }
            canvas.drawPath(path, paint);
            File file = new File(folder, "signature_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        }
    }
}
