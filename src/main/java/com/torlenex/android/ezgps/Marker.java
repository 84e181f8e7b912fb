/*
 * Declares an empty interface; implementing it adds no methods to a class.
 */
package com.torlenex.android.ezgps;

public interface Marker {
}
