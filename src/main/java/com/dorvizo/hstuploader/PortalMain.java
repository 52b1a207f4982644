/*
 * Runs once per second: it uploads pending outgoing messages and logs. Every 45 ticks it starts a
 * background thread that downloads the log, fetches messages for each practice the portal lists,
 * and runs the mail sync. args is kept in a static field so the anonymous thread can read it.
 */
package com.dorvizo.hstuploader;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public class PortalMain {

	public static String[] args;
	
	public static void main(String[] myargs) {
		args = myargs;
		System.out.println("args "+Arrays.asList(args));
		int count = 0;

		while (true) {

			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}

			
			PortalSendChecker.main(args);
			
			PortalLogSendChecker.main(args);

			// count starts at 0, so the first background run happens on the first tick.
			if (count % 45 == 0) {

				new Thread() {
					public void run() {
						try {
							PortalLogRecvChecker.main(args);
							
							

							HashMap<String, String> params = new HashMap<String, String>();
							params.put("REQUEST", "GETPRACTICES");

							String practices = ClientHTTPRequest
									.pipe(ClientHTTPRequest
											.post(
													new URL(
															"https://portal.example/portal/get_data.php"),
													params));
							
							// Each line of the GETPRACTICES reply runs one receive pass.
							for(String practice : practices.split("\n")) {
							String[] newargs = args.clone();
							
							
							// Each practice replaces args[4], the username PortalRecvChecker
							// sends. args must hold at least five entries, or this throws and the
							// thread stops.
							newargs[4]=practice.trim();
							
							PortalRecvChecker.main(newargs);
							}

							GmailReceiver gr = new GmailReceiver();
							gr.loadSettings();
							gr.doSync();
							System.out.println("Done! " + Debugging.whoAmI());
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
