// Stand-in for AndroidX FragmentActivity (not served): a framework activity whose fragment
// manager and <fragment> layout tags serve AndroidX fragments.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;
    private final SparseArray<Fragment> layoutFragments = new SparseArray<>();

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null)
            supportFragmentManager = new FragmentManager(getFragmentManager());
        return supportFragmentManager;
    }

    // A <fragment> tag naming an AndroidX fragment becomes a container with the tag's id and
    // layout; the fragment is added into it once setContentView has put the layout in place.
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        String className = "fragment".equals(name)
                ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name") : null;
        if (className == null)
            return super.onCreateView(parent, name, context, attrs);
        Class<?> fragmentClass;
        try {
            fragmentClass = context.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to find fragment " + className, e);
        }
        if (!Fragment.class.isAssignableFrom(fragmentClass))
            return super.onCreateView(parent, name, context, attrs);
        FrameLayout container = new FrameLayout(context, attrs);
        // After a restart the framework has brought the fragment back already.
        if (getSupportFragmentManager().findFragmentById(container.getId()) == null)
            layoutFragments.put(container.getId(), Fragment.newFragment(context, className));
        return container;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this overload adds the fragments gathered from <fragment> tags; AndroidX adds each
        // one as its tag is inflated.
        super.setContentView(layoutResID);
        if (layoutFragments.size() == 0)
            return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < layoutFragments.size(); i++)
            transaction.add(layoutFragments.keyAt(i), layoutFragments.valueAt(i));
        layoutFragments.clear();
        transaction.commitNow();
    }
}
