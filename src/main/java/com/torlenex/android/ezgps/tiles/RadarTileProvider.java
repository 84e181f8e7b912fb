package com.torlenex.android.ezgps.tiles;

import com.torlenex.android.ezgps.GenericTileProvider;

/**
 * One frame of the RainViewer radar: {ts} in the template is the frame's time in epoch seconds,
 * and {z}, {x} and {y} name the tile.
 */
public class RadarTileProvider extends GenericTileProvider {

    public RadarTileProvider(int width, int height, String template, long timestamp) {
        // {ts} is filled once here, so each radar frame needs its own provider.
        super(width, height, template.replace("{ts}", String.valueOf(timestamp)));
    }
}
