/*
 * Polls IMAP mailboxes named in a settings properties file and saves the attachments of unread
 * messages into configured directories. loadSettings must run before doSync. It reads settings.xml
 * next to the code location and falls back to a copy on the classpath. doSync walks the
 * comma-separated USERNAMES; each name is a key prefix for SERVER, USERNAME, PASSWORD, ALLOWALL
 * and subject-to-directory entries. main starts a sync thread every 60 one-second ticks, each with
 * freshly loaded settings.
 */
package com.dorvizo.hstuploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

public class GmailReceiver {

	Properties settings = null;

	void loadSettings() {
		settings = new Properties();
		String folder="";
		if (settings.size() == 0) {
			try {
				// Resolves the directory holding the jar or class folder, so settings.xml is
				// looked for beside it.
				folder = getClass().getProtectionDomain()
						.getCodeSource().getLocation().getFile();
				URL path = new URL("file://"+folder);
				File saveas = new File(new File(path.toURI()
						.getSchemeSpecificPart()).getParent()
						+ "/settings.xml");
				InputStream in = new FileInputStream(saveas);
				settings.loadFromXML(in);
				System.out.println(settings.keySet());

			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println("No file found at "+ folder+ "/settings.xml");
			}
		}
		// Runs only when the external file was missing or empty; a null resource stream ends in
		// the caught exception.
		if (settings.size() == 0) {
			try {
				InputStream in = getClass().getResourceAsStream(
						"/settings.xml");
				settings.loadFromXML(in);
			} catch (Exception ex) {
				System.err.println("No file fount within jar file");
			}
		}

	}

	public void doSync() {
		// USERNAMES must exist. A null value throws outside the per-account try and ends the whole
		// sync.
		for(String account : settings.getProperty("USERNAMES").split(","))
		{
		try {
			Session emailSession = Session.getDefaultInstance(settings,null);
		    Store store = emailSession.getStore("imaps");
		    String tempServer = settings.getProperty("SERVER");
		    // A per-account SERVER key overrides the shared SERVER.
		    if (settings.containsKey(account+".SERVER")) {
		    	tempServer = settings.getProperty(account+".SERVER");
		    }
		    System.out.println("Connect to:"+tempServer+" ("+settings.getProperty(account+".USERNAME")+")");
		    store.connect(tempServer, settings.getProperty(account+".USERNAME"), settings.getProperty(account+".PASSWORD"));
            Folder inbox = store.getFolder("Inbox");
		    inbox.open(Folder.READ_WRITE);
		    // Matches messages whose SEEN flag is unset, that is, unread mail.
		    FlagTerm ft = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
		    Message messages[] = inbox.search(ft);
		    for (Message message : messages) {
		    	// A message qualifies when its first sender and its first recipient both contain
		    	// the account's USERNAME, or when the account has ALLOWALL.
		    	if ((message.getFrom() != null && message.getAllRecipients() != null && message.getFrom()[0].toString().contains(settings.getProperty(account+".USERNAME"))&&message.getAllRecipients()[0].toString().contains(settings.getProperty(account+".USERNAME")))
		    			|| settings.containsKey(account+".ALLOWALL")
		    	) {
		    	
		    	
		    	// The subject is used as a key suffix: account "a" with subject "Scans" looks up
		    	// "a.Scans", whose value is the target directory. ALLOWALL overrides that
		    	// directory.
		    	if (settings.containsKey(account+"."+message.getSubject()) || settings.containsKey(account+".ALLOWALL")) {
	
				if ( message.getContentType().contains("multipart")) {
					
					System.out.println(Debugging.whoAmI()+" : Receive "+message.getSubject()+"> "+message.getSentDate());
					
					
					Multipart multiPart = (Multipart) message.getContent();
	
					for (int i = 0; i < multiPart.getCount(); i++) {
						BodyPart part = multiPart.getBodyPart(i);
						// Only parts with an attachment disposition are saved.
						if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
							String outputpath = settings.getProperty(account+"."+message.getSubject());
							if (settings.containsKey(account+".ALLOWALL")) {
								outputpath = settings.getProperty(account+".ALLOWALL");
							}
							String destFilePath = outputpath+"/"+part.getFileName();
							File outfile = new File(destFilePath);
							// Skips names whose canonical path falls outside the target directory,
							// such as ones containing "../".
							if (!isInside(new File(outputpath+"/"), outfile)) {
								System.err.println(Debugging.whoAmI()+" :skipping attachment outside "+outputpath+": "+part.getFileName());
								continue;
							}
							
							// prefix a counter until the name is free
							int count=0;
							// Prefixes build on the previous try: a taken "x.pdf" becomes "1
							// x.pdf", and if that is taken too, "2 1 x.pdf".
							while (outfile.exists()) {
								String try2 =outfile.getParent()+"/"+(++count)+" "+outfile.getName();
								outfile = new File(try2);
								System.out.println(Debugging.whoAmI()+" :trying:"+try2);
							}
							
							FileOutputStream output = new FileOutputStream(outfile);
							InputStream input = part.getInputStream();
							byte[] buffer = new byte[4096];
							int byteRead;
							while ((byteRead = input.read(buffer)) != -1) {
								output.write(buffer, 0, byteRead);
							}
							output.close();
							input.close();
							// Stamps the saved file with the message's received time.
							outfile.setLastModified(message.getReceivedDate().getTime());
						}
					}
	
					MimeMessage m = new MimeMessage((MimeMessage) message);
				}
		    	}
			}
		    }
		    // Closes without expunging deleted messages.
		    inbox.close(false);
		    
		    store.close();

		} catch (Exception e) {
			// A failure for one account is printed, and the loop moves on to the next account.
			e.printStackTrace();
		}
		}

	}

	/**
	 * Adding a trailing separator to the base keeps a sibling such as "/out2" from passing as
	 * inside "/out".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public static void main(String[] args) {

		

		int count = 0;

		while (true) {

			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}

			// count starts at 0, so the first sync runs after one second and later ones about
			// every 60 seconds. Threads can overlap when a sync takes longer than that.
			if (count % 60 == 0) {
				new Thread() {
					public void run() {
						try {
							GmailReceiver gr = new GmailReceiver();
							gr.loadSettings();

							gr.doSync();

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
			count++;
		}

	}

}
