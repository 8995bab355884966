/*
 * Draws a bitmap scaled to fit and centred in the view, dims the image outside a crop frame, and
 * lets touch move or resize that frame within the image. resetFrame() recomputes imageRect, the
 * bitmap's on-screen box, and frame whenever the bitmap, the aspect settings or the view size
 * change, and it does nothing until both a bitmap and a size are known. On ACTION_DOWN,
 * onTouchEvent picks a corner resize (anchor set) or a move (anchor null), and ACTION_MOVE then
 * calls resizeFrame or moveFrame. getCroppedImage maps frame back into bitmap pixels through the
 * same fit scale.
 */
package ob.split.photo.photosplit.cropphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the view with a crop frame over it. Dragging inside the frame moves
 * it; dragging a corner resizes it, keeping the aspect ratio when that is fixed.
 */
public class CropPhoto extends View {
    /**
     * Smallest width and height, in view pixels, that a resize clamps the frame to.
     */
    private static final float MIN_SIZE = 20;

    private Bitmap bitmap;
    /**
     * The bitmap's on-screen box after fitting; moveFrame and resizeFrame keep the frame inside
     * it.
     */
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    /**
     * Used only while fixedAspectRatio is set, as the ratio aspectX / aspectY; for example 4 and 3
     * give about 1.333.
     */
    private float aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    // The corner that stays put while another is dragged, or null while the frame is moved.
    private float[] anchor;
    /**
     * Previous touch point, updated after every handled event so that ACTION_MOVE can compute the
     * drag delta for moveFrame.
     */
    private float lastX, lastY;
    /**
     * Set by a DOWN that hits the frame or a corner and cleared by any action other than DOWN or
     * MOVE; MOVE events are refused while it is false.
     */
    private boolean dragging;
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();

    public CropPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
        // Translucent black with alpha 0x99, used to dim the image outside the frame.
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetFrame();
    }

    public void setAspectRatio(float aspectX, float aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        resetFrame();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetFrame();
    }

    /**
     * The part of the bitmap under the frame, in the bitmap's own pixels.
     */
    public Bitmap getCroppedImage() {
        // Converts view pixels to bitmap pixels. The fit keeps the bitmap's proportions, so one
        // factor serves both axes; a 2000-wide bitmap shown 500 wide gives 4.
        float scale = bitmap.getWidth() / imageRect.width();
        // Offset from the image's corner, scaled into bitmap pixels and clamped at 0 so rounding
        // cannot go negative.
        int left = Math.max(0, Math.round((frame.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((frame.top - imageRect.top) * scale));
        // Keeps left + width within the bitmap after rounding.
        int width = Math.min(bitmap.getWidth() - left, Math.round(frame.width() * scale));
        int height = Math.min(bitmap.getHeight() - top, Math.round(frame.height() * scale));
        // At least 1 pixel each way, because createBitmap needs positive sizes.
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /**
     * Fits the bitmap to the view, centred, and puts the frame over all of it or, with a fixed
     * ratio, over the largest centred part of that ratio.
     */
    private void resetFrame() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller scale fits the whole bitmap. For example, 1000x500 in a 400x400 view gives
        // min(0.4, 0.8) = 0.4, so the image is 400x200 with 100 px free above and below.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        frame.set(imageRect);
        if (fixedAspectRatio) {
            float ratio = aspectX / aspectY;
            // Shortens the side that is too long for the ratio. Continuing the example, w/h = 2
            // with ratio 1 gives w = 200, so the frame is inset 100 on left and right.
            if (w / h > ratio) w = h * ratio;
            else h = w / ratio;
            frame.inset((imageRect.width() - w) / 2, (imageRect.height() - h) / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        Path shade = new Path();
        // EVEN_ODD turns the overlap of the two rectangles into a hole, so only the image outside
        // the frame is shaded.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(imageRect, Path.Direction.CW);
        shade.addRect(frame, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The corner touch radius is 24 dp converted to pixels.
                float reach = 24 * getResources().getDisplayMetrics().density;
                boolean nearLeft = Math.abs(x - frame.left) < reach, nearRight = Math.abs(x - frame.right) < reach;
                boolean nearTop = Math.abs(y - frame.top) < reach, nearBottom = Math.abs(y - frame.bottom) < reach;
                // A corner counts only when the touch is near one vertical edge and one horizontal
                // edge. The opposite corner becomes the anchor: near left and top anchors at right
                // and bottom.
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    anchor = new float[]{nearLeft ? frame.right : frame.left, nearTop ? frame.bottom : frame.top};
                } else if (frame.contains(x, y)) {
                    anchor = null;
                } else {
                    // Returning false on DOWN outside the frame refuses the gesture.
                    return false;
                }
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                if (anchor == null) moveFrame(x - lastX, y - lastY);
                else resizeFrame(x, y);
                invalidate();
                break;
            default:
                dragging = false;
        }
        // Also stored on DOWN, so the first MOVE's delta is measured from the press point.
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveFrame(float dx, float dy) {
        // Clamps the delta so the frame stays in imageRect. The lower bound stops the left edge
        // from passing the image's left, and the upper bound stops the right edge from passing its
        // right.
        dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
        dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to x, y inside the image; the anchor corner stays.
     */
    private void resizeFrame(float x, float y) {
        float ax = anchor[0], ay = anchor[1];
        // Room from the anchor to the image edge on the finger's side, so the dragged corner may
        // cross the anchor and flip the frame.
        float maxW = x < ax ? ax - imageRect.left : imageRect.right - ax;
        float maxH = y < ay ? ay - imageRect.top : imageRect.bottom - ay;
        float w = Math.max(MIN_SIZE, Math.min(maxW, Math.abs(x - ax)));
        float h = Math.max(MIN_SIZE, Math.min(maxH, Math.abs(y - ay)));
        if (fixedAspectRatio) {
            float ratio = aspectX / aspectY;
            // The width leads and the height follows. If that overruns the room, the height is
            // capped and the width is recomputed. For example, ratio 2, w 300 and maxH 100 give h
            // 150 > 100, so h = 100 and w = 200.
            h = w / ratio;
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        }
        // The frame extends from the anchor toward the finger: to the anchor's left it ends at ax,
        // and to its right it starts there.
        float left = x < ax ? ax - w : ax, top = y < ay ? ay - h : ay;
        frame.set(left, top, left + w, top + h);
    }
}
