/*
 * Runs GmailReceiver.doSync against GreenMail's SMTP and IMAPS servers, using the packaged
 * settings.xml with only the IMAPS port and the Referral folder overridden. The inbox holds three
 * mails: one with no sender, one that the account sent itself with letter.pdf, and one from
 * another address with other.pdf. Only letter.pdf may be saved, and the sender-less mail must not
 * stop the sync.
 */
package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** Job 6, with the shipped settings pointed at an in-process mail server. */
class GmailReceiverTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(
			ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAPS }));

	@TempDir
	File folder;

	@Test
	void savesTheAttachmentsOfMailTheAccountSentItself() throws Exception {
		GreenMailUser user = greenMail.setUser("clinic@localhost", "clinic@localhost", "clinic");
		// This message has no From header. user.deliver puts it straight into the mailbox without
		// going through SMTP.
		MimeMessage anonymous = new MimeMessage(Session.getInstance(new Properties()));
		anonymous.setSubject("Referral");
		anonymous.setText("no sender");
		user.deliver(anonymous);
		GmailReceiver receiver = new GmailReceiver();
		receiver.settings = new Properties();
		receiver.settings.loadFromXML(GmailReceiver.class.getResourceAsStream("/settings.xml"));
		// Attachments of mail with the Referral subject are expected in the folder named by
		// clinic.Referral, so that key points at the temporary folder.
		receiver.settings.setProperty("clinic.Referral", folder.getPath());
		receiver.settings.setProperty("mail.imaps.port", "" + greenMail.getImaps().getPort());
		ServerSetup smtp = greenMail.getSmtp().getServerSetup();
		GreenMailUtil.sendAttachmentEmail("clinic@localhost", "clinic@localhost", "Referral", "see attached",
				"letter".getBytes(), "application/pdf", "letter.pdf", "letter", smtp);
		GreenMailUtil.sendAttachmentEmail("clinic@localhost", "stranger@localhost", "Referral", "see attached",
				"other".getBytes(), "application/pdf", "other.pdf", "other", smtp);

		receiver.doSync();

		assertEquals("letter", ReadWriteTextFile.getContents(new File(folder, "letter.pdf")));
		// other.pdf came from stranger@localhost, so its absence shows that mail from other
		// senders is not saved.
		assertFalse(new File(folder, "other.pdf").exists());
	}
}
