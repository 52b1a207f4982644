package com.dorvizo.hstuploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class PortalSendChecker {

	public static String fix(String in) {
		return in.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;");
	}

	public static void main(String[] oargs) {
		String[] args = oargs;
		if (args.length == 0) {
			args = "c:\\test".split(",");
		}

		try {

			new File("temp").mkdirs();
			new File("temp/attachments").mkdirs();

		} catch (Exception mex) {
			mex.printStackTrace();
		}

			// Each file has its own try, so one failure does not stop the others. A missing
			// directory makes listFiles return null, and the loop then throws out of main.
			for (File fil : new File(args[0] + "/out").listFiles()) {

				try {
					if (fil.getName().toUpperCase().endsWith(".XML")) {
						System.out.println(Debugging.whoAmI()
								+ "Dealing with " + fil.getAbsolutePath());

						String tempPart = fil.getName();
						System.out.println("Got file " + tempPart);

						DocumentBuilderFactory dbFactory = DocumentBuilderFactory
								.newInstance();
						// Turns off external entities and entity expansion, so parsing does not
						// fetch outside resources.
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbFactory.setExpandEntityReferences(false);
						DocumentBuilder dBuilder = dbFactory
								.newDocumentBuilder();
						Document doc = null;
						InputStream stream = null;
						try {
							stream = new FileInputStream(fil);
							doc = dBuilder.parse(stream);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (stream != null)
								stream.close();
						}

						// A parse failure, or a document with no message element, falls back to
						// sending the file's raw text.
						if (doc == null
								|| doc.getElementsByTagName("message") == null
								|| doc.getElementsByTagName("message").item(0) == null
								) {

							tempPart=ReadWriteTextFile.getContents(fil);
									
						} else {
							
							
							Element rootElement = doc.getDocumentElement();
							
							// from is added only when a fifth argument exists.
							if (args.length > 4) {
								Element fromnode = doc.createElement("from");
								rootElement.appendChild(fromnode);
								fromnode.setTextContent(args[4]);
							}
							
							// Only the first message element is converted.
							String rtftext = doc.getElementsByTagName("message").item(0).getTextContent().trim();
							System.out.println("RTF Text: "+rtftext);
							// If RTF parsing throws or gives an empty document, the trimmed
							// original text is kept.
							try {
							      RTFEditorKit rtfParser  = new RTFEditorKit();
							      javax.swing.text.Document document = rtfParser.createDefaultDocument();
							      // The text becomes bytes in the platform default charset.
							      rtfParser.read(new ByteArrayInputStream(rtftext.getBytes()), document, 0); 
							      if (document.getLength()>0) {
							    	  rtftext=document.getText(0, document.getLength());
							      }
							} catch(Exception ex) { ex.printStackTrace();}
							System.out.println("RTF Text: "+rtftext);
							doc.getElementsByTagName("message").item(0).setTextContent(rtftext);

							// set pretty print feature
							DOMImplementationLS domImplementation = (DOMImplementationLS) doc
									.getImplementation();
							LSSerializer lsSerializer = domImplementation
									.createLSSerializer();
							lsSerializer.getDomConfig().setParameter(
									"format-pretty-print", Boolean.TRUE);

							// generate xml
							tempPart = lsSerializer.writeToString(doc);

							// declare UTF-8 instead of the serializer's UTF-16
							tempPart=tempPart.replaceAll("UTF-16", "UTF-8");
							System.out.println("Sending File" + tempPart);
						}

						System.out.println("Sending File : "
								+ tempPart.length());

						// An empty text skips the loop, so the request carries no content key.
						int current = 0;
						HashMap<String, String> clientRequest = new HashMap<String, String>();

						// send in base64 chunks of 2000 characters: c0, c1, ... and the last index as "content"
						while (tempPart.length() > 0) {
							// 4500 characters give c0 and c1 of 2000 each, then c2 of 500, and
							// content is set to "2". Pieces are cut by characters before encoding.
							if (tempPart.length() <= 2000) {
								clientRequest
										.put("c" + current,
												Base64.getMimeEncoder()
														.encodeToString(tempPart
																.getBytes()));
								clientRequest.put("content", ""
										+ (current));
								tempPart = "";
							} else {
								
								clientRequest
										.put("c" + current,
												Base64.getMimeEncoder()
														.encodeToString(tempPart
																.substring(
																		0,
																		2000)
																.getBytes()));
								current = current + 1;
								tempPart = tempPart.substring(2000);
							}
						}

						String returns = ClientHTTPRequest.pipe(ClientHTTPRequest.post(
										new URL(
												"https://portal.example/portal/post_data.php"),
										clientRequest));
						System.out.println("RETURNS:"+returns);
						// Only a reply containing "ERROR:" counts as rejection. The thrown
						// exception sends the file to the rename below instead of deleting it.
						if (returns.contains("ERROR:")) {
							ReadWriteTextFile.setContents(new File(fil.getAbsolutePath()+".log"), returns);
							throw new Exception("Failed!");
						}
						// Deleted only after the portal accepted the file.
						fil.delete();
						
						System.out.println("Done! " + Debugging.whoAmI() + new Date()
								+ ":" + fil.getAbsolutePath());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// The renamed ".xml.error" file no longer ends in .XML, so later passes leave
					// it alone.
					fil.renameTo(new File(fil.getAbsolutePath() + ".error"));
				}
			}

	}
}
