package com.torlenex.android.ezgps;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The platform lists the app's files folder on every mounted storage volume; Robolectric lists
 * only the first. This shadow adds the folder on each volume a test adds with
 * ShadowEnvironment.addExternalDir, as the platform does for a removable card, and null for one
 * set unmounted, as the platform lists a volume that is not available.
 */
@Implements(className = "android.app.ContextImpl")
public class SecondVolume extends ShadowContextImpl {

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        // Robolectric's own entries stay first, ahead of the added volumes.
        List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
        for (File volume : Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName())) {
            // A null type means the files folder itself.
            File dir = type == null ? volume : new File(volume, type);
            // An unmounted volume keeps its place in the array as null, so callers must skip null
            // entries.
            if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState(volume)))
                dir = null;
            else
                dir.mkdirs();
            dirs.add(dir);
        }
        return dirs.toArray(new File[0]);
    }
}
