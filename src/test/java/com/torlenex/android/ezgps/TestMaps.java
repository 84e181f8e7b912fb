package com.torlenex.android.ezgps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the smallest valid mapsforge binary map (format version 3): a header for the given
 * bounding box and one zoom interval whose single tile holds no data.
 */
public class TestMaps {

    private static final int MIN_ZOOM = 0, MAX_ZOOM = 21;

    public static File write(File file, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        // The sub-file: a tile index of one 5-byte entry pointing just past itself, then the tile:
        // no POIs and no ways on any zoom level, and a first-way offset of 0.
        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        // The single index entry holds offset 5, the index's own length, so the tile starts right
        // after it.
        subFile.write(new byte[]{0, 0, 0, 0, 5});
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++)
            subFile.write(new byte[]{0, 0});
        subFile.write(0);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(3);                                   // file version
        out.writeLong(0);                                  // file size, set below
        out.writeLong(System.currentTimeMillis());         // date of creation
        // Coordinates are stored as microdegrees, truncated toward zero: 51.5 becomes 51500000.
        out.writeInt((int) (minLat * 1e6));
        out.writeInt((int) (minLon * 1e6));
        out.writeInt((int) (maxLat * 1e6));
        out.writeInt((int) (maxLon * 1e6));
        out.writeShort(256);                               // tile size
        writeString(out, "Mercator");
        out.writeByte(0);                                  // no optional fields
        out.writeShort(0);                                 // POI tags
        out.writeShort(0);                                 // way tags
        out.writeByte(1);                                  // zoom intervals
        out.writeByte(0);                                  // base zoom level
        out.writeByte(MIN_ZOOM);
        out.writeByte(MAX_ZOOM);
        // The 20-byte "mapsforge binary OSM" magic plus the 4-byte header length come before the
        // header, so offsets in the file start at 24.
        int headerStart = 20 + 4;
        // The 16 bytes are the sub-file start and size, two longs not yet written when this is
        // computed.
        long subFileStart = headerStart + header.size() + 16;
        out.writeLong(subFileStart);
        out.writeLong(subFile.size());

        byte[] headerBytes = header.toByteArray();
        long fileSize = subFileStart + subFile.size();
        // DataOutputStream writes big-endian, so the file size goes into bytes 4 to 11 of the
        // header, just after the 4-byte version, most significant byte first.
        for (int i = 0; i < 8; i++)
            headerBytes[4 + i] = (byte) (fileSize >>> (56 - 8 * i));

        // The file needs a parent directory here, since getParentFile gives null for a bare name.
        file.getParentFile().mkdirs();
        try (DataOutputStream map = new DataOutputStream(new FileOutputStream(file))) {
            map.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            map.writeInt(headerBytes.length);
            map.write(headerBytes);
            map.write(subFile.toByteArray());
        }
        return file;
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // This holds only for strings under 128 bytes; a longer one would need the high bit set
        // and a second byte.
        out.writeByte(bytes.length);                       // one VBE-U byte for short strings
        out.write(bytes);
    }
}
