/*
 * Runs three classes of the xd gateway end to end. SMTPSend mails an outbound message through
 * GreenMail, DirectSend posts one to an HTTP endpoint on localhost port 8025, and ImapReceive
 * turns inbox mail into XML files. The settings helper loads the packaged settings.ini and points
 * its folders and mail ports at the test's own; MainTest reuses it.
 */
package com.dorvizo.hstuploader.xd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Jobs 9, 10 and 11: the shipped settings.ini pointed at an in-process mail server, and the Direct endpoint of stubs/. */
class DirectGatewayTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    @TempDir
    File folder;

    static Properties settings(GreenMailExtension mail, File in, File out) throws Exception {
        Properties settings = new Properties();
        // settings.ini is read from the classpath root, so the packaged file supplies every key
        // that is not set below.
        settings.load(Main.class.getResourceAsStream("/settings.ini"));
        settings.setProperty("in.folder", in.getPath());
        settings.setProperty("out.folder", out.getPath());
        settings.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
        settings.setProperty("mail.imap.port", "" + mail.getImap().getPort());
        return settings;
    }

    @Test
    void sendsAMessageWithItsAttachmentsBySmtp() throws Exception {
        // Sets up the direct@localhost mailbox, the address this message is from.
        greenMail.setUser("direct@localhost", "direct@localhost", "direct");
        new File(folder, "attachments").mkdirs();
        File message = new File(folder, "m1.xml");
        ReadWriteTextFile.setContents(message, "<email><from>direct@localhost</from><to>doc@localhost</to>"
                + "<subject>Referral</subject><message>{\\rtf1\\ansi Referral for {\\b Jane}.\\par}</message></email>");
        File letter = new File(folder, "attachments/m1-letter.txt");
        ReadWriteTextFile.setContents(letter, "letter");
        // m2-other.txt does not start with the message's name m1, and it is expected to be neither
        // attached nor deleted, so attachments go with a message by that prefix.
        File other = new File(folder, "attachments/m2-other.txt");
        ReadWriteTextFile.setContents(other, "other");

        new SMTPSend(settings(greenMail, folder, folder), message);

        MimeMessage[] sent = greenMail.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals("Referral", sent[0].getSubject());
        MimeMultipart parts = (MimeMultipart) sent[0].getContent();
        // Two parts are expected: the text body first, then the single attachment.
        assertEquals(2, parts.getCount());
        assertEquals("Referral for Jane.", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
        assertEquals("m1-letter.txt", parts.getBodyPart(1).getFileName());
        assertEquals("letter", GreenMailUtil.getBody(parts.getBodyPart(1)));
        // A successful send deletes the message and its own attachment only.
        assertFalse(message.exists());
        assertFalse(letter.exists());
        assertTrue(other.exists());
    }

    @Test
    void postsAMessageToItsHttpAddress() throws Exception {
        new File(folder, "attachments").mkdirs();
        String name = "d" + System.nanoTime();
        File message = new File(folder, name + ".xml");
        // The to holds an HTTP URL, so this message goes through DirectSend. The test relies on an
        // endpoint already listening on localhost port 8025.
        ReadWriteTextFile.setContents(message, "<email><to>http://localhost:8025/direct</to><message>hi</message></email>");
        File document = new File(folder, "attachments/" + name + "-ccd.xml");
        ReadWriteTextFile.setContents(document, "<ClinicalDocument/>");
        // alone.xml has no attachment whose name starts with alone-, so its post carries only the
        // message. The endpoint answers that with ERROR:, which makes DirectSend throw.
        File alone = new File(folder, "alone.xml");
        ReadWriteTextFile.setContents(alone, "<email><to>http://localhost:8025/direct</to><message>no document</message></email>");

        new DirectSend(new Properties(), message);
        assertThrows(Exception.class, () -> new DirectSend(new Properties(), alone));

        String received = "";
        // Each received message gets its own subfolder of data/direct, so every subfolder is
        // searched for this run's uniquely named document.
        for (File sent : new File("data/direct").listFiles()) {
            File copy = new File(sent, name + "-ccd.xml");
            if (copy.exists()) {
                received = ReadWriteTextFile.getContents(copy);
            }
        }
        assertEquals("<ClinicalDocument/>", received);
        assertFalse(message.exists());
        assertFalse(document.exists());
        // The refused message is still there because DirectSend throws before deleting anything.
        assertTrue(alone.exists());
    }

    @Test
    void receivesHtmlMailAndXdmPackages() throws Exception {
        GreenMailUser user = greenMail.setUser("direct@localhost", "direct@localhost", "imap-secret");
        new File(folder, "attachments").mkdirs();
        new File(folder, "temp").mkdirs();
        ServerSetup smtp = greenMail.getSmtp().getServerSetup();
        // An HTML-only mail with a display-name sender checks two things: that the text is
        // extracted and that the From header is kept whole.
        GreenMailUtil.sendMessageBody("direct@localhost", "Lab <lab@localhost>", "Results",
                "<html><body><p>First</p><p>Second &amp; last</p></body></html>", "text/html", smtp);
        // The zip attachment holds the parts of an XDM package at the archive root and is built by
        // XDMExtractorTest.zip.
        GreenMailUtil.sendAttachmentEmail("direct@localhost", "lab@localhost", "Package", "see attached",
                XDMExtractorTest.zip("README.TXT", "INDEX.HTM", "METADATA.XML", "DOC0001.XML"), "application/zip", "pkg.zip", "XDM", smtp);
        Properties settings = settings(greenMail, folder, folder);
        // The IMAP password is set only here. The log is captured so that the test can show it is
        // never printed.
        settings.setProperty("mail.imap.pass", "imap-secret");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            new ImapReceive(settings, folder);
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString().contains("imap-secret"));
        String html = "", from = "", xdm = "";
        for (File mail : folder.listFiles((dir, file) -> file.endsWith(".xml"))) {
            Document parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mail);
            // The saved mails are told apart by subject: Results is the HTML mail, and any other
            // subject is the package.
            if (parsed.getElementsByTagName("subject").item(0).getTextContent().equals("Results")) {
                html = ReadWriteTextFile.getContents(mail);
                from = parsed.getElementsByTagName("from").item(0).getTextContent();
            } else {
                xdm = parsed.getElementsByTagName("file").item(0).getTextContent();
            }
        }
        // The paragraphs come out on separate lines. The ampersand appears escaped again as &amp;
        // because the text sits inside an XML file.
        assertTrue(html.contains("First\nSecond &amp; last"), html);
        assertEquals("Lab <lab@localhost>", from);
        File[] documents = new File(folder, "attachments").listFiles();
        // Only DOC0001.XML is expected to be extracted, and the mail's XML names that file in its
        // file element.
        assertEquals(1, documents.length);
        assertEquals("content of DOC0001.XML", ReadWriteTextFile.getContents(documents[0]));
        assertEquals(documents[0].getName(), xdm);
        // An empty inbox afterwards shows that both mails were removed from the server once they
        // were saved.
        assertEquals(0, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
    }
}
