package com.torlenex.android.ezgps;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The platform's search service finds an activity's searchable through the activity's
 * `android.app.default_searchable` meta-data and reads that searchable's `android.app.searchable`
 * XML; Robolectric answers no searchable at all, so the search dialog never opens. This shadow
 * does what the platform does for an activity's own meta-data.
 */
@Implements(SearchManager.class)
public class SearchablesFromManifest extends ShadowSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName activity) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(activity, PackageManager.GET_META_DATA);
            // metaData is null for an activity with no meta-data entries at all.
            String referred = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
            if (referred == null)
                return null;
            String pkg = activity.getPackageName();
            // A name starting with "." is relative to the package:
            // ".Activities.SearchableActivity" becomes
            // "com.torlenex.android.ezgps.Activities.SearchableActivity".
            ComponentName searchable = new ComponentName(pkg, referred.charAt(0) == '.' ? pkg + referred : referred);
            // Reads the searchable XML from the referred activity's own meta-data.
            return SearchableInfo.getActivityMetaData(context, pm.getActivityInfo(searchable, PackageManager.GET_META_DATA), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Either activity missing means no searchable, like an activity without the meta-data.
            return null;
        }
    }
}
