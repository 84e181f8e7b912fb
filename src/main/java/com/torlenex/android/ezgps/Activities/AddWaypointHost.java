/*
 * Hosts the add-waypoint screens as tabs in a ViewPager and serves as the LocationReceiver that
 * MapSelectDialog calls back. Two flags arrive through BooleanStateListener: busy from
 * onActiveChanged and unsaved changes from onEnabledChanged, and together they decide whether the
 * back key opens the discard prompt. Leaving the page at index 1 tells the CreateLocationFragment
 * to drop its waypoint, while arriving at it warns when no network is connected. A map picked in
 * the dialog arrives in handleIntent and is forwarded with the same extras.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlenex.android.ezgps.BooleanStateListener;
import com.torlenex.android.ezgps.LocationReceiver;
import com.torlenex.android.ezgps.MapPagerAdapter;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.satellite.CreateLocationFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class AddWaypointHost extends AppCompatActivity implements BooleanStateListener, LocationReceiver {

    /**
     * Set by onActiveChanged; while true the back key falls through to default handling even with
     * unsaved changes.
     */
    private boolean busy = false;
    /**
     * Set by onEnabledChanged; when true and busy is false, the back key shows the discard dialog
     * instead of leaving.
     */
    private boolean hasChanges = false;


    /**
     * One-button notice shown when the page at index 1 is selected without a network; its button
     * only dismisses it.
     */
    private void showMapInternetDialog() {

        final Dialog dialog1 = new Dialog(AddWaypointHost.this, R.style.ThemeDialogCustom);

        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.blue_dialog_one_button);
        TextView title = dialog1.findViewById(R.id.title);
        title.setText(R.string.app_name);
        TextView msg = dialog1.findViewById(R.id.msg);
        msg.setText(R.string.map_requires_internet);
        Button ok_button = dialog1.findViewById(R.id.button1);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog1.show();
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        this.busy = isActive;
    }

    @Override
    public void refresh() {
        // Reached from MapSelectDialog's download button once a connection is confirmed;
        // show_download_frag is set to true for MapManagerHost to read.
        Intent i = new Intent(this, MapManagerHost.class);
        i.putExtra("show_download_frag", true);
        startActivity(i);
    }

    @Override
    public double[] currentLatLng() {
        // Fixed pair with no position lookup; MapSelectDialog copies index 0 and 1 into the
        // myLatitude and myLongitude extras.
        return new double[]{-999.0, -999.0};
    }

    public void showDiscardDialog() {
        final Dialog dialog = new Dialog(AddWaypointHost.this, R.style.ThemeDialogCustom);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.blue_dialog_two_buttons);
        // Not cancelable, so the back key or an outside touch cannot close it; only the two
        // buttons can.
        dialog.setCancelable(false);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.app_name));
        TextView msg = dialog.findViewById(R.id.msg);
        msg.setText(getString(R.string.push_save_button));
        // button2 only dismisses, leaving the user on this screen with the coordinates intact.
        Button yes_button = dialog.findViewById(R.id.button2);
        yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // button1 is relabeled to discard and finishes the activity, dropping the unsaved
        // coordinates.
        Button nah_button = dialog.findViewById(R.id.button1);
        nah_button.setText(R.string.discard_coordinates);
        nah_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AddWaypointHost.this.finish();
            }
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_waypoint_host_layout);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        MapPagerAdapter mapPagerAdapter = new MapPagerAdapter(AddWaypointHost.this, getSupportFragmentManager());
        final ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(mapPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // Icons are added after setupWithViewPager, which creates one tab per adapter page; before
        // it there are no tabs to decorate.
        addTabIcons(tabLayout);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Index 1 is the tab given the globe icon in addTabIcons. Moving to any other page
                // makes the first CreateLocationFragment found discard its waypoint; the break
                // stops at that first match.
                if (position != 1) {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null && fragments.size() > 0) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof CreateLocationFragment) {
                                CreateLocationFragment cf = (CreateLocationFragment) fragment;
                                cf.discardWaypoint();
                                break;
                            }
                        }
                    }
                } else {
                    // The network check only warns; the page still opens.
                    boolean isNetworkConnected = Main.isNetworkConnected(AddWaypointHost.this);
                    if (!isNetworkConnected) {
                        showMapInternetDialog();
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    // Asks before leaving with unsaved coordinates.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the discard dialog asks, the key is kept from super.onKeyDown, which would finish
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //This handles the back button for the activity
            if (!busy) {
                if (hasChanges) {
                    showDiscardDialog();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addTabIcons(TabLayout tabLayout) {
        int[] draw = {R.drawable.gps_stats_icon_white_thin, R.drawable.globe_white,
                R.drawable.keyboard_icon, R.drawable.utm_tab_icon};
        // i advances even when a tab is null, so each icon stays paired with its position: 0
        // stats, 1 globe, 2 keyboard, 3 UTM.
        int i = 0;
        for (int dr : draw) {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (t != null) {
                ViewGroup cv = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_custom_layout, null);
                ImageView iconView = cv.findViewById(R.id.icon);
                iconView.setImageResource(dr);
                t.setCustomView(cv);
            }
            i++;
        }
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
        this.hasChanges = isEnabled;
    }

    @Override
    public void handleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // Called by MapSelectDialog after a map row is picked; every extra it built is copied into
        // a new intent for OfflineVectorMapCreateWaypoint rather than the OfflineVectorMap target
        // the dialog set.
        Intent mapIntent = new Intent(this, OfflineVectorMapCreateWaypoint.class);
        mapIntent.putExtras(b);
        startActivity(mapIntent);
    }
}
