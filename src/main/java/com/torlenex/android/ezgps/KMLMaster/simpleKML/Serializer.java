/*
 * Reads a KML stream into the model tree with the JDK's DOM parser. read checks the root and keeps
 * the first child that readFeature recognises. readFeature recurses through readFeatures for
 * Document and Folder elements, and sends each Placemark child to readGeometry. readGeometry
 * builds Points and LineStrings from readCoordinates and Tracks from readTrack. Any element these
 * methods do not recognise yields null and is dropped by its caller. The class has no fields, so
 * one instance can read any number of streams.
 */
package com.torlenex.android.ezgps.KMLMaster.simpleKML;

import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Coordinate;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Coordinates;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Document;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Feature;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Folder;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Geometry;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Kml;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.LineString;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.MultiTrack;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Placemark;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Point;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Track;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.coord;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a KML file into the model: the Document, Folder and Placemark features, and in each
 * Placemark its Point, LineString, gx:Track and gx:MultiTrack geometries. Elements are matched by
 * local name, so the kml and gx prefixes do not matter; other elements are passed over.
 */
public class Serializer {

    /**
     * Parses the whole stream (and leaves it open). Throws SAXException for a stream that is not
     * well-formed XML or whose root is not kml, and NumberFormatException for a coordinate that is
     * not a number.
     */
    public Kml read(InputStream source) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName returns null for parsed elements, and every
        // local-name comparison and switch below would fail.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
        // Only the local name is checked, so a kml root in any namespace, or in none, is accepted.
        if (!"kml".equals(root.getLocalName())) {
            throw new SAXException("Not a KML file: the root element is " + root.getLocalName());
        }
        // Only the first recognised child becomes the file's feature, and later Document, Folder
        // or Placemark siblings are not read; a root holding an unknown element and then a
        // Document yields that Document.
        for (Element child : children(root)) {
            Feature feature = readFeature(child);
            if (feature != null) {
                return new Kml(feature);
            }
        }
        // Reached for an empty root such as <kml/>, or one that holds only unrecognised elements.
        return new Kml(null);
    }

    /**
     * The name is looked up before the switch, from the first direct name child only, and is null
     * when there is none; the null returned for any other local name is the signal callers use to
     * skip the element.
     */
    private Feature readFeature(Element element) {
        String name = childText(element, "name");
        switch (element.getLocalName()) {
            case "Document":
                Document document = new Document(name);
                // The list is the model's own and is filled in place, so nesting depth in the
                // result follows the file, one recursion level per Document or Folder.
                readFeatures(element, document.getFeatureList());
                return document;
            case "Folder":
                Folder folder = new Folder(name);
                readFeatures(element, folder.getFeatureList());
                return folder;
            case "Placemark":
                Placemark placemark = new Placemark(name);
                // Only direct children are tried; geometries wrapped in another element, such as a
                // MultiGeometry, are not reached, because readGeometry returns null for the
                // wrapper.
                for (Element child : children(element)) {
                    Geometry geometry = readGeometry(child);
                    if (geometry != null) {
                        placemark.getGeometryList().add(geometry);
                    }
                }
                return placemark;
            default:
                return null;
        }
    }

    private void readFeatures(Element container, List<Feature> features) {
        for (Element child : children(container)) {
            Feature feature = readFeature(child);
            if (feature != null) {
                features.add(feature);
            }
        }
    }

    private Geometry readGeometry(Element element) {
        switch (element.getLocalName()) {
            case "Point":
                // Only the first tuple is kept: "1,2 3,4" gives longitude 1 and latitude 2, and a
                // Point with no coordinates child gets null.
                List<Coordinate> tuples = readCoordinates(element).getList();
                return new Point(tuples.isEmpty() ? null : tuples.get(0));
            case "LineString":
                // With no coordinates child the LineString still gets a Coordinates object, empty
                // rather than null.
                return new LineString(readCoordinates(element));
            case "Track":
                return readTrack(element);
            case "MultiTrack":
                MultiTrack multiTrack = new MultiTrack();
                for (Element child : children(element)) {
                    // Children other than Track, such as an interpolate element, are passed over.
                    if ("Track".equals(child.getLocalName())) {
                        multiTrack.getTrackList().add(readTrack(child));
                    }
                }
                return multiTrack;
            default:
                return null;
        }
    }

    private Track readTrack(Element element) {
        Track track = new Track();
        for (Element child : children(element)) {
            // Text of other children, including when, is not kept.
            if ("coord".equals(child.getLocalName())) {
                // Callers split the string on single spaces.
                track.getCoord().add(new coord(child.getTextContent().trim().replaceAll("\\s+", " ")));
            }
        }
        return track;
    }

    /**
     * The tuples of the element's coordinates child: "lon,lat[,alt]" parted by white space.
     */
    private Coordinates readCoordinates(Element element) {
        // A missing or blank coordinates child gives an empty result, never null.
        Coordinates coordinates = new Coordinates();
        String text = childText(element, "coordinates");
        if (text == null || text.isEmpty()) {
            return coordinates;
        }
        // childText has already trimmed the text, so the split yields no empty leading token;
        // "7.5,46.5,1200 7.6,46.6" gives two tuples, and the altitude 1200 is dropped.
        for (String tuple : text.split("\\s+")) {
            String[] values = tuple.split(",");
            // A tuple with fewer than two values is skipped, but a value that is not a number
            // throws NumberFormatException out of read.
            if (values.length >= 2) {
                coordinates.getList().add(new Coordinate(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
            }
        }
        return coordinates;
    }

    /** The trimmed text of the first child element with this local name, or null. */
    private static String childText(Element element, String localName) {
        // getTextContent also gathers the text of nested elements; a later child with the same
        // name is ignored.
        for (Element child : children(element)) {
            if (localName.equals(child.getLocalName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * Text, comment and whitespace nodes are skipped, and descendants below the first level are
     * not included; a leaf element gives an empty list.
     */
    private static List<Element> children(Element element) {
        List<Element> elements = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
