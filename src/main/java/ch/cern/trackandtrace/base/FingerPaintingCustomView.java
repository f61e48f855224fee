package ch.cern.trackandtrace.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import ch.cern.trackandtrace.utils.Constants;

/**
 * Signature pad of the finalize screen. Each finger stroke is drawn black, with round caps and
 * joins, Constants.FINGERPAINT_SIGNATURE_STROKE_WIDTH_DP wide, onto an offscreen bitmap the size
 * of the view. The bitmap background is transparent.
 */
public class FingerPaintingCustomView extends View {

    private final Paint strokePaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * The stroke the finger is drawing right now. It is copied onto the bitmap when the finger
     * lifts.
     */
    private final Path currentStroke = new Path();

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean strokeActive;
    private float lastX;
    private float lastY;

    public FingerPaintingCustomView(Context context) {
        super(context);

        final float density = context.getResources().getDisplayMetrics().density;
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(Constants.FINGERPAINT_SIGNATURE_STROKE_WIDTH_DP * density);
    }

    /**
     * @return the offscreen bitmap holding every finished stroke. Before the view has a size it is
     * an empty 1x1 bitmap.
     */
    public Bitmap getBitmap() {
        ensureBitmap();
        return bitmap;
    }

    /**
     * Wipes all strokes, including one still being drawn, and redraws the empty pad.
     */
    public void clearDrawing() {
        currentStroke.reset();
        strokeActive = false;
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (width <= 0 || height <= 0) {
            return;
        }
        // Strokes drawn at the old size are kept, anchored at the top left corner.
        final Bitmap oldBitmap = bitmap;
        createBitmap(width, height);
        if (oldBitmap != null) {
            bitmapCanvas.drawBitmap(oldBitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(currentStroke, strokePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke.reset();
                currentStroke.moveTo(x, y);
                lastX = x;
                lastY = y;
                strokeActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!strokeActive) {
                    return false;
                }
                // Historical points arrive batched in one move event; each one extends the stroke.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    extendStroke(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                extendStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!strokeActive) {
                    return false;
                }
                // A tap without movement still leaves a dot, because of the round cap.
                currentStroke.lineTo(x, y);
                ensureBitmap();
                bitmapCanvas.drawPath(currentStroke, strokePaint);
                currentStroke.reset();
                strokeActive = false;
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * Smooths the stroke with a quadratic curve through the midpoint of the last two points.
     */
    private void extendStroke(float x, float y) {
        currentStroke.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    private void ensureBitmap() {
        if (bitmap == null) {
            createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
        }
    }

    private void createBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }
}
