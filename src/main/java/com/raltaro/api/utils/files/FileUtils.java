/*
 * Local file helpers. They read newline-separated JSON objects into JSONObject lists, and write
 * lists back out as one Jackson-serialized JSON document per line. They also create temp files,
 * test and extract zip archives, and move files or schedule them for deletion. serialize builds
 * the text that writeDatatoFile stores, and getReader supplies the text that getJSONFromFile
 * splits, so both sides use one object per line. Errors are printed to standard output and
 * rethrown as IOException or UncheckedIOException, except in checkIfFileIsZipFile and
 * deleteOnJVMExit, which print and carry on.
 */
package com.raltaro.api.utils.files;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FileUtils {

	private static final Logger logger = Logger.getLogger(FileUtils.class);


	/**
	 * Reads a file of newline-separated JSON objects. A line that fails to parse is carried over
	 * and joined to the next line until the joined text parses, so one object may span several
	 * lines; a line that parses on its own drops the text carried before it. IO errors are printed
	 * and thrown as UncheckedIOException.
	 */
	public static List<JSONObject> getJSONFromFile(String filePath) {
		List<JSONObject> jsonsFromFile = new ArrayList<JSONObject>();
		// Holds the text handed to the parser: either the current line alone, or the lines carried
		// so far joined together.
		String jsonString = new String();

		int countOfSkippedLines = 0;

		try (InputStream inputStream = new FileInputStream(filePath)) {
			String fileContent = FileUtils.getReader(inputStream);
			String[] jsons = fileContent.split("\n");

			// Set to true while failed lines are being carried. For example, with lines {"a": and
			// 1}, the first line fails both parses and sets it, so the second is parsed as {"a":1}
			// and added as one object.
			boolean insideQuotes = false;
			for (int i = 0; i < jsons.length; i++) {
				if (insideQuotes) {
					// Carried lines are joined with no separator, because split already dropped
					// the newline between them.
					jsonString = jsonString + jsons[i];
				} else {
					jsonString = jsons[i];
				}
				JSONParser parser = new JSONParser();
				try {
					JSONObject jsonObject = (JSONObject) parser.parse(jsonString);
					jsonsFromFile.add(jsonObject);
					insideQuotes = false;

				} catch (ParseException e) {
					System.out.println("Skipping lines! " + e.getMessage());
					// Counts every failed parse of the joined text. An object spread over three
					// lines adds two here.
					countOfSkippedLines++;
					try {
						// Only reached after the joined text failed. With lines {"x": and {"a":1},
						// the joined text {"x":{"a":1} fails, the line alone parses, so {"a":1} is
						// added and {"x": is lost.
						jsonsFromFile.add((JSONObject) parser.parse(jsons[i]));
						insideQuotes = false;
					} catch (ParseException | ClassCastException alone) {
						insideQuotes = true;
					}
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw new UncheckedIOException(e);
		}
		System.out.println("jsonsFromFile.size()=" + jsonsFromFile.size() + ", countOfSkippedLines="
				+ countOfSkippedLines);
		return jsonsFromFile;
	}

	public static String getReader(InputStream inp) {
		// InputStreamReader decodes with the platform default charset, and lines() splits on \n,
		// \r or \r\n. Joining with \n therefore turns every line ending into \n, and the last line
		// gets no trailing newline.
		return new BufferedReader(new InputStreamReader(inp)).lines().collect(Collectors.joining("\n"));
	}

	/**
	 * Writes one JSON document per element, replacing what the file held before.
	 */
	public static void writeDatatoFile(List list, String filename) throws IOException {
		File file = new File(filename);
		// Makes the file when it is missing. The writer below opens with WRITE and
		// TRUNCATE_EXISTING but no CREATE, so it would fail on a file that does not exist; on an
		// existing file this returns false and changes nothing.
		file.createNewFile();
		// Serializing before the writer opens means a Jackson failure throws before the old
		// contents are truncated.
		String serialized = serialize(list);
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filename), StandardCharsets.UTF_8,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			writer.write(serialized);
		}
	}


	/**
	 * Each element becomes one JSON document followed by \n, so two elements give two lines with a
	 * trailing newline. An empty list gives an empty string, and the first element that fails to
	 * serialize aborts the whole call.
	 */
	public static String serialize(List objects) throws IOException {
		StringBuffer buff = new StringBuffer();
		ObjectMapper mapperObj = new ObjectMapper();

		for (Object object : objects) {
			buff.append(mapperObj.writeValueAsString(object));
			buff.append("\n");
		}

		return buff.toString();
	}


	public static File getTempFile() throws IOException {
		return getTempFile(".tmp");
	}
	public static File getTempFile(String ext) throws IOException {
		// Creates an empty new file in the default temporary directory, with the random UUID as
		// prefix and ext as suffix; a null ext gives .tmp.
		File f = File.createTempFile(UUID.randomUUID().toString(), ext);

		System.out.println("Generated Temp: " + f.getAbsolutePath());
		return f;
	}

	/**
	 * A file counts as a zip when ZipFile can open it, and the handle is closed at once. Any
	 * exception, including one for a missing file, gives false.
	 */
	public static boolean checkIfFileIsZipFile(File file){
		try{
			ZipFile zipFile = new ZipFile(file);
			zipFile.close();
			return true;
		}catch(Exception e){
			System.out.println("Jobs folder contains a non zip file: " + file.getName());
			return false;
		}
	}

	/**
	 * Entries are extracted under outputFolder. Errors inside the loop are printed and thrown as an
	 * IOException, as is a failure while closing the stream.
	 */
	public static void unzipFiles(File zipFile, String outputFolder) throws IOException {
		// Reused for every entry, copying at most 1024 bytes per read.
		byte[] buffer = new byte[1024];
		ZipInputStream zipIs = null;
		try {

			zipIs = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry = null;
			while ((entry = zipIs.getNextEntry()) != null) {

				String entryName = entry.getName();
				// The entry name is appended as stored, so it may hold subfolders or .. parts; the
				// check below resolves them.
				String outFileName = outputFolder + File.separator + entryName;
				File outFile = new File(outFileName);

				// never write outside of the output folder
				if (!outFile.getCanonicalPath().startsWith(
						new File(String.valueOf(outputFolder)).getCanonicalPath() + File.separator)) {
					// Adding File.separator to the folder path stops a sibling folder such as out2
					// from passing as inside out. An entry named ../x resolves outside the folder
					// and is skipped, not extracted.
					System.out.println("Skipping entry outside of output folder: " + entryName);
					continue;
				}

				// Parent folders are made before either branch, so a file entry listed ahead of
				// its folder entry, or with no folder entry at all, still extracts.
				File parentFile = new File(outFile.getParent());
				parentFile.mkdirs();

				System.out.println("Unzipping: " + outFileName);

				/**
				 * create directory if entry is for directory
				 */
				if (entry.isDirectory()) {
					File newDir = new File(outFileName);
					newDir.mkdirs();
				} else {
					if (!outFile.exists()) {
						Files.createFile(Paths.get(outFileName));
					}
					// FileOutputStream truncates an existing file, so an entry replaces any
					// earlier file at the same path.
					try (FileOutputStream fos = new FileOutputStream(outFileName)) {
						int len = 0;
						// read returns data only up to the end of the current entry and then -1,
						// so this loop copies exactly one entry before getNextEntry moves on.
						while ((len = zipIs.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
			}

			System.out.println("Unzipped: " + zipFile.getName());
		} catch (Exception e) {
			System.out.println(e);
			// Any failure stops the whole extraction, and files already written stay in place.
			throw new IOException("Unzip failed for this file: " + zipFile, e);
		} finally {
			try {
				zipIs.close();
			} catch (Exception e) {
				throw new IOException("Unzip failed for this file: " + zipFile, e);
			}
		}
	}

	/**
	 * The destination is deleted first because commons-io moveFile throws when the destination
	 * already exists.
	 */
	public static void moveFile(File sourceFile, File destinationFile) throws IOException{
		try {
			if(destinationFile.exists()){
				destinationFile.delete();
			}
			org.apache.commons.io.FileUtils.moveFile(sourceFile, destinationFile);
			// Any source still present after the move is removed, and errors during that removal
			// are ignored.
			if (sourceFile.exists()) {
				org.apache.commons.io.FileUtils.deleteQuietly(sourceFile);
			}
		} catch (Exception e) {
			System.out.println("Could not move the file: " + sourceFile.getName());
			throw new IOException("Could not move the file: " + sourceFile.getName(), e);
		}
	}

	/**
	 * forceDeleteOnExit only registers the file, or a folder and its contents, for deletion at
	 * normal JVM exit. Both messages therefore print at registration, before anything is deleted,
	 * and a failure is printed rather than thrown.
	 */
	public static void deleteOnJVMExit(File file) {
		System.out.println("Deleting files on JVM exit");
		try{
			org.apache.commons.io.FileUtils.forceDeleteOnExit(file);

			System.out.println("Deleted files on JVM exit");
		}catch(Exception ex){
			System.out.println("Unable to delete " + file.getAbsolutePath() + "on JVM exit");
		}
	}
}
