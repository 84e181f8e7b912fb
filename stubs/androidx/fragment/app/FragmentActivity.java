// Stand-in for AndroidX Fragment (not served): an activity of the Android framework.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
