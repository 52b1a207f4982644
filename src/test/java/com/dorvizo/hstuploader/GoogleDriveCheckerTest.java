/*
 * Puts two uniquely named files in data/drive/DRIVE_FOLDER_ID_PLACEHOLDER and runs
 * GoogleDriveChecker.main with standard output captured. It then expects each file name to appear
 * as an "id" value in the printed JSON.
 */
package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Job 7 against the Google stand-in of stubs/; the service-account key is in the working folder, stubs/run. */
class GoogleDriveCheckerTest {

	@Test
	void printsTheChildrenOfTheDriveFolder() throws Exception {
		File folder = new File(PortalTest.data, "drive/DRIVE_FOLDER_ID_PLACEHOLDER");
		folder.mkdirs();
		// System.nanoTime keeps these names apart from files that earlier runs left in the shared
		// data folder.
		String first = "scan" + System.nanoTime() + "-1.pdf";
		String second = "scan" + System.nanoTime() + "-2.pdf";
		ReadWriteTextFile.setContents(new File(folder, first), "1");
		ReadWriteTextFile.setContents(new File(folder, second), "2");

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			GoogleDriveChecker.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("\"id\":\"" + first + "\""), printed.toString());
		assertTrue(printed.toString().contains("\"id\":\"" + second + "\""), printed.toString());
	}
}
