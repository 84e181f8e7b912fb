/*
 * Opens an options dialog for a tapped row in the map list, offering to view or delete that map.
 * The choice goes to a MapOptionsListener holding this listener and the row index, so list must
 * keep the adapter's row order. After it is shown, the dialog gets the primary colour and 90% of
 * the screen width.
 */
package com.torlenex.android.ezgps;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

class MapItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * This is the same list object handed to the adapter in refreshMapList, so pos indexes it
     * directly.
     */
    final ArrayList<MapManager.MapFile> list;
    final MapManager manager;
    MapItemClickListener(MapManager manager, ArrayList<MapManager.MapFile> list){
        this.manager = manager;
        this.list = list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(manager);
        MapManager.MapFile mapFile = list.get(pos);
        optionsBuilder.setTitle(mapFile.name);
        optionsBuilder.setIcon(R.drawable.ic_launcher);
        // Label order fixes the option index that MapOptionsListener switches on: 0 is view, 1 is
        // delete.
        String[] optionLabels = new String[]{manager.getString(R.string.view_map), manager.getString(R.string.delete_map)};
        MapOptionsListener options = new MapOptionsListener(this, pos);
        optionsBuilder.setItems(optionLabels, options);

        AlertDialog optionsDialog = optionsBuilder.show();
        // Styling runs after show() so the dialog window exists. Any exception is swallowed and
        // the dialog keeps its default look.
        try {
            ((ViewGroup) optionsDialog.getWindow().getDecorView()).getChildAt(0)
                    .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(manager, R.color.primary)));
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // For example, a 1080 px wide display gives a 972 px dialog.
            int width = (int) (metrics.widthPixels * 0.90);
            WindowManager.LayoutParams params = optionsDialog.getWindow().getAttributes();
            params.width = width;
            optionsDialog.getWindow().setAttributes(params);
        } catch (Exception e){    /*  Nothing happens  */   }
    }

}
