/*
 * Stand-in for zxingscanner 2.x (com.mylhyl.zxing.scanner, not served here): a camera preview
 * that decodes the preview frames with zxing core and reports the first code it finds. No
 * viewfinder drawing, torch or beep.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner view. The host calls {@link #onResume()} and {@link #onPause()} from its own; the camera
 * is open only between them. After a completion no further frame is decoded until
 * {@link #restartPreviewAfterDelay(long)}.
 */
public class ScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final SurfaceView surfaceView;
    private OnScannerCompletionListener listener;
    private Camera camera;
    private int frameWidth, frameHeight;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private SurfaceHolder surface;
    /** A frame is being decoded, or a code was found and not yet released. */
    private volatile boolean busy;
    private volatile boolean completed;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    /** Opens the camera and starts decoding its frames. */
    public void onResume() {
        decodeThread = new HandlerThread("ScannerView-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        completed = false;
        busy = false;
        camera = Camera.open();
        if (camera == null) {
            return;
        }
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        camera.setPreviewCallback(this);
        startPreview();
    }

    /** Stops decoding and releases the camera. */
    public void onPause() {
        mainHandler.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    /** Lets the next code found, after {@code delayMillis}, be reported again. */
    public void restartPreviewAfterDelay(long delayMillis) {
        mainHandler.postDelayed(() -> {
            completed = false;
            busy = false;
        }, delayMillis);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (busy || completed || decodeHandler == null) {
            return;
        }
        busy = true;
        final int width = frameWidth;
        final int height = frameHeight;
        decodeHandler.post(() -> decode(data, width, height));
    }

    private void decode(byte[] data, int width, int height) {
        // Decodes the whole preview frame as delivered, unrotated; the library limits decoding to
        // the area inside its viewfinder.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            busy = false;
            return;
        }
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        final Result found = result;
        mainHandler.post(() -> {
            if (completed || camera == null) {
                return;
            }
            completed = true;
            if (listener != null) {
                listener.onScannerCompletion(found, ResultParser.parseResult(found), barcode);
            }
        });
    }

    private void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            // no preview on this surface; frames do not come either
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
