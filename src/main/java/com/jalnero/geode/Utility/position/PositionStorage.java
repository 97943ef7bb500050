/*
 * Keeps a log of geode positions in files under Documents/GeodeConnect on external storage, in two
 * formats side by side: CSV files that gain one appended row per position, and KML documents that
 * gain one placemark per position, built by PositionCsv and PositionKml. Each format rolls over to
 * a fresh file when its newest file holds MAX_LINES entries, and the newest file is chosen by the
 * number embedded in its name. Every lookup goes through getPublicAppDirectory, which creates
 * missing folders, so even read calls may create them. All members are static and share no state
 * besides the file system.
 */
package com.jalnero.geode.Utility.position;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.io.Files;
import com.jalnero.geode.Utility.position.csv.PositionCsv;
import com.jalnero.geode.Utility.position.kml.PositionKml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PositionStorage
{
	public final static String TAG = PositionStorage.class.getSimpleName();

	/**
	 * The leading slash is harmless here, because File(parent, child) resolves it as a child of
	 * the external storage root.
	 */
	public final static String DOCUMENTS_FOLDER = "/Documents";

	final static String APP_FOLDER = "GeodeConnect";

	/**
	 * This is the full name tail after PREFIX and the optional "(n)" rider, giving names such as
	 * "points(2)csv.csv". It holds no digits, so getSortedFile sees only the rider number.
	 */
	final static String CSV_EXTENSION = "csv.csv";

	final static String KML_EXTENSION = "kml.kml";

	/**
	 * Rollover limit. For CSV it is compared with the raw line count, header included; for KML it
	 * is compared with the placemark count.
	 */
	final static int MAX_LINES = 1000;

	final static String PREFIX = "points";

	/**
	 * A protected constructor stops instantiation outside the package and subclasses; every member
	 * is used statically.
	 */
	protected PositionStorage() {}

	public static File getAppDirectory(Context context) {
		// App-private external folder, separate from the public Documents folder that the other
		// methods here use.
		return context.getExternalFilesDir(null);
	} // public static File getAppDirectory(Context context)

	public static boolean writePositionToCurrentCsv(GeodePosition position, String description) {
		// getLatestCsvFile may create a new file and write its header before the row is numbered,
		// so the count below already includes that header line.
		File csv = getLatestCsvFile();
		// The row number is the file's current line count. In a fresh file holding only the header
		// it is 1, so data rows are numbered from 1; if counting fails it is -1.
		String line = PositionCsv.positionToCsv(position, description, CountLines(csv));
		return writeStringToCsvFile(line, csv);
	} // public static boolean writePositionToCurrentCsv(GeodePosition position, String description)

	public static boolean updateCurrentKmlDocument(Context context, GeodePosition position, String description) {
		boolean success = false;

		File[] files = getKmlFiles();
		File mostCurrent = getSortedFile(files);

		// With no KML file yet, the first one is named without a rider and is created already
		// holding this position, so nothing else is needed.
		if (null == mostCurrent) {
			File newKml = startNewKmlFile(0, context, position, description);
			return (newKml != null && newKml.exists());
		} // if (null == mostCurrent)

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations where the parser supports it
		try {
			// If the parser lacks this feature, the exception is swallowed and parsing continues
			// with its defaults.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support the feature
		} // try
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(mostCurrent);

			// The rollover check comes before adding, so a full file stays at MAX_LINES
			// placemarks. The new position then goes into a new file whose rider is the count of
			// existing KML files; for example, two files give "points(2)kml.kml".
			int num = PositionKml.getNumberOfPlacemarks(doc);
			if (num >= MAX_LINES) {
				File newKml = startNewKmlFile(files.length, context, position, description);
				return (newKml != null && newKml.exists());
			} // if (num >= MAX_LINES)

			// The whole file is rewritten: the parsed document plus the new placemark is
			// serialized back over the same path.
			doc = PositionKml.updateKmlDocument(doc, context, position, description);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(mostCurrent);
			transformer.transform(source, result);

			// Any parse, I/O or transform failure is logged and leaves success false.
			success = mostCurrent.exists();
		} catch (ParserConfigurationException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		} catch (SAXException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		} catch (IOException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		} catch (TransformerConfigurationException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		} catch (TransformerException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		}

		return success;
	} // public static boolean updateCurrentKmlDocument(Context context, GeodePosition position, String description)

	/**
	 * Lines are concatenated without separators, so the result is one string with the row breaks
	 * removed. A missing or unreadable file gives "".
	 */
	public static String readLatestCsvFile() {
		File csv = getSortedFile(getCsvFiles());

		if (null == csv) {
			return "";
		} // if (null == csv)

		StringBuilder contents = new StringBuilder();
		try {
			List<String> lines = Files.readLines(csv, Charset.forName("UTF-8"));
			for (String line : lines) {
				contents.append(line);
			} // for (String line : lines)
		} catch (IOException e) {
			return "";
		} // try

		return contents.toString();
	} // public static String readLatestCsvFile()

	/**
	 * Unlike readLatestCsvFile, this keeps rows separate, header included. It returns an empty
	 * list, never null, when no CSV exists or reading fails.
	 */
	public static List<String> readLatestCsvLines() {
		List<String> lines = new ArrayList<String>();

		File csv = getSortedFile(getCsvFiles());

		if (null == csv) {
			return lines;
		} // if (null == csv)

		try {
			lines.addAll(Files.readLines(csv, Charset.forName("UTF-8")));
		} catch (IOException e) {
			// fall through, return empty lines
		} // try

		return lines;
	} // public static List<String> readLatestCsvLines()

	/**
	 * Removes every CSV and KML file that matches the naming pattern, leaving other files in the
	 * folder alone.
	 */
	public static void deletePositionFiles() {
		File[] files_csv = getCsvFiles();
		File[] files_kml = getKmlFiles();

		for (File file : files_csv) {
			file.delete();
		} // for (File file : files_csv)

		for (File file : files_kml) {
			file.delete();
		} // for (File file : files_kml)

	} // public static void deletePositionFiles()

	private static File getDocumentsDirectory() {
		File documents = new File(Environment.getExternalStorageDirectory(), DOCUMENTS_FOLDER);

		// mkdir creates only this one level, not missing parents.
		if (!documents.exists()) {
			documents.mkdir();
		} // if (!documents.exists())

		return documents;
	} // private static File getDocumentsDirectory()

	private static File getPublicAppDirectory() {
		File publicAppFolder = new File(getDocumentsDirectory(), APP_FOLDER);

		if (!publicAppFolder.exists()) {
			publicAppFolder.mkdir();
		} // if (!publicAppFolder.exists())

		return publicAppFolder;
	} // private static File getPublicAppDirectory()

	/**
	 * Matches names that start with PREFIX and end in CSV_EXTENSION, so other files in the folder
	 * are ignored.
	 */
	private static File[] getCsvFiles() {
		return getPublicAppDirectory().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(PREFIX) && name.endsWith(CSV_EXTENSION);
			} // public boolean accept(File file, String name)
		});
	} // private static File[] getCsvFiles()

	private static File[] getKmlFiles() {
		return getPublicAppDirectory().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(PREFIX) && name.endsWith(KML_EXTENSION);
			} // public boolean accept(File file, String name)
		});
	} // private static File[] getKmlFiles()

	/**
	 * Both formats together, for callers that need the full set of position files.
	 */
	public static File[] getFiles() {
		return getPublicAppDirectory().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(PREFIX) &&
						(name.endsWith(KML_EXTENSION) || name.endsWith(CSV_EXTENSION));
			} // public boolean accept(File file, String name)
		});
	} // public static File[] getFiles()

	/**
	 * Returns a file ready for appending: the newest one unless none exists or it is full. With
	 * "pointscsv.csv" and "points(1)csv.csv", the second is newest; if it has 1000 lines,
	 * "points(2)csv.csv" is started with a header.
	 */
	public static File getLatestCsvFile() {
		File[] files = getCsvFiles();
		File mostCurrent = getSortedFile(files);

		if (null == mostCurrent) {
			return startNewCsvFile(0);
		} // if (null == mostCurrent)

		int numLines = CountLines(mostCurrent);

		// A count of -1 from a failed read is below the limit, so the existing file is kept.
		if (numLines >= MAX_LINES) {
			return startNewCsvFile(files.length);
		} // if (numLines >= MAX_LINES)

		return mostCurrent;
	} // public static File getLatestCsvFile()

	private static File startNewCsvFile(int prefix) {
		// Prefix 0 gives the bare name "pointscsv.csv"; any positive value adds "(n)".
		String prefixRider = prefix > 0 ? "(" + prefix + ")" : "";
		File csv = new File(getPublicAppDirectory(), PREFIX + prefixRider + CSV_EXTENSION);
		// Writing the header creates the file, so a later CountLines sees one line.
		writeStringToCsvFile(PositionCsv.getHeaderString(), csv);

		return csv;
	} // private static File startNewCsvFile(int prefix)

	private static File startNewKmlFile(int prefix, Context context, GeodePosition position, String description) {
		String prefixRider = "";
		if (prefix > 0) {
			prefixRider = "(" + prefix + ")";
		} // if (prefix > 0)

		File kml = new File(getPublicAppDirectory(), PREFIX + prefixRider + KML_EXTENSION);
		// The KML document is seeded with the first position, unlike the CSV file, which starts
		// with only a header.
		Document doc = PositionKml.startNewKmlDocument(context, PREFIX + prefixRider + KML_EXTENSION, position, description);

		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(kml);

			// Transform failures are logged and the File is still returned; callers check exists()
			// to tell whether it was written.
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		} catch (TransformerException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.getMessage());
		}

		return kml;
	} // private static File startNewKmlFile(int prefix, Context context, GeodePosition position, String description)

	private static boolean writeStringToCsvFile(String line, File csv) {
		try {
			// The file is opened in append mode so existing rows are kept. println adds the line
			// break that CountLines relies on.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(csv, true));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);
			printWriter.println(line);
			printWriter.close();

			return true;
		} catch (IOException e) {
			Log.e(PositionStorage.class.getCanonicalName(), e.toString());
		} // try
		return false;
	} // private static boolean writeStringToCsvFile(String line, File csv)

	/**
	 * Picks the file with the largest number formed by all the digits in its name; names without
	 * digits count as 0.
	 */
	private static File getSortedFile(File[] files) {
		if (null == files || files.length == 0) {
			return null;
		} // if (null == files || files.length == 0)

		int max = 0;
		int latest = 0;
		int prefix = 0;
		for (int i = 0; i < files.length; i++) {
			// For "points(12)csv.csv" this keeps "12", parsed to 12. A digit-free name gives an
			// empty string, which throws and falls back to 0.
			String onlyDigits = CharMatcher.DIGIT.retainFrom(files[i].getName());
			try {
				prefix = Integer.parseInt(onlyDigits);
			} catch (NumberFormatException e) {
				prefix = 0;
			} // try
			// Using >= sends ties to the later array entry, so among several digit-free names the
			// last one listed wins.
			if (prefix >= max) {
				max = prefix;
				latest = i;
			} // if (prefix >= max)
		} // for (int i = 0; i < files.length; i++)

		return files[latest];
	} // private static File getSortedFile(File[] files)

	private static int CountLines(File aFile) {
		LineNumberReader reader = null;
		try  {
			reader = new LineNumberReader(new FileReader(aFile));
			while ((reader.readLine()) != null) ;
			return reader.getLineNumber();
		} catch (Exception ex) {
			Log.d(PositionStorage.class.getCanonicalName(), ex.toString());
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} // try
			} // if(reader != null)
		} // try

		// Reached only when opening or reading fails; the reader is closed in finally either way.
		return -1;
	} // private static int CountLines(File aFile)

}
