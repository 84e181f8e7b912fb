/*
 * Feeds a view pager four fragment pages in fixed order: CurrentLocationFragment,
 * CreateLocationFragment, WaypointNamingFragment and UtmWaypointFragment. Each page is created
 * through its newInstance factory.
 */
package com.torlenex.android.ezgps;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torlenex.android.ezgps.satellite.CreateLocationFragment;
import com.torlenex.android.ezgps.satellite.CurrentLocationFragment;
import com.torlenex.android.ezgps.satellite.UtmWaypointFragment;
import com.torlenex.android.ezgps.satellite.WaypointNamingFragment;

public class MapPagerAdapter extends FragmentStatePagerAdapter {
    
    public MapPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
            return CurrentLocationFragment.newInstance();
        case 1:
            return CreateLocationFragment.newInstance();
        case 2:
            return WaypointNamingFragment.newInstance();
          case 3:
              return UtmWaypointFragment.newInstance();

      }
      // Reached only for positions outside 0 to 3, which the pager does not request because
      // getCount returns 4.
      return null ;
    }

    @Override
    public int getCount() {
      return 4;
    }

    @Override
    public @Nullable CharSequence getPageTitle(int position) {
        // Every position returns null, so the adapter provides no page titles.
        return null;
    }
}
