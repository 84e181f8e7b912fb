// Stand-in for AndroidX Core's ContextCompat (not served): the Context methods the framework has
// had since API 23.
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
