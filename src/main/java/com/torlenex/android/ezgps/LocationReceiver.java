/*
 * Contract for screens that refresh, handle intents and report current latitude/longitude.
 */
package com.torlenex.android.ezgps;

import android.content.Intent;

public  interface LocationReceiver {
    public void refresh();

    public void handleIntent(Intent intent);

    public double[] currentLatLng();
}
