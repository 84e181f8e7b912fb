// Stand-in for Play services' security provider installer (not served): the JVM's providers stay.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {

    /**
     * Installs nothing and never throws, unlike Play services.
     */
    public static void installIfNeeded(Context context) {
    }
}
