/*
 * Helpers for images the app loads. getRealPathFromUri turns a Uri into a file path.
 * fixOrientation reads the EXIF orientation from that path and hands the rotation or flip to
 * SplitCamera_Crop's static rotateBitmap and flipBitmap.
 */
package ob.split.photo.photosplit.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

import ob.split.photo.photosplit.activity.SplitCamera_Crop;

public class ImageUtils {

    /**
     * The file behind a picked image: a file Uri's own path, or the media store's DATA column for
     * a content Uri. Null when neither is known.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // File Uris carry their path already; only other schemes are queried through the content
        // resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor when the block ends, and a null cursor is checked
        // before use.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the bitmap upright by its file's EXIF orientation, or returns it as it is.
     */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) {
        int orientation;
        try {
            // An IOException on reading returns the bitmap unchanged. A file without the tag
            // counts as ORIENTATION_NORMAL.
            orientation = new ExifInterface(getRealPathFromUri(context, uri))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        // Only three rotations and two flips change the bitmap; every other value, including
        // transpose and transverse, returns it as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return SplitCamera_Crop.rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return SplitCamera_Crop.rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return SplitCamera_Crop.rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return SplitCamera_Crop.flipBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return SplitCamera_Crop.flipBitmap(bitmap, false, true);
            default:
                return bitmap;
        }
    }
}
