// Stand-in for AndroidX AppCompat's ActionBar (not served): hands each call to the framework bar
// when the window has one.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

    private final Activity activity;
    private CharSequence title;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (activity.getActionBar() != null)
            activity.getActionBar().setTitle(title);
    }

    public void setTitle(int resId) {
        setTitle(activity.getString(resId));
    }

    /**
     * Gives the stored title; AppCompat reads the title from the bar itself.
     */
    public CharSequence getTitle() {
        return title;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (activity.getActionBar() != null)
            activity.getActionBar().setBackgroundDrawable(drawable);
    }
}
