package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Job 6, with the shipped settings pointed at an in-process mail server. */
class GmailReceiverTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(
			ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAPS }));

	@TempDir
	File folder;

	@Test
	void savesTheAttachmentsOfMailTheAccountSentItself() throws Exception {
		greenMail.setUser("clinic@localhost", "clinic@localhost", "clinic");
		GmailReceiver receiver = new GmailReceiver();
		receiver.settings = new Properties();
		receiver.settings.loadFromXML(GmailReceiver.class.getResourceAsStream("/settings.xml"));
		receiver.settings.setProperty("clinic.Referral", folder.getPath());
		receiver.settings.setProperty("mail.imaps.port", "" + greenMail.getImaps().getPort());
		ServerSetup smtp = greenMail.getSmtp().getServerSetup();
		GreenMailUtil.sendAttachmentEmail("clinic@localhost", "clinic@localhost", "Referral", "see attached",
				"letter".getBytes(), "application/pdf", "letter.pdf", "letter", smtp);
		GreenMailUtil.sendAttachmentEmail("clinic@localhost", "stranger@localhost", "Referral", "see attached",
				"other".getBytes(), "application/pdf", "other.pdf", "other", smtp);

		receiver.doSync();

		assertEquals("letter", ReadWriteTextFile.getContents(new File(folder, "letter.pdf")));
		assertFalse(new File(folder, "other.pdf").exists());
	}
}
