/*
 * Callback receiving separate changes to an enabled flag and an active flag.
 */
package com.torlenex.android.ezgps;

public interface BooleanStateListener {
        void onEnabledChanged(boolean isEnabled);
        void onActiveChanged(boolean isActive);
    }
