/*
 * Stand-in for the camera barcode scanner. The scanner is a device whose SDK can't be had, so this
 * plain view takes its place. With no camera, a barcode reaches it through scan(String), which
 * stands for a barcode held in front of the camera.
 */
package com.belritra.datacapture.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.datacapture.parser.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The camera pane: a dark background with the text "camera" and a torch toggle button in the
 * bottom corner. A barcode is decoded only while scanning is started, capture is not paused and
 * the view is shown on screen. After each decoded barcode the view beeps and pauses its capture,
 * so the same code is not read again until resumeCapture() or startScanning() is called.
 */
public class BarcodeScannerView extends FrameLayout {

    private static final String TAG = "CTT_" + BarcodeScannerView.class.getSimpleName();

    /**
     * Receives each decoded barcode, on the thread that called scan(String).
     */
    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(String barcode);
    }

    private final ImageButton torchButton;

    private OnBarcodeScannedListener listener;
    private boolean scanning = false;
    private boolean capturePaused = false;
    private boolean torchEnabled = false;

    // Created when the view is attached to a window and released when it is detached.
    private SoundPool soundPool;
    private int beepSoundId;

    public BarcodeScannerView(Context context) {
        super(context);

        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));

        final TextView cameraLabel = new TextView(context);
        cameraLabel.setText("camera");
        cameraLabel.setTextColor(Color.LTGRAY);
        addView(cameraLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final int buttonSize = dpToPx(48);
        final LayoutParams buttonParams = new LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.END);
        buttonParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        torchButton = new ImageButton(context);
        torchButton.setBackground(null);
        torchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        torchButton.setImageDrawable(createTorchDrawable());
        torchButton.setOnClickListener(view -> setTorchEnabled(!torchEnabled));
        addView(torchButton, buttonParams);

        updateTorchButton();
    }

    /**
     * Opens the camera: scanning starts with capture running.
     */
    public void startScanning() {
        Log.d(TAG, ".startScanning()");
        scanning = true;
        capturePaused = false;
    }

    /**
     * Closes the camera. Nothing is decoded until startScanning() is called again, and the torch,
     * being the camera's flash, goes off.
     */
    public void stopScanning() {
        Log.d(TAG, ".stopScanning()");
        scanning = false;
        setTorchEnabled(false);
    }

    /**
     * Stops decoding while the camera stays open.
     */
    public void pauseCapture() {
        capturePaused = true;
    }

    /**
     * Decodes again after pauseCapture() or after a decoded barcode.
     */
    public void resumeCapture() {
        capturePaused = false;
    }

    /**
     * Switches the torch on or off. The toggle button shows the turn-on icon while the torch is on
     * and the turn-off icon while it is off.
     */
    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
        updateTorchButton();
    }

    public void setOnBarcodeScannedListener(OnBarcodeScannedListener listener) {
        this.listener = listener;
    }

    /**
     * Stands for a barcode held in front of the camera. It is decoded only while scanning is
     * started, capture is not paused and the view is shown on screen; a null or empty barcode is
     * never decoded. A decoded barcode makes the view beep, pause its capture and hand the text to
     * the listener. Call it on the UI thread, as the listener usually touches views.
     *
     * @return true if the barcode was decoded
     */
    public boolean scan(String barcode) {
        if (barcode == null || barcode.isEmpty() || !scanning || capturePaused || !isShown()) {
            Log.d(TAG, String.format(".scan() not decoded, scanning: %s, capturePaused: %s, shown: %s",
                    scanning, capturePaused, isShown()));
            return false;
        }

        Log.d(TAG, ".scan() decoded barcode: " + barcode);
        beep();
        capturePaused = true;
        if (listener != null) {
            listener.onBarcodeScanned(barcode);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            beepSoundId = soundPool.load(getContext(), R.raw.beep, 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        super.onDetachedFromWindow();
    }

    private void beep() {
        // A view shown on screen is attached, so the sound pool exists here.
        if (soundPool != null) {
            soundPool.play(beepSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    private void updateTorchButton() {
        // The drawable picks the icon from the activated state.
        torchButton.setActivated(torchEnabled);
        torchButton.setContentDescription(torchEnabled ? "Torch on" : "Torch off");
    }

    /**
     * Activated (torch on) shows the turn-on icon, otherwise the turn-off icon; each with its
     * pressed variant while pressed.
     */
    private Drawable createTorchDrawable() {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_pressed},
                decodeRawImage(R.raw.flashlight_turn_on_icon_pressed));
        drawable.addState(new int[]{android.R.attr.state_activated},
                decodeRawImage(R.raw.flashlight_turn_on_icon));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                decodeRawImage(R.raw.flashlight_turn_off_icon_pressed));
        drawable.addState(new int[]{},
                decodeRawImage(R.raw.flashlight_turn_off_icon));
        return drawable;
    }

    private Drawable decodeRawImage(int rawId) {
        Bitmap bitmap = null;
        try (InputStream inputStream = getResources().openRawResource(rawId)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.w(TAG, ".decodeRawImage() failed to close raw resource " + rawId, e);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
