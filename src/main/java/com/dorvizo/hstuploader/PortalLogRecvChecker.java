/*
 * Downloads the portal log with a GETLOG request and writes it as a new file under <base>/logsin,
 * named after the current epoch milliseconds. The base directory is args[0], with a default when
 * no arguments are given.
 */
package com.dorvizo.hstuploader;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class PortalLogRecvChecker {

	/**
	 * Escapes the five XML special characters. "&" is replaced first, so the entities added
	 * afterwards are not escaped a second time.
	 */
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

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("REQUEST", "GETLOG");
			String returns = ClientHTTPRequest.pipe(ClientHTTPRequest
					.post(new URL(
							"https://portal.example/portal/get_data.php"),
							params));

			// strip NUL characters
			returns = returns.replaceAll("\0", "");

			// A millisecond timestamp gives each download its own name, unless two downloads land
			// in the same millisecond.
			File fil = new File(
					args[0] + "/logsin/" + System.currentTimeMillis() + ".log");
			ReadWriteTextFile.setContents(fil, returns);
			System.out.println("Done! "
					+ Debugging.whoAmI()
					+ new Date()
					+ ":" + fil.getAbsolutePath());

		} catch (Exception mex) {
			mex.printStackTrace();
		}

	}

}
