/*
 * Unpacks an XDM zip in one sequential pass. Every .xml entry except metadata.xml is copied to
 * outputprefix-xdm-N.xml, and the pass notes whether readme.txt, index.htm and metadata.xml are
 * present. When no document was found or any of those three is missing, a text report
 * outputprefix-xdm.txt is written and listed too. All the work happens in the constructor; extract
 * only returns the collected files.
 */
package com.dorvizo.hstuploader.xd;

import com.dorvizo.hstuploader.ReadWriteTextFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the clinical documents of an XDM zip package; adds a report file
 * when the package is incomplete.
 */
public class XDMExtractor {
    /**
     * Files written for the caller, in entry order, with the report last when there is one.
     */
    ArrayList<File> output;
    
    public XDMExtractor(File xdm,String outputprefix) throws Exception{
        output = new ArrayList<>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(xdm));
        //get the zipped file list entry
        ZipEntry ze = zis.getNextEntry();
        boolean hasReadme = false;
        boolean hasHTML   = false;
        boolean hasMetadata   = false;
        ArrayList<ZipEntry> ccds = new ArrayList<ZipEntry>();
        while(ze!=null){
            System.out.println(ze.getName());
            // Names are compared lowercased, so an entry such as SUBSET01/METADATA.XML counts as
            // metadata.
            if (ze.getName().toLowerCase().endsWith(".xml")) {
                if (ze.getName().toLowerCase().endsWith("metadata.xml")) {
                    hasMetadata = true;
                } else {
                    ccds.add(ze);
                    // N is the 1-based count of documents so far: the second document under prefix
                    // p becomes p-xdm-2.xml.
                    File newFile = new File(outputprefix + "-xdm-" + ccds.size() + ".xml");
                    FileOutputStream fos = new FileOutputStream(newFile);             
                    byte[] buffer = new byte[1024];
                    int len;
                    // The stream returns data only for the current entry, so the loop stops at
                    // that entry's end.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    output.add(newFile);
                }
            }
            if (ze.getName().toLowerCase().contains("index.htm")) {
                hasHTML = true;
            }
            if (ze.getName().toLowerCase().contains("readme.txt")) {
                hasReadme = true;
            }
            
            ze = zis.getNextEntry();
        }
        // Example: two documents and no readme.txt give p-xdm-1.xml, p-xdm-2.xml and then the
        // report p-xdm.txt.
        if (ccds.size()<=0 || !hasReadme || !hasHTML || !hasMetadata) {
            File newFile = new File(outputprefix + "-xdm.txt");
            ReadWriteTextFile.setContents(newFile,"Invalid XDM File one fo the following is missing: \n" + 
                      " has Readme.txt: " + hasReadme + "\n" +
                      " has index.html: " + hasHTML + "\n" +
                      " has metadata.xml: " + hasMetadata + "\n" +
                      " # of clinical docs: " + ccds.size() + "\n");
            output.add(newFile);            
        }
        

        zis.closeEntry();
        zis.close();            
        
    }
    
    public ArrayList<File> extract () {
        return output;
    }
    
    public static void main (String[] args) throws Exception {
        new XDMExtractor(new File("C:\\temp\\attachments\\99999.INBOX.1513484383000.10-1.zip"),
                "C:\\temp\\temp\\aaa");
    }
}
