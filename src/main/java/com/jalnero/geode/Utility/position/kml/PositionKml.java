package com.jalnero.geode.Utility.position.kml;

import android.content.Context;
import android.util.Log;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.GeodePosition;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for working with kml location objects
 */
public class PositionKml {

    /**
     * Only static helpers live here, so the constructor is private to block instances.
     */
    private PositionKml(){};

    /**
     * Parses a fresh copy of the placemark template on each call and fills it from the position.
     * The returned Placemark still belongs to that template's Document, so callers must importNode
     * it before appending it elsewhere. Returns null if the template cannot be parsed or read,
     * without logging.
     */
    private static Node positionToPlacemark(InputStream inputStream, GeodePosition position, int index, String label){
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(inputStream);
            // Every SimpleData element in the template is visited. Its "name" attribute picks the
            // value, matched exactly and case-sensitively. Names not listed below keep their
            // template text.
            NodeList simpleDataList = document.getElementsByTagName("SimpleData");
            for(int i = 0; i < simpleDataList.getLength(); i++){
                Element dataElement = (Element) simpleDataList.item(i);
                switch(dataElement.getAttribute("name")) {
                    case "Number":
                        // Callers pass 1 for a new document, or the existing Placemark count plus
                        // one when appending.
                        dataElement.setTextContent(Integer.toString(index));
                        break;
                    case "Date":
                        dataElement.setTextContent(position.getDateString());
                        break;
                    case "Time":
                        dataElement.setTextContent(position.getTimeString());
                        break;
                    case "GeoidalSeparation":
                        // Every GeodePosition string getter below gets the same
                        // MAX_AGE argument, unchanged.
                        dataElement.setTextContent(position.getUndulationGeoSepString(MAX_AGE));
                        break;
                    case "Speed":
                        dataElement.setTextContent(position.getSpeedString(MAX_AGE));
                        break;
                    case "HeadingTrue":
                        dataElement.setTextContent(position.getTrueHeadingString(MAX_AGE));
                        break;
                    case "HeadingMagnetic":
                        dataElement.setTextContent(position.getMagneticHeadingString(MAX_AGE));
                        break;
                    case "HDOP":
                        dataElement.setTextContent(position.getHdopString(MAX_AGE));
                        break;
                    case "VDOP":
                        dataElement.setTextContent(position.getVdopString(MAX_AGE));
                        break;
                    case "PDOP":
                        dataElement.setTextContent(position.getPdopString(MAX_AGE));
                        break;
                    case "EHE":
                        dataElement.setTextContent(position.getEheString(MAX_AGE));
                        break;
                    case "FixQuality":
                        dataElement.setTextContent(position.getFixQualityString(MAX_AGE));
                        break;
                    case "FixType":
                        // FixType takes the integer form of fix quality, while FixQuality above
                        // takes the string form.
                        dataElement.setTextContent(position.getFixQualityIntString(MAX_AGE));
                        break;
                    case "Satellites":
                        dataElement.setTextContent(position.getNumSatellitesString(MAX_AGE));
                        break;
                    case "Description":
                        dataElement.setTextContent(label);
                        break;
                    default:
                        break;
                }
            }

            // Only the first coordinates element is written. KML orders it
            // longitude,latitude,altitude, so getters returning -122.5, 45.3 and 10 give
            // "-122.5,45.3,10". A template with no coordinates element yields a placemark with no
            // location text.
            NodeList coordinatesList = document.getElementsByTagName("coordinates");
            if(coordinatesList.getLength() > 0){
                Element locationField = (Element)coordinatesList.item(0);
                locationField.setTextContent(position.getLongitudeString(MAX_AGE) + ","
                        + position.getLatitudeString(MAX_AGE) + ","
                        + position.getAltitudeString(MAX_AGE));
            }

            // This is null if the template has no Placemark element.
            return document.getElementsByTagName("Placemark").item(0);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse and read failures are swallowed here. The caller only sees the null.
            return null;
        }
    }

    /**
     * Generate a new KML document, based on a given template
     * @param templateInputStream the InputStream of the XML template file for the document
     * @param label name given to this document
     * @return The new KML document, as a Document object
     */
    public static Document startNewKmlDocument(InputStream templateInputStream, String label){
        // getElementsByTagName searches the whole document, so every element named "name" gets the
        // label, at any depth.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(templateInputStream);

            //modify XML elements named "name", setting each value to the one provided
            NodeList nameList = document.getElementsByTagName("name");
            for(int i = 0; i < nameList.getLength(); i++){
                Element documentNameElement = (Element)nameList.item(i);
                documentNameElement.setTextContent(label);
            }

            return document;
        } catch (ParserConfigurationException e) {
            // Parse failures are logged with the exception message. Read failures fall through
            // silently. Both end in the null return below.
            Log.e(PositionKml.class.getCanonicalName(), e.getMessage());
        } catch (SAXException e) {
            Log.e(PositionKml.class.getCanonicalName(), e.getMessage());
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Generate a new KML document, based on a given template. Also, append the position given to the document.
     * @param context application context, necessary to access XML templates
     * @param label name given to this document
     * @param position the position to be appended to this document
     * @param description description stored with the appended position
     * @return The new KML document, as a Document object
     */
    public static Document startNewKmlDocument(Context context, String label, GeodePosition position, String description){
        // Builds from the document_template raw resource, then adds one placemark numbered 1 to
        // the first Folder.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(context.getResources().openRawResource(R.raw.document_template));

            //modify XML elements named "name", setting each value to the one provided
            NodeList nameList = document.getElementsByTagName("name");
            // Renaming runs before the placemark is appended, so any "name" elements inside the
            // placemark template keep their own text.
            for(int i = 0; i < nameList.getLength(); i++){
                Element documentNameElement = (Element)nameList.item(i);
                documentNameElement.setTextContent(label);
            }

            //place the provided position into the document as a placemark
            Node appendedPlacemark = positionToPlacemark(context.getResources().openRawResource(R.raw.placemark_template), position, 1, description);
            // Only the first Folder in the template receives placemarks.
            Element placemarkDestination = (Element) document.getElementsByTagName("Folder").item(0);
            // A node cannot be appended directly to another Document under the DOM rules.
            // importNode with deep=true copies the placemark and all its children into this
            // document first.
            placemarkDestination.appendChild(document.importNode(appendedPlacemark, true));

            return document;
        } catch (ParserConfigurationException e) {
            Log.e(PositionKml.class.getCanonicalName(), e.getMessage());
        } catch (SAXException e) {
            Log.e(PositionKml.class.getCanonicalName(), e.getMessage());
        } catch (IOException e) {
            Log.e(PositionKml.class.getCanonicalName(), e.getMessage());
        }
        return null;
    }

    /**
     * Adds a position to an existing KML document.
     * @param document the KML document to be modified, as a Document object
     * @param context application context, necessary to access XML templates
     * @param position the position to be added to the document
     * @return The modified KML document, as a Document object
     */
    public static Document updateKmlDocument(Document document, Context context, GeodePosition position, String description){
        // The passed document is modified in place, and the same instance is returned.
        Element placemarkDestination = (Element) document.getElementsByTagName("Folder").item(0);
        // The count is taken before appending, so a document holding 3 Placemarks gets Number 4.
        // Placemarks anywhere in the document count, not only those in the first Folder.
        NodeList placemarkList = document.getElementsByTagName("Placemark");
        Node appendedPlacemark = positionToPlacemark(context.getResources().openRawResource(R.raw.placemark_template), position, placemarkList.getLength()+1, description);

        placemarkDestination.appendChild(document.importNode(appendedPlacemark, true));

        return document;
    }

    /**
     * Retrieves the number of positions in an existing KML document, as counted by Placemark objects.
     * @param document the KML document to be queried, as a Document object
     * @return The number of stored positions in the provided document
     */
    public static int getNumberOfPlacemarks(Document document){
        // Counts Placemark elements anywhere in the document, at any nesting level.
        return document.getElementsByTagName("Placemark").getLength();
    }

    /**
     * Passed unchanged to every GeodePosition string getter in positionToPlacemark.
     */
    private static final long MAX_AGE = 2000L;
}
