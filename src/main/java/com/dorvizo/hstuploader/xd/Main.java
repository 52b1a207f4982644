/*
 * Runs the gateway loop until the process stops: it loads settings, checks that the inbound and
 * outbound folders exist, then every five seconds sends each file in the outbound folder and
 * periodically pulls mail into the inbound folder with ImapReceive. Files are routed by a text
 * check on their to element: a web address goes to DirectSend, anything else to SMTPSend. A file
 * whose send throws is remembered and skipped for the rest of the run. The same settings object is
 * passed to every sender and receiver.
 */
package com.dorvizo.hstuploader.xd;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Watches the outbound folder and sends each message found there; checks the
 * mail into the inbound folder periodically.
 */
public class Main {
    public static void main (String[] args) throws Exception{
        new Main();
    }
    
    
    public Main() throws Exception{
        // Settings come from the first source that yields any keys: settings.ini beside the jar or
        // classes folder, then settings.ini in the working directory, then /settings.ini on the
        // classpath.
        Properties settings = new Properties();
        String folder = "";
        // get settings
        if (settings.size()==0) {
            try {
                // The code source location is the jar file or classes folder, and settings.ini is
                // looked for in its parent.
                folder = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
                System.out.println("Test if Settings found : " + folder);
                InputStream in = new FileInputStream(new File(folder).getParent() + "/settings.ini");
                System.out.println("File found, loading...");
                settings.load(in);
                in.close();
                System.out.println("Settings from local loaded");
            } catch (Exception ex) {
                System.err.println("No file found at " + folder + "/settings.xml");
            }
        }
        if (settings.size() == 0) {
            // Get Settings from bin
            try {
                System.out.println("Seeing if bin settings");
                File binSettings = new File("settings.ini");
                if (binSettings.exists()) {
                    InputStream in = new FileInputStream(binSettings);
                    settings.load(in);
                    in.close();
                    System.out.println("Settings from bin loaded");
                } else {
                    System.out.println("File not found " + binSettings.getAbsolutePath());
                }
            } catch (Exception ex) {
                System.err.println("No file fount within bin folder.");
            }
        }
        // get settings from jar
        if (settings.size() == 0) {
            try {
                System.out.println("Seeing if stored settings");
                // getResourceAsStream gives null when the resource is missing, so load throws and
                // the catch reports it.
                InputStream in = this.getClass().getResourceAsStream("/settings.ini");
                settings.load(in);
                System.out.println("Settings from jar loaded");
            } catch (Exception ex) {
                System.err.println("No file found within jar file");
            }
        }

        
        // These defaults apply only when the loaded settings lack the keys.
        String inbound = settings.getProperty("in.folder","c:/dataport/direct/in");
        String outbound = settings.getProperty("out.folder","c:/dataport/direct/out");
        // Both paths must be existing directories; otherwise the first bad one is reported and the
        // constructor returns without starting the loop.
        if (!new File(inbound).exists() || !new File(inbound).isDirectory()) {
            System.err.println("Inbound Directory Is Invalid " + inbound);
        } else if (!new File(outbound).exists() || !new File(outbound).isDirectory()) {
            System.err.println("Outbound Directory Is Invalid " + outbound);
        } else {
            // poll the outbound folder every 5 seconds; check the mail every 16th pass
            System.out.println("Now Starting Watch Thread");
            int counter = 0;

            // Holds files whose send threw, so a broken message is not retried every pass; the
            // list lives only in memory and starts empty on each run.
            ArrayList<File> ignore = new ArrayList<>();
            while (true) {
                // Each file is read whole and checked case-insensitively for "<to>http:" or
                // "<to>https:"; subfolders such as attachments are skipped.
                for (File msg : new File(outbound).listFiles()) {
                    if (!msg.isDirectory() && !ignore.contains(msg)) {
                        try {
                            String peek = ReadWriteTextFile.getContents(msg);
                            if (peek.toLowerCase().contains("<to>http:") || peek.toLowerCase().contains("<to>https:")) {
                                new DirectSend(settings,msg);
                            } else {
                                new SMTPSend(settings,msg);
                            }


                        } catch (Exception ex) {
                        	ex.printStackTrace();
                            ignore.add(msg);
                        }
                    }
                }
                // counter starts at 0, so mail is checked on the first pass and then every 16th
                // pass, roughly every 80 seconds of sleep plus the time spent sending.
                if (counter % 16 == 0) {
                    System.out.println("Checking the mail...");
                    new ImapReceive(settings,new File(inbound));
                }
                counter++;
                Thread.sleep(5000);
            }
        }
        
    }

}
