/*
 * Fetches new messages for one portal account. A MESSAGELIST request returns one id per line. Each
 * id is fetched with MESSAGEGET, saved as <base>/in/<id>.xml and then marked with MESSAGEMARKREAD.
 * args[0] is the base directory and args[4] and args[5] are the portal username and password, with
 * defaults when no arguments are given. Marking comes only after the write, so if writing throws,
 * that id is not marked.
 */
package com.dorvizo.hstuploader;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class PortalRecvChecker {

	public static String fix(String in)
	{
	    return in.replaceAll("&","&amp;")
	        .replaceAll("<","&lt;")
	        .replaceAll(">","&gt;")
	        .replaceAll("'","&apos;")
	        .replaceAll("\"","&quot;");
	}
	public static void main(String[] oargs) {
		String[] args = oargs;
		if (args.length==0) {
			args = "hosted.example,21,portal,PASSWORD_PLACEHOLDER,99999,PASSWORD_PLACEHOLDER".split(",");
		}
		try {
			new File("temp").mkdirs();
			new File("temp/attachments").mkdirs();
			
			
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("REQUEST", "MESSAGELIST");
			params.put("USERNAME", args[4]);
			params.put("PASSWORD", args[5]);
			
			String charts=ClientHTTPRequest.pipe(ClientHTTPRequest.post(new URL("https://portal.example/portal/get_data.php"),params));
			
			// Logs only replies with real content; a trimmed length of 2 or less counts as empty.
			if (charts.trim().length()>2) {
				System.out.println(Debugging.whoAmI()+"Got response of : "+charts);
			}
			for(String id : charts.split("\n"))
			{
				// Skips blank lines. Ids of one or two characters are skipped as well.
				if (id.length()>2) {
				   HashMap<String,String> req = new HashMap<String,String>();
				   req.put("REQUEST", "MESSAGEGET");
				   req.put("USERNAME", args[4]);
				   req.put("PASSWORD", args[5]);
				   req.put("ID", id);
				   
				   System.out.println("Processing id: "+id);
				   File fil = new File(args[0]+"/in/"+id+".xml");
				   
				   String clientXML = ClientHTTPRequest.pipe(ClientHTTPRequest.post(
				   					new URL("https://portal.example/portal/get_data.php"),
				   					req));
				   
				   System.out.println("Content of id: "+id+":-> "+clientXML);
				   ReadWriteTextFile.setContents(fil, clientXML);
				   
				   // Reuses the request map. Only REQUEST changes; the credentials and ID are
				   // written again with the same values.
				   req.put("REQUEST", "MESSAGEMARKREAD");
				   req.put("USERNAME", args[4]);
				   req.put("PASSWORD", args[5]);
				   req.put("ID", id);
				   
				   System.out.println("Mark done id: "+id+" : "+ClientHTTPRequest.pipe(ClientHTTPRequest.post(
				   					new URL("https://portal.example/portal/get_data.php"),
				   					req)));

			System.out.println("Done! "+Debugging.whoAmI()+ new Date()+":"+fil.getAbsolutePath());
				}
			}
		} catch (Exception mex) {
			// An exception stops the ids that remain in this pass.
			mex.printStackTrace ( );
		}
		
	}

}
