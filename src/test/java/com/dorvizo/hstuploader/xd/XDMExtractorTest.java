/*
 * Builds zip packages in memory, writes them to package.zip and runs XDMExtractor on them with the
 * base path pkg. A package with a readme, an index, metadata and one document under
 * IHE_XDM/SUBSET01 yields only pkg-xdm-1.xml. A package lacking the index and the metadata yields
 * the document plus pkg-xdm.txt, a report of which parts were found. DirectGatewayTest reuses zip.
 */
package com.dorvizo.hstuploader.xd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12. */
class XDMExtractorTest {

    @TempDir
    File folder;

    /** A zip whose entries hold "content of" and their name. */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            // Each entry holds content of followed by its full path, so a test can tell from a
            // file's content which entry it came from.
            zip.write(("content of " + name).getBytes());
        }
        zip.close();
        return bytes.toByteArray();
    }

    List<File> extract(String... names) throws Exception {
        File xdm = new File(folder, "package.zip");
        Files.write(xdm.toPath(), zip(names));
        // The second argument is a path prefix that output names are built from, giving, for
        // example, pkg-xdm-1.xml in the temporary folder.
        return new XDMExtractor(xdm, folder + "/pkg").extract();
    }

    @Test
    void extractsTheDocumentsOfACompletePackage() throws Exception {
        List<File> documents = extract("README.TXT", "INDEX.HTM", "IHE_XDM/SUBSET01/METADATA.XML", "IHE_XDM/SUBSET01/DOC0001.XML");

        assertEquals(List.of(new File(folder, "pkg-xdm-1.xml")), documents);
        assertEquals("content of IHE_XDM/SUBSET01/DOC0001.XML", ReadWriteTextFile.getContents(documents.get(0)));
    }

    @Test
    void reportsWhatAnIncompletePackageLacks() throws Exception {
        // There are only two entries, both at the archive root, and DOC0001.XML is still expected
        // to count as a clinical document.
        List<File> documents = extract("README.TXT", "DOC0001.XML");

        assertEquals(List.of(new File(folder, "pkg-xdm-1.xml"), new File(folder, "pkg-xdm.txt")), documents);
        String report = ReadWriteTextFile.getContents(documents.get(1));
        // README.TXT is reported under the name Readme.txt, while the missing INDEX.HTM and
        // METADATA.XML are reported as false, with a count of one document.
        assertTrue(report.contains(" has Readme.txt: true\n has index.html: false\n has metadata.xml: false\n # of clinical docs: 1\n"), report);
    }
}
