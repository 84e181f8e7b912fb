// Stand-in for AndroidX FragmentManager (not served): the activity's framework FragmentManager,
// seen through the AndroidX fragments its shells carry.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // The framework getFragments exists only from API 26. The AndroidX list is there on any
        // level.
        for (android.app.Fragment f : manager.getFragments()) {
            if (f instanceof Fragment.Shell)
                fragments.add(((Fragment.Shell) f).owner);
        }
        return fragments;
    }

    android.app.Fragment.SavedState saveFragmentInstanceState(Fragment fragment) {
        return manager.saveFragmentInstanceState(fragment.shell);
    }

    public Fragment findFragmentById(int id) {
        android.app.Fragment f = manager.findFragmentById(id);
        return f instanceof Fragment.Shell ? ((Fragment.Shell) f).owner : null;
    }
}
