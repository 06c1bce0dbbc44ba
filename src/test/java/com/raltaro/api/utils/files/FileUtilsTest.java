/*
 * Checks two FileUtils behaviours. A JSON list written over a file that held a longer list must
 * read back alone, so the file is replaced rather than appended to or partly overwritten. An unzip
 * must extract a normal entry under the target folder and write no entry whose name climbs out of
 * it.
 */
package com.raltaro.api.utils.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.api.models.gbm.BIUser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class FileUtilsTest {

	@Test
	void aListWrittenOverALongerFileReadsBackAlone() throws Exception {
		File file = FileUtils.getTempFile(".json");
		FileUtils.writeDatatoFile(List.of(new BIUser("1"), new BIUser("2"), new BIUser("3")), file.getPath());
		// One user replaces three, and the read must not find users 2 or 3 left over.
		FileUtils.writeDatatoFile(List.of(new BIUser("9")), file.getPath());

		List<JSONObject> read = FileUtils.getJSONFromFile(file.getPath());
		assertEquals(1, read.size());
		assertEquals("9", read.get(0).get("key"));
	}

	@Test
	void unzipWritesNothingOutsideTheTargetFolder() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		File zip = new File(folder, "reports.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry's content is its own name. "../outside.txt" extracted into folder/target
			// would land at folder/outside.txt.
			for (String name : new String[] { "reports/a.txt", "../outside.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		assertTrue(FileUtils.checkIfFileIsZipFile(zip));

		FileUtils.unzipFiles(zip, new File(folder, "target").getPath());
		// The nested entry keeps its folder, so the file is target/reports/a.txt.
		assertEquals("reports/a.txt", Files.readString(new File(folder, "target/reports/a.txt").toPath()));
		assertFalse(new File(folder, "outside.txt").exists());
	}
}
