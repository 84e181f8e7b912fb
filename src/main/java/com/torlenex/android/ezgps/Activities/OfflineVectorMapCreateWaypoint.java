package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.torlenex.android.ezgps.AddTrailDialog;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.R;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.Date;

/**
 * Offline-map counterpart of the waypoint map tab (CreateLocationFragment): the map chosen in
 * MapSelectDialog with a centre mark, whose centre is saved as a named waypoint. The map itself is
 * OfflineVectorMap's; trails it loads itself get the Waypoint* marker handlers.
 */
public class OfflineVectorMapCreateWaypoint extends OfflineVectorMap {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // the map could not be opened
        // The save controls are inflated into the map's root, so they are drawn over the map.
        getLayoutInflater().inflate(R.layout.offline_map_create_waypoint, (ViewGroup) findViewById(R.id.root));
    }

    @Override
    public void handleIntent(Intent intent) {
        // Another map picked from the menu opens on this screen again.
        intent.setClass(this, OfflineVectorMapCreateWaypoint.class);
        super.handleIntent(intent);
    }

    @Override
    TrailLoadTask newTrailTask(String tableName) {
        // Every trail loaded here gets the waypoint screen's start and finish handlers.
        return new WaypointRouteMarkers(this, tableName);
    }

    // Restored trails get the waypoint screen's start and finish markers.
    @Override
    AsyncTask<Void, Void, AddTrailDialog.TrailData> restoredTrailTask(String trail) {
        return newTrailTask(trail);
    }

    // Save button: up to six waypoints unless purchased, as on the map tab.
    public void saveMapCenter(View v) {
        // A tap before the map is ready is ignored.
        if (vtmMap == null) return;
        SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
        // The same schema as the waypoint list, so whichever screen runs first creates the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        Cursor c = db.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
        // Every row counts towards the limit; only the number of rows is used.
        int count = c.getCount();
        c.close();
        boolean purchased = getSharedPreferences("purchase_pref", MODE_PRIVATE).getBoolean("appIsPurchased", false);

        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With 6 waypoints already saved, the seventh save opens the purchase offer instead.
        if (count >= 6 && !purchased) {
            dialog.setContentView(R.layout.purchase_option_dialog);
            dialog.findViewById(R.id.purchase_button).setOnClickListener(view -> {
                dialog.dismiss();
                startActivity(new Intent(this, PurchaseApp.class));
            });
            dialog.findViewById(R.id.no_thanks_button).setOnClickListener(view -> dialog.dismiss());
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            return;
        }

        // The centre is taken now, so moving the map while the dialog is open does not change it.
        final org.oscim.core.GeoPoint center = getMapCenter();
        dialog.setContentView(R.layout.waypoint_naming_dialog);
        final EditText nameView = dialog.findViewById(R.id.waypoint_name);
        dialog.findViewById(R.id.save_waypoint_name_button).setOnClickListener(view -> {
            // Same cleaning as the map tab: quotes and commas dropped, parentheses made underscores.
            String name = nameView.getText().toString().replace("'", "").replace("\"", "")
                    .replace(",", "").replace('(', '_').replace(')', '_');
            // A name that is empty after cleaning saves nothing and leaves the dialog open.
            if (name.length() == 0) return;
            // The name is bound as a parameter and must match exactly for the save to be refused
            // as a duplicate.
            Cursor found = db.rawQuery("SELECT WaypointName FROM WAYPOINTS WHERE WaypointName = ?", new String[]{name});
            boolean exists = found.getCount() > 0;
            found.close();
            if (exists) {
                final Dialog errorDialog = new Dialog(this, R.style.ThemeDialogCustom);
                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                errorDialog.setContentView(R.layout.blue_dialog_one_button);
                ((TextView) errorDialog.findViewById(R.id.title)).setText(R.string.app_name);
                ((TextView) errorDialog.findViewById(R.id.msg)).setText(R.string.name_exists);
                errorDialog.findViewById(R.id.button1).setOnClickListener(b -> errorDialog.dismiss());
                errorDialog.show();
                return;
            }
            // Altitude -9999 and 'noaddress': neither is known for a point picked on the map.
            db.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?,'noaddress')",
                    new Object[]{name, center.getLatitude(), center.getLongitude(), -9999.0, new Date().getTime()});
            dialog.dismiss();
            Main.showToast(this, R.string.location_saved, Gravity.CENTER, 0, 0);
        });
        dialog.show();
    }

    /**
     * This screen's trail loader: OfflineVectorMap's, with the Waypoint* start and finish handlers.
     */
    static class WaypointRouteMarkers extends TrailLoadTask {
        WaypointRouteMarkers(OfflineVectorMapCreateWaypoint context, String tableName) {
            super(context, tableName);
        }

        @Override
        ItemizedLayer.OnItemGestureListener<MarkerInterface> startListener(OfflineVectorMap context, String coordPref, AddTrailDialog.TrailData result, Map vtmMap) {
            // newTrailTask always passes this screen as the context, so the cast holds.
            return new WaypointStartMarkerListener(this, (OfflineVectorMapCreateWaypoint) context, coordPref, result, vtmMap);
        }

        @Override
        ItemizedLayer.OnItemGestureListener<MarkerInterface> finishListener(OfflineVectorMap context, String coordPref, AddTrailDialog.TrailData result, Map vtmMap) {
            // The context is always this screen, as for the start listener.
            return new WaypointFinishMarkerListener(this, (OfflineVectorMapCreateWaypoint) context, result, coordPref, vtmMap);
        }
    }

    /** A start/finish bubble; a TrackMarkerLayer, so clearSelection removes it. */
    public static class WaypointMarkerItem extends TrackMarkerLayer {
        public WaypointMarkerItem(Map map, MarkerSymbol symbol) {
            super(map, symbol);
        }
    }
}
