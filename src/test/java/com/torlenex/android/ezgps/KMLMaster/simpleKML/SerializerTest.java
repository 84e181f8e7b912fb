/*
 * Checks that Serializer.read turns KML bytes into the model tree. The tree is a Document holding
 * placemarks and nested folders, with Point, LineString, gx:Track and gx:MultiTrack geometry taken
 * from their coordinate text. It also checks that a cut-off file fails with SAXException. Each
 * test passes a literal string through the read helper, so the parser sees the same bytes a file
 * would give.
 */
package com.torlenex.android.ezgps.KMLMaster.simpleKML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Document;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Folder;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Kml;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.LineString;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.MultiTrack;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Placemark;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Point;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Track;

import org.junit.Test;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SerializerTest {

    /**
     * A new Serializer is made on each call, and the string is encoded as UTF-8 to match the
     * encoding its XML declaration names.
     */
    private static Kml read(String xml) throws Exception {
        return new Serializer().read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsNestedFoldersPlacemarksAndTheirGeometries() throws Exception {
        // The stray spaces and newlines between tags and inside the coordinate text check that the
        // parser skips them rather than turning them into values or empty tuples.
        Kml kml = read("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Document><name>Trip</name>"
                + " <Placemark><name>Summit</name><Point><coordinates>-3.0,54.5,978</coordinates></Point></Placemark>"
                + " <Folder><name>Day 1</name><Folder><name>Morning</name>"
                + "  <Placemark><name>Path</name><LineString><coordinates>\n -3.1,54.4,0 -3.2,54.45\n</coordinates></LineString></Placemark>"
                + "  <Placemark><name>Walk</name><gx:Track><when>2020-01-01T10:00:00Z</when>"
                + "   <gx:coord>-3.1 54.4 100</gx:coord><gx:coord>-3.2  54.5 120</gx:coord></gx:Track></Placemark>"
                + " </Folder></Folder>"
                + " <Placemark><name>Two days</name><gx:MultiTrack><gx:Track><gx:coord>1 2 3</gx:coord></gx:Track>"
                + "  <gx:Track><gx:coord>4 5 6</gx:coord></gx:Track></gx:MultiTrack></Placemark>"
                + "</Document></kml>");

        Document document = (Document) kml.getFeature();
        assertEquals("Trip", document.getName());
        // Only direct children count: Summit, the Day 1 folder and Two days make three, and the
        // nested Morning folder sits inside Day 1.
        assertEquals(3, document.getFeatureList().size());

        Placemark summit = (Placemark) document.getFeatureList().get(0);
        Point point = (Point) summit.getGeometryList().get(0);
        // KML writes longitude first, so "-3.0,54.5,978" gives latitude 54.5 and longitude -3.0.
        assertEquals(54.5, point.getCoordinates().getLatitude(), 0);
        assertEquals(-3.0, point.getCoordinates().getLongitude(), 0);

        // Day 1 is the second child of the document, and Morning is the first child of Day 1.
        Folder morning = (Folder) ((Folder) document.getFeatureList().get(1)).getFeatureList().get(0);
        assertEquals("Morning", morning.getName());
        LineString path = (LineString) ((Placemark) morning.getFeatureList().get(0)).getGeometryList().get(0);
        // The LineString text splits on whitespace into two tuples, "-3.1,54.4,0" and
        // "-3.2,54.45". The second has no altitude and must still parse.
        assertEquals(2, path.getCoordinates().getList().size());
        assertEquals(54.45, path.getCoordinates().getList().get(1).getLatitude(), 0);
        assertEquals(-3.2, path.getCoordinates().getList().get(1).getLongitude(), 0);

        Placemark walk = (Placemark) morning.getFeatureList().get(1);
        assertEquals("Walk", walk.getName());
        Track track = (Track) walk.getGeometryList().get(0);
        assertEquals(2, track.getCoord().size());
        // The input has two spaces after -3.2 but the expected string has one, so the coordinate
        // text is normalised on read rather than kept verbatim.
        assertEquals("-3.2 54.5 120", track.getCoord().get(1).getCoordinateString());

        MultiTrack multiTrack = (MultiTrack) ((Placemark) document.getFeatureList().get(2)).getGeometryList().get(0);
        assertEquals(2, multiTrack.getTrackList().size());
        // Each gx:Track inside the MultiTrack becomes its own Track, in document order.
        assertEquals("4 5 6", multiTrack.getTrackList().get(1).getCoord().get(0).getCoordinateString());
    }

    @Test(expected = SAXException.class)
    public void aMalformedFileRaisesSaxException() throws Exception {
        // The Placemark is never closed, so </Document> does not match the open tag and parsing
        // must throw.
        read("<kml><Document><Placemark><name>Cut off</name></Document></kml>");
    }
}
