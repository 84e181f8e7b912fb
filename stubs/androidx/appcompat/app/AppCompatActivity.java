// Stand-in for AndroidX AppCompat (not served): the framework activity with an action bar that is
// never null, as AppCompat keeps its own bar even when the window has no title.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * Never null, unlike AppCompat under a theme without an action bar.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null)
            supportActionBar = new ActionBar(this);
        return supportActionBar;
    }
}
