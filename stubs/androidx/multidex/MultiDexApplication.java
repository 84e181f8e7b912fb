// Stand-in for AndroidX MultiDex (not served here): the platform loads every dex itself from API 21.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
