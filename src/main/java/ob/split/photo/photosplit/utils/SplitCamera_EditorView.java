package ob.split.photo.photosplit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Stacks the split photo's layers. Each layer is a full-size bitmap drawn at 0,0 in the order it
 * was added, so the halves line up. A layer added as selected is outlined until finalizeLayers()
 * fixes every layer in place before the screen is drawn for saving.
 */
public class SplitCamera_EditorView extends View {

    public static class Layer {
        public Bitmap bitmap;
        boolean selected;

        Layer(Bitmap bitmap, boolean selected) {
            this.bitmap = bitmap;
            this.selected = selected;
        }
    }

    public ArrayList<Layer> layers = new ArrayList<>();
    private final Paint outlinePaint = new Paint();

    public SplitCamera_EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(4);
        outlinePaint.setColor(Color.YELLOW);
    }

    public void clearLayers() {
        layers.clear();
        invalidate();
    }

    public void addLayer(Bitmap bitmap, boolean selected) {
        layers.add(new Layer(bitmap, selected));
        invalidate();
    }

    /**
     * A new photo is the layer being placed.
     */
    public void addPhoto(Bitmap bitmap) {
        addLayer(bitmap, true);
    }

    public void finalizeLayers() {
        for (Layer layer : layers) {
            layer.selected = false;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Layer layer : layers) {
            canvas.drawBitmap(layer.bitmap, 0, 0, null);
            if (layer.selected) {
                canvas.drawRect(0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight(), outlinePaint);
            }
        }
    }
}
