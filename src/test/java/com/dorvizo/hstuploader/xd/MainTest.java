/*
 * Runs xd.Main on a daemon thread with a settings.ini written into the working folder, then polls
 * for up to 30 seconds. Polling stops once the outbound m1.xml has been sent and deleted and an
 * XML file has arrived in the in folder. The test then expects one mail delivered to doc@localhost
 * and one received file with the Lab results subject. The settings file is deleted in finally,
 * because it sits in the working folder that other tests share.
 */
package com.dorvizo.hstuploader.xd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Job 8: xd.Main on a daemon thread (this class has a JVM of its own), with settings.ini in the working folder. */
class MainTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    @TempDir
    File folder;

    @Test
    void sendsTheOutboundFolderAndReceivesMail() throws Exception {
        greenMail.setUser("direct@localhost", "direct@localhost", "direct");
        File in = new File(folder, "in");
        File out = new File(folder, "out");
        new File(in, "attachments").mkdirs();
        new File(in, "temp").mkdirs();
        new File(out, "attachments").mkdirs();
        File outbound = new File(out, "m1.xml");
        ReadWriteTextFile.setContents(outbound, "<email><from>direct@localhost</from><to>doc@localhost</to><subject>Referral</subject><message>text</message></email>");
        GreenMailUtil.sendTextEmail("direct@localhost", "lab@localhost", "Lab results", "results", greenMail.getSmtp().getServerSetup());
        File settings = new File("settings.ini");
        // The settings come from DirectGatewayTest.settings, with in and out as separate folders
        // so that received and outbound files don't mix.
        DirectGatewayTest.settings(greenMail, in, out).store(new FileOutputStream(settings), null);

        try {
            Thread main = new Thread(() -> {
                try {
                    new Main();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            // As a daemon, the thread does not keep the JVM alive after the test, whatever Main
            // goes on doing.
            main.setDaemon(true);
            main.start();
            // 300 sleeps of 100 ms allow at most 30 seconds. The loop ends early once outbound is
            // gone and an .xml file is in in; the attachments and temp folders don't match .xml,
            // so they don't count.
            for (int i = 0; i < 300 && (outbound.exists() || in.list((dir, name) -> name.endsWith(".xml")).length == 0); i++) {
                Thread.sleep(100);
            }
        } finally {
            settings.delete();
        }

        assertEquals(1, greenMail.getReceivedMessagesForDomain("doc@localhost").length);
        File[] received = in.listFiles((dir, name) -> name.endsWith(".xml"));
        assertEquals(1, received.length);
        assertTrue(ReadWriteTextFile.getContents(received[0]).contains("<subject>Lab results</subject>"));
    }
}
