package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: PortalMain on a daemon thread, against the stand-in portal (this class has a JVM of its own). */
class PortalMainTest {

	@TempDir
	File folder;

	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void sendsOutboundFilesAndFetchesEachPractice() throws Exception {
		PortalTest.folders(folder);
		String name = "main" + System.nanoTime();
		ReadWriteTextFile.setContents(new File(PortalTest.practice(name, "mainpass"), "unread/201.xml"), "<message>for main</message>");
		File first = new File(folder, "out/first.xml");
		ReadWriteTextFile.setContents(first, "<email><message>" + name + " first</message></email>");

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		Thread portal = new Thread(() -> PortalMain.main(PortalTest.args(folder, "me@clinic", "mainpass")));
		portal.setDaemon(true);
		portal.start();

		waitFor(() -> new File(folder, "in/201.xml").exists());
		assertTrue(new File(folder, "in/201.xml").exists());
		waitFor(() -> !first.exists());
		assertTrue(PortalTest.upload(name + " first").contains("<from>me@clinic</from>"));

		// sent after the practices were fetched: still from the sender given
		File second = new File(folder, "out/second.xml");
		ReadWriteTextFile.setContents(second, "<email><message>" + name + " second</message></email>");
		waitFor(() -> !second.exists());
		String sent = PortalTest.upload(name + " second");
		assertTrue(sent.contains("<from>me@clinic</from>"), sent);

		// the 45th pass ends after its one mail check
		String done = "Done! com.dorvizo.hstuploader.PortalMain$1.run";
		waitFor(() -> log.toString().contains(done));
		assertTrue(log.toString().contains(done));
	}
}
