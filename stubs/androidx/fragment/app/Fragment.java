// Stand-in for AndroidX Fragment (not served): each fragment rides on a framework fragment, its
// Shell, which the activity's framework FragmentManager takes through the lifecycle.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final String KEY_CLASS = "androidx.fragment.app.Fragment.class";
    static final String KEY_ARGS = "androidx.fragment.app.Fragment.args";

    Shell shell = new Shell();
    private boolean userVisibleHint = true;

    public Fragment() {
        shell.owner = this;
        Bundle shellArgs = new Bundle();
        shellArgs.putString(KEY_CLASS, getClass().getName());
        shell.setArguments(shellArgs);
    }

    static Fragment newFragment(Context context, String className) {
        try {
            return (Fragment) context.getClassLoader().loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) shell.getActivity();
    }

    public Context getContext() {
        return shell.getContext();
    }

    public Resources getResources() {
        return shell.getResources();
    }

    public String getString(int resId) {
        return shell.getString(resId);
    }

    public Bundle getArguments() {
        return shell.getArguments().getBundle(KEY_ARGS);
    }

    /**
     * Writes into the shell's existing argument bundle rather than calling setArguments. So the
     * AndroidX check that throws once an added fragment's state is saved never runs here.
     */
    public void setArguments(Bundle args) {
        shell.getArguments().putBundle(KEY_ARGS, args);
    }

    /**
     * Always the activity's manager, or null before the fragment has an activity. AndroidX hands a
     * nested fragment its parent's child manager instead.
     */
    public FragmentManager getFragmentManager() {
        FragmentActivity activity = getActivity();
        return activity == null ? null : activity.getSupportFragmentManager();
    }

    public LayoutInflater getLayoutInflater() {
        return shell.getLayoutInflater();
    }

    public boolean getUserVisibleHint() {
        return userVisibleHint;
    }

    // Kept here, not handed to the framework fragment, which would hold back onStart on false.
    void setUserVisibleHint(boolean isVisibleToUser) {
        userVisibleHint = isVisibleToUser;
    }

    public void startActivity(Intent intent) {
        shell.startActivity(intent);
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /** The framework fragment that carries an AndroidX fragment and hands it each callback. */
    public static class Shell extends android.app.Fragment {

        Fragment owner;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (owner == null) { // made again by the framework from saved state
                owner = newFragment(context, getArguments().getString(KEY_CLASS));
                owner.shell = this;
            }
            owner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            owner.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            owner.onDetach();
        }
    }
}
