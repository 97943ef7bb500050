/*
 * Converts geode positions to comma-separated rows and parses such rows back into PositionSummary
 * objects, with the Heading enum fixing column order and labels. A full row is a running number,
 * sixteen position fields and a description, matching the eighteen headings. Parsing uses the same
 * enum indices to find latitude, longitude and description. Joining uses plain commas without
 * quoting.
 */
package com.jalnero.geode.Utility.position.csv;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.jalnero.geode.Utility.position.GeodePosition;
import com.jalnero.geode.Utility.position.PositionSummary;

import java.util.ArrayList;
import java.util.List;

public class PositionCsv
{

	protected PositionCsv() {}

	/**
	 * Gives the labels in declaration order, e.g. "Number,Date,Time,...,Description". No label
	 * contains a comma, so the header also splits into Heading.count() fields.
	 */
	public static String getHeaderString() {
		return Joiner.on(",").join(Heading.getLabels());
	} // public static String getHeaderString()

	/**
	 * Sixteen fields in the Heading order from Date to Satellites. Every getter receives the same
	 * GeodePosition.DEFAULT_MAX_AGE argument.
	 */
	public static String positionToCsv(GeodePosition position) {
		List<String> components = new ArrayList<>();

		components.add(position.getDateString());
		components.add(position.getTimeString());
		components.add(position.getLatitudeString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getLongitudeString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getAltitudeString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getUndulationGeoSepString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getSpeedString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getTrueHeadingString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getMagneticHeadingString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getHdopString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getVdopString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getPdopString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getEheString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getFixQualityString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getFixQualityIntString(GeodePosition.DEFAULT_MAX_AGE));
		components.add(position.getNumSatellitesString(GeodePosition.DEFAULT_MAX_AGE));

		return Joiner.on(",").join(components);
	} //public static String positionToCsv(GeodePosition position)

	/**
	 * Puts the row number before, and the description after, the sixteen joined fields, giving the
	 * eighteen columns Heading describes.
	 */
	public static String positionToCsv(GeodePosition position, String description, int number) {
		List<String> components = new ArrayList<>();

		components.add(Integer.toString(number));
		components.add(positionToCsv(position));
		components.add(description);

		return Joiner.on(",").join(components);
	} // public static String positionToCsv(GeodePosition position, String description, int number)

	/**
	 * Each input line is parsed on its own and unusable lines are dropped, so the result can be
	 * shorter than the input, or empty.
	 */
	public static List<PositionSummary> csvToPositionSummaries(List<String> csv) {
		List<PositionSummary> positions = new ArrayList<>();

		for (String line : csv) {
			String[] fields = Iterables.toArray(Splitter.on(',').split(line), String.class);

			// Only rows with exactly eighteen fields are used. A description containing a comma,
			// or a position string containing one, shifts the count and the row is skipped.
			if (fields.length != Heading.count()) {
				continue;
			} // if (fields.length != Heading.count())

			String latString = fields[Heading.Latitude.index()];
			String lngString = fields[Heading.Longitude.index()];
			String description = fields[Heading.Description.index()];

			double lat = 0;
			double lng = 0;

			try {

				// The header line reaches this point with "Latitude" in that column and is dropped
				// by the catch below.
				lat = Double.parseDouble(latString);
				lng = Double.parseDouble(lngString);

				PositionSummary summary = new PositionSummary(lat, lng, description);
				positions.add(summary);

			} catch (NumberFormatException e) {

				continue; // not a line we can use anyway.

			} // try

		} // for (String line : csv)

		return positions;
	} // public static List<PositionSummary> csvToPositionSummaries(List<String> csv)

	/**
	 * Each index equals the constant's position in the declaration, and both positionToCsv's field
	 * order and csvToPositionSummaries' lookups rely on that. Reordering the constants without
	 * reordering the getters breaks both.
	 */
	public enum Heading {

		Number(0, "Number"),
		Date(1, "Date"),
		Time(2, "Time"),
		Latitude(3, "Latitude"),
		Longitude(4, "Longitude"),
		Altitude(5, "Altitude"),
		GeoidalSeparation(6, "Geoidal Separation"),
		Speed(7, "Speed"),
		HeadingTrue(8, "Heading True"),
		HeadingMagnetic(9, "Heading Magnetic"),
		HDOP(10, "HDOP"),
		VDOP(11, "VDOP"),
		PDOP(12, "PDOP"),
		EHE(13, "EHE"),
		FixQuality(14, "Fix Quality"),
		FixType(15, "Fix Type"),
		Satellites(16, "Satellites"),
		Description(17, "Description");

		private final int mIndex;
		private final String mLabel;

		Heading(int index, String label) {
			mIndex = index;
			mLabel = label;
		} // Heading(int index, String label)

		public int index() { return mIndex; }
		public String label() { return mLabel; }

		/**
		 * Returns the label array in values() order, which is declaration order.
		 */
		public static String[] getLabels() {
			List<String> headers = new ArrayList<>();

			for (Heading header : Heading.values()) {
				headers.add(header.label());
			} // for (Heading header : Heading.values())

			return headers.toArray(new String[0]);
		} // public static String[] getLabels()

		/**
		 * Eighteen, the field count a valid row must have.
		 */
		public static int count() { return Heading.values().length; }

	} // public enum Heading

} // public class PositionCsv
