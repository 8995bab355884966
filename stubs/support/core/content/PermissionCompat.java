// Replacement for an outside permission helper that no registry serves: hands on to androidx.core.
package support.core.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionCompat {
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
