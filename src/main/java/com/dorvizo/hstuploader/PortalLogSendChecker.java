/*
 * Uploads outgoing log entries to the portal. Each .xml file in <base>/logsout is read line by
 * line, matching the extension in any case. Each line with five whitespace-separated fields
 * becomes one POSTLOG request, and the file is deleted afterwards. Other files stay in place. One
 * try wraps the whole loop, so an exception stops all files that remain.
 */
package com.dorvizo.hstuploader;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class PortalLogSendChecker {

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

			// listFiles returns null when the directory is missing, which ends in the caught
			// exception.
			for (File fil : new File(args[0] + "/logsout").listFiles()) {

				System.out.println(Debugging.whoAmI() + "Dealing with "
						+ fil.getAbsolutePath());

				if (fil.getName().toUpperCase().endsWith(".XML")) {
					System.out.println("Got file " + fil.getName());

					for (String line : ReadWriteTextFile.getContents(fil)
							.split("\n")) {
						System.out.println("Read Line " + line);
						// action, account, date, time, description
						String[] fields = line.split("\\s+", 5);
						if (fields.length == 5) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("REQUEST", "POSTLOG");

							params.put("ACCT", fields[1].trim());
							// Joins the date and time fields and drops colons and whitespace:
							// "0107" and "10:30" give "01071030".
							params.put("DATEOF",
									(fields[2] + fields[3]).replace(':', ' ')
											.replaceAll("\\s", ""));
							// Turns "DIRECT:" into "DIRECT".
							params.put("ACTION", fields[0].replace(':', ' ')
									.trim());
							// DIRECT entries get a fixed sentence in front; other entries send the
							// description with runs of whitespace collapsed.
							if ("DIRECT".equals(params.get("ACTION"))) {
								params.put("DESCRIPTION",
										"A Secure email message was sent to "
												+ fields[4]
														.replaceAll("\\s+", " "));
							} else {
								params.put("DESCRIPTION", fields[4].replaceAll(
										"\\s+", " "));
							}

							// The response is not inspected.
							ClientHTTPRequest.post(new URL(
									"https://portal.example/portal/get_data.php"),
									params);
						}

					}
					// The file is deleted after every line has been handled, including lines that
					// were skipped.
					fil.delete();
				}

				System.out.println("Done! " + Debugging.whoAmI() + new Date()
						+ ":" + fil.getAbsolutePath());
			}

		} catch (Exception mex) {
			mex.printStackTrace();
		}

	}

}
