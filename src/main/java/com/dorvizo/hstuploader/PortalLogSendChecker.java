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

			for (File fil : new File(args[0] + "/logsout").listFiles()) {

				System.out.println(Debugging.whoAmI() + "Dealing with "
						+ fil.getAbsolutePath());

				if (fil.getName().toUpperCase().endsWith(".XML")) {
					String tempPart = fil.getName();
					System.out.println("Got file " + tempPart);

					for (String cli : ReadWriteTextFile.getContents(fil)
							.split("\n")) {
						System.out.println("Read Line " + cli);
						// action, account, date, time, description
						String[] whole = cli.split("\\s+", 5);
						if (whole.length == 5) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("REQUEST", "POSTLOG");

							params.put("ACCT", whole[1].trim());
							params.put("DATEOF",
									(whole[2] + whole[3]).replace(':', ' ')
											.replaceAll("\\s", ""));
							params.put("ACTION", whole[0].replace(':', ' ')
									.trim());
							if ("DIRECT".equals(params.get("ACTION"))) {
								params.put("DESCRIPTION",
										"A Secure email message was sent to "
												+ whole[4]
														.replaceAll("\\s+", " "));
							} else {
								params.put("DESCRIPTION", whole[4].replaceAll(
										"\\s+", " "));
							}

							ClientHTTPRequest.post(new URL(
									"https://portal.example/portal/get_data.php"),
									params);
						}

					}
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
