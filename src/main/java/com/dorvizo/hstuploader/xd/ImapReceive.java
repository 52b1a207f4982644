/*
 * Logs into an IMAP store, walks the top-level folders named in the monitor list, and turns each
 * message into an XML file in the output folder, saving its attachments beside it. The constructor
 * does all the work: it fills protocol defaults into the caller's Properties, connects, calls
 * fetchMessages for each matching folder, then closes the store. fetchMessages builds the XML by
 * hand and escapes text through fix. It turns HTML bodies into text via a file in the temp
 * subfolder, unpacks zip attachments with XDMExtractor and writes the other attachments to the
 * attachments subfolder. Each processed message is flagged deleted, so closing the folder removes
 * it from the server.
 */
package com.dorvizo.hstuploader.xd;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Checks the monitored IMAP folders for new mail and writes each message as an
 * XML file (plus its attachments) into the output folder.
 */
public class ImapReceive {

    /**
     * Settings given to the constructor; the same object is changed there, so defaults added here
     * are seen by anyone else holding it.
     */
    Properties props;

    public ImapReceive(Properties props, File output) throws Exception {
        this.props = props;
        // mail.imap.monitor holds a comma separated list of folder names to check
        if (!props.containsKey("mail.store.protocol")) {
            props.setProperty("mail.store.protocol", "imap");
        }
        if (!props.containsKey("mail.imap.starttls.enable")) {
            props.put("mail.imap.starttls.enable", "true");
        }

        System.out.println("Properties : " + props.keySet());
        Session session = Session.getInstance(props,null);
        Store store = session.getStore();
        // The fallback host, user and password apply only when the settings lack these keys.
        store.connect(props.getProperty("mail.imap.host","mail.example"), 
                props.getProperty("mail.imap.user","user@mail.example"),
                props.getProperty("mail.imap.pass","CHANGE_ME"));
        // The monitor list is lowercased and split on commas, and folder names are lowercased
        // before the lookup, so matching ignores case; spaces are not trimmed, so "INBOX, Sent"
        // looks for " sent".
        List<String> foldersmonitored = Arrays.asList(props.getProperty("mail.imap.monitor","INBOX,folder,folder2").
                toLowerCase().split(","));
        // Get folder
        for (Folder fd : store.getDefaultFolder().list()) {
            if (foldersmonitored.contains(fd.getName().toLowerCase())) {
                System.out.println(">> " + fd.getName());
                if (fd != null) {
                    fetchMessages(fd, output);
                }
            }
        }
        store.close();
    }
    
    /**
     * Handles each message in the folder in number order and writes basename.xml for each. The
     * folder is opened read-write because messages get the deleted flag, and close(true) expunges
     * them. An exception ends the loop before the close, so in that case nothing is expunged.
     */
    public void fetchMessages(Folder inbox,File output) throws Exception {
        inbox.open(Folder.READ_WRITE);

        for (int i = 1; i <= inbox.getMessageCount(); i++) {
            Message msg = inbox.getMessage(i);
            // Example: folder "inbox", received at 1513484383000 ms, message 10 gives
            // 99999.INBOX.1513484383000.10; the same prefix names this message's attachment files.
            String basename = "99999." + inbox.getName().toUpperCase() + "." + msg.getReceivedDate().getTime() + "." + msg.getMessageNumber();
            System.out.println("Fetching: " + basename);
            
            String assembly = "";
            assembly +="<email>\n";
            // Date and time go into separate elements as yyyyMMdd and HH:mm:ss, in the JVM's
            // default time zone.
            assembly +="<date>" + new SimpleDateFormat("yyyyMMdd").format(msg.getReceivedDate()) + "</date>\n";
            assembly +="<time>" + new SimpleDateFormat("HH:mm:ss").format(msg.getReceivedDate()) + "</time>\n";
            // Each sender and recipient gets its own element; a missing header still yields one
            // empty element, so the XML always has from and to.
            if (msg.getFrom() != null) {
                for (Address address : msg.getFrom()) {
                    System.out.println("FROM:" + address.toString());
                    assembly +="<from>" +fix(address.toString())+ "</from>\n";
                }
            } else {
                assembly +="<from></from>\n";
            }
            if (msg.getAllRecipients() != null) {
                for (Address address : msg.getAllRecipients()) {
                    System.out.println("TO:" + address.toString());
                    assembly +="<to>" +fix(address.toString())+ "</to>\n";
                }
            } else {
                assembly +="<to></to>\n";
            }
            System.out.println("SENT DATE:" + msg.getSentDate());
            System.out.println("SUBJECT:" + msg.getSubject());
            // fix turns a null subject into an empty string.
            assembly +="<subject>" + fix(msg.getSubject()) + "</subject>\n";

            ArrayList<File> attachments = new ArrayList<>();
            String content = "";
            // A plain body containing "<html" anywhere (case-insensitive) is written to
            // temp/temp.htm and replaced by the text Html2Text extracts from that file.
            if (msg.getContent() instanceof String) {
                content = (String) msg.getContent();
                if (content.toLowerCase().indexOf("<html")>= 0) {
                    File temp = new File(output.getAbsolutePath() + "/temp/temp.htm");
                    ReadWriteTextFile.setContents(temp, content);
                    Html2Text parser = new Html2Text();
                    parser.parse(new FileReader(temp));
                    content = parser.getText();
                }
            } else if (msg.getContent() instanceof Multipart) {
                // Parts without a file name are body text and are appended to content; named parts
                // are attachments saved under basename-j, with j the part index.
                Multipart mp = (Multipart) msg.getContent();
                for (int j = 0; j < mp.getCount(); j++) {
                    BodyPart bp = mp.getBodyPart(j);
                    System.out.println("CONTENT(" + j + "):");
                    if (bp.getFileName() == null) {
                        if (bp.getContent() instanceof InputStream) {
                            // readLine drops line terminators, so the lines of a stream part are
                            // joined with no separator.
                            BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) bp.getContent()));
                            String oneLine = "";
                            while ((oneLine = br.readLine()) != null) {
                                content += oneLine;
                            }
                        } else {
                            content += bp.getContent();
                        }
                    } else {
                        String extension = "txt";
                        // The extension is the text after the last dot, and only when that dot is
                        // not the first character: "report.pdf" gives pdf, while "notes" and
                        // ".profile" stay txt.
                        if (bp.getFileName().lastIndexOf('.') > 0) {
                            extension = bp.getFileName().substring(bp.getFileName().lastIndexOf('.') + 1);
                        }
                        File temp = null;
                        // Zip files go to temp because they are unpacked and deleted below; other
                        // attachments go straight to attachments, e.g. part 2 as
                        // 99999.INBOX.1513484383000.10-2.pdf.
                        if (extension.toLowerCase().equals("zip")) {
                            temp = new File(output.getAbsolutePath() + "/temp/" + basename + "-" + j + "." + extension);
                        } else {
                            temp = new File(output.getAbsolutePath() + "/attachments/" + basename + "-" + j + "." + extension);
                        }
                        // the extension is taken from the sender's file name; keep the file in its folder
                        if (!isInside(temp.getParentFile(), temp) || !isInside(new File(output.getAbsolutePath()), temp)) {
                            extension = "txt";
                            temp = new File(output.getAbsolutePath() + "/attachments/" + basename + "-" + j + "." + extension);
                        }
                        // extract attachment
                        if(bp.getContent() instanceof InputStream){
                            InputStream inputstream = (InputStream)  bp.getContent();
                            FileOutputStream outputStream = new FileOutputStream(temp);
                            int read = 0;
                            byte[] bytes = new byte[1024];
                            while ((read = inputstream.read(bytes)) != -1) {
                                outputStream.write(bytes, 0, read);
                            }   
                            outputStream.close();
                            inputstream.close();                        
                        } else {
                            ReadWriteTextFile.setContents(temp, bp.getContent().toString());
                        }
                        // zip attachments are XDM packages: unpack their documents
                        if (extension.toLowerCase().equals("zip")) {
                            String prefix = output.getAbsolutePath() + "/attachments/" + basename + "-" + j;
                            XDMExtractor unzipper = new XDMExtractor(temp,prefix);
                            for (File ccd : unzipper.extract()) {
                                attachments.add(ccd);
                            }
                            temp.delete();
                        } else {
                            // send to attachments
                            attachments.add(temp);
                        }
                    }
                    // The HTML check runs after every part, so once any part brings in "<html",
                    // the text collected so far is converted, and later text parts are appended to
                    // the converted text.
                    if (content.toLowerCase().indexOf("<html")>= 0) {
                        File temp = new File(output.getAbsolutePath() + "/temp/temp.htm");
                        ReadWriteTextFile.setContents(temp, content);
                        Html2Text parser = new Html2Text();
                        parser.parse(new FileReader(temp));
                        content = parser.getText();
                    }
                    System.out.println(bp.getContent() + "/CONTENT(" + j + ")" + bp.getFileName()+msg.getMessageNumber()+"\n");
                }
            } else {
                // Any other content type leaves the message text empty.
                System.err.println("?? I got a type of " + msg.getContent().getClass().getName());
            }

            // The list holds bare file names, which live in the attachments subfolder.
            assembly +="<attachments>\n";
            // send out file info
            for (File temp : attachments) {
                assembly +="\t<file>" + temp.getName() + "</file>\n";
            }
            assembly +="</attachments>\n";
            assembly += "<message>\n";
            assembly += fix(content);
            assembly += "</message>\n";
            assembly +="</email>\n";
            // The XML is named after basename and written directly in the output folder.
            File finalmsg = new File(output + "/" + basename + ".xml");
            
            ReadWriteTextFile.setContents(finalmsg, assembly);

            msg.setFlag(Flags.Flag.DELETED, true); // removed from the server when the folder is closed
        }
        inbox.close(true);
    }

    /**
     * Appending the separator keeps /out/attachments from matching /out/attachments2; canonical
     * paths resolve ".." and links before the prefix check.
     */
    private static boolean isInside(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Escapes the five XML special characters, replacing & first so the entities added afterwards
     * are not escaped again. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and null
     * becomes an empty string.
     */
    public static String fix(String in) {
        return (in == null) ? "" : in.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }

    /**
     * Runs one receive pass into C:/temp with mail session debugging switched on.
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("mail.debug","true");
        props.setProperty("mail.imap.host","ttpds.sitenv.org");
        props.setProperty("mail.imap.user","imaptesting@ttpds.sitenv.org");
        props.setProperty("mail.imap.pass","CHANGE_ME");

        new ImapReceive(props,new File("C:/temp"));
    }

}
