// Stand-in for Google Play Billing (not served): the store never returns product details.
package com.android.billingclient.api;

public class SkuDetails {
}
