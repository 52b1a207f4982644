/*
 * Builds and sends one email from an XML message file. The constructor adds SMTP defaults to the
 * given Properties and parses the file with read. It copies from, to, subject and body into a MIME
 * message, attaches every file that attachments finds for it, and sends it with Transport. The
 * attachment files and the message file are deleted only after the send returns, so a send that
 * throws leaves them in place. Credentials come from smtp.user and smtp.pass through the inner
 * authenticator.
 */
package com.dorvizo.hstuploader.xd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Sends an XML message file from the outbound folder, with its attachments, over SMTP.
 */
public class SMTPSend {
    public SMTPSend (Properties props, File message) throws Exception{
        
        // Defaults are added to the caller's Properties and stay there for later calls; existing
        // values are never overwritten.
        if (!props.containsKey("mail.transport.protocol")) {
            props.put("mail.transport.protocol", "smtp");
        }
        if (!props.containsKey("mail.smtp.starttls.enable")) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        if (!props.containsKey("mail.smtp.host")) {
            props.put("mail.smtp.host", "mail.example");
        }
        if (!props.containsKey("mail.smtp.auth")) {
            props.put("mail.smtp.auth", "true");
        }

        // The session asks this authenticator for the user name and password when authentication
        // is on.
        Authenticator auth = new SMTPAuthenticator(
                    props.getProperty("smtp.user","user@mail.example"),props.getProperty("smtp.pass","CHANGE_ME"));

        Session session = Session.getInstance(props,auth);
        session.setDebug(true);


        Document doc = read(message);


        Message msg = new MimeMessage(session);
        msg.setSentDate(new Date());
        msg.setHeader("X-Mailer", "Healthlink Direct SMTP Sender");
        
        // Lowercase and capitalized tags are both accepted; the capitalized one is read second, so
        // it wins when a file has both. Only the first element of each name is used, and the
        // address is lowercased.
        if (doc.getElementsByTagName("from").item(0) != null) {
            System.out.println("from:"+doc.getElementsByTagName("from").item(0).getTextContent());
            msg.setFrom(new InternetAddress(doc.getElementsByTagName("from").item(0).getTextContent().toLowerCase()));
        }
        if (doc.getElementsByTagName("From").item(0) != null) {
            System.out.println("From:"+doc.getElementsByTagName("From").item(0).getTextContent());
            msg.setFrom(new InternetAddress(doc.getElementsByTagName("From").item(0).getTextContent().toLowerCase()));
        }
        
        // The text is parsed non-strictly as a comma separated address list, so one element can
        // carry several recipients.
        if (doc.getElementsByTagName("to").item(0) != null) {
            System.out.println("to:"+doc.getElementsByTagName("to").item(0).getTextContent());
            msg.setRecipients(Message.RecipientType.TO,
                  InternetAddress.parse(doc.getElementsByTagName("to").item(0).getTextContent().toLowerCase(), false));
        }
        if (doc.getElementsByTagName("To").item(0) != null) {
            System.out.println("To:"+doc.getElementsByTagName("To").item(0).getTextContent());
            msg.setRecipients(Message.RecipientType.TO,
                  InternetAddress.parse(doc.getElementsByTagName("To").item(0).getTextContent().toLowerCase(), false));
        }

        if (doc.getElementsByTagName("subject").item(0) != null) {
            System.out.println("subject:"+doc.getElementsByTagName("subject").item(0).getTextContent());
            msg.setSubject(doc.getElementsByTagName("subject").item(0).getTextContent());
        }
        if (doc.getElementsByTagName("Subject").item(0) != null) {
            System.out.println("Subject:"+doc.getElementsByTagName("Subject").item(0).getTextContent());
            msg.setSubject(doc.getElementsByTagName("Subject").item(0).getTextContent());
        }
        
        Multipart multipart = new MimeMultipart(); 
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        
        String rtftext = "";
        // PlainText overrides message when both exist; with neither, the body is empty.
        if (doc.getElementsByTagName("message").item(0) != null) {
            rtftext = doc.getElementsByTagName("message").item(0).getTextContent();
        }
        if (doc.getElementsByTagName("PlainText").item(0) != null) {
            rtftext = doc.getElementsByTagName("PlainText").item(0).getTextContent();
        }
        // the body may be RTF; turn it into plain text when it parses
         try {
            RTFEditorKit rtfParser = new RTFEditorKit();
            javax.swing.text.Document document = rtfParser.createDefaultDocument();
            rtfParser.read(new ByteArrayInputStream(rtftext.getBytes()), document, 0);
            if (document.getLength() > 0) {
                rtftext = document.getText(0, document.getLength());
            }
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        
        System.out.println("message:" + rtftext);
        messageBodyPart.setText(rtftext);
        multipart.addBodyPart(messageBodyPart);
        
        // The text part comes first, then one part per attachment, each named after its file.
        ArrayList<File> filestodelete = attachments(message);
        // then one part per attachment
        for (File attachment : filestodelete) {
           messageBodyPart = new MimeBodyPart();
           messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
           messageBodyPart.setFileName(attachment.getName());
           multipart.addBodyPart(messageBodyPart);
        }
        msg.setContent(multipart);

        // Deletion follows the send, so nothing is removed if sending throws.
        Transport.send(msg);
        for (File attachment : filestodelete) {
            attachment.delete();
            System.out.println("Deleted " +attachment.getName()    );
        }
        message.delete();
        
        
    }
    
    /**
     * Parses with a fresh factory on each call; the feature settings make the parser leave
     * external entities declared in a message file unresolved.
     */
    static Document read(File message) throws Exception {
        DocumentBuilderFactory dbFactory   = DocumentBuilderFactory.newInstance();
        // no external entities from message files
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(message);
    }

    /**
     * Collects the files in the attachments folder beside the message whose names start with the
     * message name with ".xml" removed; 99999.INBOX.1000.3.xml picks up 99999.INBOX.1000.3-2.pdf.
     * listFiles gives null when that folder is missing, and the loop then throws.
     */
    static ArrayList<File> attachments(File message) {
        ArrayList<File> filestodelete = new ArrayList<>();
        for (File inspect : new File(message.getParent() + "/attachments/").listFiles()) {
            if (inspect.getName().startsWith(message.getName().replaceAll(".xml",""))) {
                System.out.println("Adding file " + inspect + " for " + message.getName());
                filestodelete.add(inspect);
            }
        }
        return filestodelete;
    }

    /**
     * Sends one file using only the built-in defaults.
     */
    public static void main(String[] args) throws Exception {
        
        new SMTPSend(new Properties(),new File("C:\\Users\\sample\\Desktop\\edge\\hmm.xml"));
    }
    
    
    /**
     * Keeps the credentials given at construction and hands them back on each request.
     */
    private class SMTPAuthenticator extends Authenticator {
        String username;
        String password;
        public SMTPAuthenticator(String u,String p) {
            this.username = u;
            this.password = p;
            System.out.println(">>" + u);
        }
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            System.out.println(username);
            return new PasswordAuthentication(username, password);
        }
    }

}
