package com.torlenex.android.ezgps.satellite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.R;

import java.io.File;

/**
 * The storage tab of the map manager: the offline maps on every volume, listed as the delete tab
 * lists them. A tapped map moves to the other volume through FileCopyingService, and the list is
 * rebuilt when the service reports the copy.
 */
public class ManageMapStorageFragment extends DeleteMapFragment {

    private View rootView;

    public static ManageMapStorageFragment newInstance() {
        return new ManageMapStorageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view. It is kept so onActivityCreated can find the list.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = rootView.findViewById(R.id.list);
        // A tap offers to move the map rather than delete it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                showMoveDialog(((MapListAdapter) adapterView.getAdapter()).getItem(pos));
            }
        });
    }

    /**
     * Asks whether to move the map to the other volume, or says why it cannot while a download or
     * copy runs.
     */
    private void showMoveDialog(final MapInfo mapInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mapInfo.name);

        // maps cannot be moved while one is being downloaded or copied
        if (Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext()) || Main.isServiceRunning(FileCopyingService.class, getContext())) {
            builder.setMessage(R.string.unable_to_move_while_downloading);
            builder.setNeutralButton(R.string.close, null);
            builder.show();
            return;
        }

        // The map moves to the files root of the other volume; the service writes into its Maps
        // folder, which getExternalFilesDirs creates.
        File[] mapFolders = ContextCompat.getExternalFilesDirs(getContext(), "Maps");
        // A map directly in the primary volume's Maps folder counts as internal. Any other
        // location is taken as the second volume.
        final boolean onPrimary = new File(mapInfo.path).getParentFile().equals(mapFolders[0]);
        // The destination is the files directory above Maps, not Maps itself.
        final File destination = (onPrimary ? mapFolders[1] : mapFolders[0]).getParentFile();

        builder.setMessage(getString(R.string.move_map_to) + " " + getString(onPrimary ? R.string.sd_card : R.string.internal_memory) + "?");
        builder.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), FileCopyingService.class);
                // The service takes the source path, then the destination directory, as one string
                // array.
                intent.putExtra("paths", new String[]{mapInfo.path, destination.getAbsolutePath()});
                // From Android 8 a service started while the app may be in the background must be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
