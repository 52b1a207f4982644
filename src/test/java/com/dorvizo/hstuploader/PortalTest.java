/*
 * Runs PortalSendChecker, PortalLogSendChecker, PortalLogRecvChecker and PortalRecvChecker against
 * a portal whose state is the files under data/. Each test gets fresh out, in, logsout and logsin
 * folders inside a temporary folder. The portal's data is shared and kept between runs, so each
 * test tags its content with System.nanoTime and finds its own uploads by that text.
 * PortalMainTest reuses the static helpers.
 */
package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 4 against the stand-in portal of stubs/, whose data folder is data/ (the tests run in stubs/run). */
class PortalTest {

	/**
	 * This path is relative, so it resolves against the working folder the tests are started in.
	 */
	static File data = new File("data");

	@TempDir
	File folder;

	@BeforeEach
	void folders() {
		folders(folder);
	}

	static void folders(File folder) {
		for (String name : new String[] { "out", "in", "logsout", "logsin" }) {
			new File(folder, name).mkdirs();
		}
	}

	static String[] args(File folder, String user, String password) {
		// The checkers take the folder first and the user and password fifth and sixth. The three
		// letters between them are not checked by these tests.
		return new String[] { folder.getPath(), "a", "b", "c", user, password };
	}

	static File practice(String name, String password) throws Exception {
		File practice = new File(data, "practices/" + name);
		// A practice is a folder holding a password file and an unread folder of messages, named
		// by id.
		new File(practice, "unread").mkdirs();
		ReadWriteTextFile.setContents(new File(practice, "password"), password);
		return practice;
	}

	/** The document uploaded to the portal that holds the text. */
	static String upload(String text) throws Exception {
		// Returns the first upload, in listFiles order, whose text contains the given text, or an
		// empty string when none does.
		for (File file : new File(data, "uploads").listFiles()) {
			String contents = ReadWriteTextFile.getContents(file);
			if (contents.contains(text)) {
				return contents;
			}
		}
		return "";
	}

	@Test
	void sendsMessagesAsPlainTextInChunksAndMarksRefusedOnes() throws Exception {
		// The 3000 extra characters make the message long enough to need more than one chunk.
		String text = "Note" + System.nanoTime() + " " + "x".repeat(3000);
		ReadWriteTextFile.setContents(new File(folder, "out/m1.xml"),
				"<email><to>doc@example.org</to><message>{\\rtf1\\ansi " + text + " {\\b bold}.\\par}</message></email>");
		// A file that is not XML must not be sent. It is expected to be renamed with .error and to
		// get a .log file starting with ERROR:.
		ReadWriteTextFile.setContents(new File(folder, "out/m2.xml"), "not a document");

		PortalSendChecker.main(args(folder, "me@clinic", "pw"));

		String sent = upload(text);
		assertTrue(sent.contains("<message>" + text + " bold.\n</message>"), sent);
		assertTrue(sent.contains("<from>me@clinic</from>"), sent);
		assertFalse(new File(folder, "out/m1.xml").exists());
		assertTrue(new File(folder, "out/m2.xml.error").exists());
		assertTrue(ReadWriteTextFile.getContents(new File(folder, "out/m2.xml.log")).startsWith("ERROR:"));

		// the folder alone: sent, with no sender
		ReadWriteTextFile.setContents(new File(folder, "out/m3.xml"), "<email><message>" + text + " alone</message></email>");
		// Only the folder is given, with no user, and the message is still expected to be uploaded
		// and removed.
		PortalSendChecker.main(new String[] { folder.getPath() });
		assertFalse(upload(text + " alone").isEmpty());
		assertFalse(new File(folder, "out/m3.xml").exists());
	}

	@Test
	void postsEachLineOfTheActivityLog() throws Exception {
		String acct = "A" + System.nanoTime();
		// Each log line has the form TYPE: account, date, time, then text. The DIRECT line is
		// expected to be reworded into a sentence with its runs of spaces collapsed.
		ReadWriteTextFile.setContents(new File(folder, "logsout/l1.xml"),
				"DIRECT: " + acct + " 2026-12-17 10:20:30 dr@direct.example  about   results\n"
						+ "LOGIN: " + acct + " 2026-12-17 10:21:00 user logged in\n");

		PortalLogSendChecker.main(new String[] { folder.getPath() });

		String log = ReadWriteTextFile.getContents(new File(data, "log.txt"));
		// The time's colons and the space before it are expected to be dropped, while the date's
		// dashes stay.
		assertTrue(log.contains(acct + "\t2026-12-17102030\tDIRECT\tA Secure email message was sent to dr@direct.example about results\n"), log);
		assertTrue(log.contains(acct + "\t2026-12-17102100\tLOGIN\tuser logged in\n"), log);
		assertFalse(new File(folder, "logsout/l1.xml").exists());
	}

	@Test
	void fetchesTheActivityLog() throws Exception {
		String line = "B" + System.nanoTime() + "\t20261217\tLOGIN\tfetched\n";
		// Appends the line straight to the portal's log file, as a POSTLOG request would.
		Files.writeString(new File(data, "log.txt").toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		PortalLogRecvChecker.main(new String[] { folder.getPath() });

		File[] fetched = new File(folder, "logsin").listFiles();
		// Exactly one file is expected in logsin, holding the whole log, so the line just appended
		// must be in it.
		assertEquals(1, fetched.length);
		assertTrue(ReadWriteTextFile.getContents(fetched[0]).contains(line));
	}

	@Test
	void fetchesAPracticesUnreadMessagesOnce() throws Exception {
		String name = "practice" + System.nanoTime();
		File practice = practice(name, "secret");
		ReadWriteTextFile.setContents(new File(practice, "unread/101.xml"), "<message>one</message>");
		ReadWriteTextFile.setContents(new File(practice, "unread/102.xml"), "<message>two</message>");
		File in = new File(folder, "in");

		// With a wrong password nothing is fetched.
		PortalRecvChecker.main(args(folder, name, "wrong"));
		assertEquals(0, in.list().length);

		PortalRecvChecker.main(args(folder, name, "secret"));
		assertEquals("<message>one</message>", ReadWriteTextFile.getContents(new File(in, "101.xml")));
		assertEquals("<message>two</message>", ReadWriteTextFile.getContents(new File(in, "102.xml")));

		// Deleting the copies and fetching again shows that the first fetch marked the messages
		// read, so they are not fetched twice.
		new File(in, "101.xml").delete();
		new File(in, "102.xml").delete();
		PortalRecvChecker.main(args(folder, name, "secret"));
		assertEquals(0, in.list().length);
	}
}
