// Stand-in for org.osmdroid.bonuspack.kml.KmlDocument (osmbonuspack, not served by any registry).
// Called members only: reads the <coordinates> of every geometry of a KML file into mKmlRoot and writes them back
// as Placemarks (one point: Point, more: LineString).
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class KmlDocument {
    public KmlFolder mKmlRoot = new KmlFolder();

    public boolean parseKMLFile(File file) {
        try {
            // Only the text of each <coordinates> element is read; osmbonuspack's parser builds
            // the full tree of placemarks, folders and styles.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("coordinates");
            KmlFolder root = new KmlFolder();
            for (int i = 0; i < nodes.getLength(); i++) {
                ArrayList<GeoPoint> points = new ArrayList<>();
                for (String tuple : nodes.item(i).getTextContent().trim().split("\\s+")) {
                    if (tuple.isEmpty()) continue;
                    String[] v = tuple.split(",");
                    GeoPoint point = new GeoPoint(Double.parseDouble(v[1]), Double.parseDouble(v[0]));
                    if (v.length > 2) point.setAltitude(Double.parseDouble(v[2]));
                    points.add(point);
                }
                root.mCoordinates.add(points);
            }
            mKmlRoot = root;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveAsKML(File file) {
        try (Writer w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            for (ArrayList<GeoPoint> points : mKmlRoot.mCoordinates) {
                // A polygon read from the file is written back as a LineString.
                String geometry = points.size() == 1 ? "Point" : "LineString";
                w.write("<Placemark><" + geometry + "><coordinates>");
                for (GeoPoint p : points) w.write(p.getLongitude() + "," + p.getLatitude() + "," + p.getAltitude() + " ");
                w.write("</coordinates></" + geometry + "></Placemark>\n");
            }
            w.write("</Document>\n</kml>\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
