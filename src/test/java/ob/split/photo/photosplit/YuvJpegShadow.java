package ob.split.photo.photosplit;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric 4.18.1 has no shadow for YuvImage: its native nativeCompressToJpeg returns false
 * and writes nothing. This test shadow converts NV21 to ARGB in Java and lets the (NATIVE mode)
 * Bitmap.compress do the JPEG encoding.
 */
@Implements(YuvImage.class)
public class YuvJpegShadow {
  @RealObject private YuvImage real;

  @Implementation
  protected boolean compressToJpeg(Rect r, int quality, OutputStream stream) {
    if (real.getYuvFormat() != ImageFormat.NV21) return false;
    byte[] d = real.getYuvData();
    int w = real.getWidth(), h = real.getHeight();
    int[] argb = new int[r.width() * r.height()];
    for (int y = r.top; y < r.bottom; y++) {
      for (int x = r.left; x < r.right; x++) {
        int yy = (d[y * w + x] & 0xff);
        int uvi = w * h + (y >> 1) * w + (x & ~1);
        int v = (d[uvi] & 0xff) - 128, u = (d[uvi + 1] & 0xff) - 128;
        int rr = clamp(yy + (int) (1.402f * v));
        int gg = clamp(yy - (int) (0.344f * u + 0.714f * v));
        int bb = clamp(yy + (int) (1.772f * u));
        argb[(y - r.top) * r.width() + (x - r.left)] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
      }
    }
    return Bitmap.createBitmap(argb, r.width(), r.height(), Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  private static int clamp(int c) { return c < 0 ? 0 : Math.min(255, c); }
}
