/*
 * Reads an outbound XML message and takes its recipient URL from the text of a to or To element.
 * It posts the raw message text, plus each attachment Base64-encoded and keyed by its file name,
 * as one form, using SMTPSend.read for parsing and SMTPSend.attachments to find the files. Only a
 * reply without ERROR: leads to deleting the attachments and then the message. Otherwise the
 * constructor throws and every file stays where it was.
 */
package com.dorvizo.hstuploader.xd;

import com.dorvizo.hstuploader.ClientHTTPRequest;
import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Sends an XML message file from the outbound folder, with its attachments, to
 * the HTTP endpoint named in its to.
 */
public class DirectSend {
    public DirectSend (Properties props, File message) throws Exception{
        Document doc = SMTPSend.read(message);

        String to = "";
        if (doc.getElementsByTagName("to").item(0) != null) {
            to = doc.getElementsByTagName("to").item(0).getTextContent().trim();
        }
        // A To element, when present, replaces whatever to gave. With neither element, to stays
        // empty and new URL below throws MalformedURLException.
        if (doc.getElementsByTagName("To").item(0) != null) {
            to = doc.getElementsByTagName("To").item(0).getTextContent().trim();
        }
        System.out.println("to:" + to);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message", ReadWriteTextFile.getContents(message));
        ArrayList<File> filestodelete = SMTPSend.attachments(message);
        for (File attachment : filestodelete) {
            // Two attachments with the same file name share one key, and the later one replaces
            // the earlier in the form.
            params.put(attachment.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(attachment.toPath())));
        }

        String returns = ClientHTTPRequest.pipe(ClientHTTPRequest.post(new URL(to), params));
        System.out.println("RETURNS:" + returns);
        // Success is judged only by the reply text. A reply such as ERROR: no document comes with
        // the message aborts before anything is deleted.
        if (returns.contains("ERROR:")) {
            throw new Exception("Failed! " + returns);
        }
        for (File attachment : filestodelete) {
            attachment.delete();
            System.out.println("Deleted " +attachment.getName()    );
        }
        message.delete();
    }
}
