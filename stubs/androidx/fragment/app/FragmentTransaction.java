// Stand-in for AndroidX FragmentTransaction (not served): a framework transaction of the
// fragments' shells.
package androidx.fragment.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // Dropped: the framework transaction takes animator resources only and fails on the view
    // animations (android.R.anim.*) that AndroidX accepts.
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment.shell);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment.shell);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment.shell, tag);
        return this;
    }

    FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment.shell);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }

    public void commitNow() {
        transaction.commitNow();
    }

    void commitNowAllowingStateLoss() {
        transaction.commitNowAllowingStateLoss();
    }
}
