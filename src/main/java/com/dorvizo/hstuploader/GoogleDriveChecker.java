/*
 * Authenticates as a Google service account with a P12 key file, then lists the children of one
 * Drive folder through the Drive v2 REST endpoint and prints the raw JSON reply. It builds an
 * OAuth2 credential with the full Drive scope and forces a token fetch. It then sends a plain GET
 * with that token as a bearer Authorization header. Any failure along the way is printed, and main
 * returns.
 */
package com.dorvizo.hstuploader;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class GoogleDriveChecker {


	
	
	
	/** Application name. */
	private static final String APPLICATION_NAME = "Document Fetcher";

	/** Global instance of the JSON factory. */
	
	  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

	/** E-mail address of the service account. */
	 
	private static final String SERVICE_ACCOUNT_EMAIL = "SERVICE_ACCOUNT_EMAIL_PLACEHOLDER";

	  /** Global instance for the service account key file name. */
	  private static final String KEY_FILE_LOCATION = "SERVICE_ACCOUNT_KEY_PLACEHOLDER.p12";


	public static void main(String[] args) {
		
		try {
		HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();


		  // The key file path is relative, so it resolves against the working directory.
		  GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(JSON_FACTORY).setServiceAccountId(SERVICE_ACCOUNT_EMAIL).
				  setServiceAccountPrivateKeyFromP12File(new File(KEY_FILE_LOCATION))
          .setServiceAccountScopes(Collections.singleton("https://www.googleapis.com/auth/drive"))
                .build();
		  // Fetches the token up front, so that getAccessToken returns a value rather than null.
		  credential.refreshToken();
		  String accessToken=credential.getAccessToken();
		  // Prints only whether a token arrived, never the token itself.
		  System.out.println("Access toekn is: "+(accessToken != null ? "<received>" : null));
		  
		  // The factory has no initializer, so the credential is not attached to requests by
		  // itself; the Authorization header set below carries it.
		  HttpRequestFactory requestFactory =httpTransport.createRequestFactory();
		  
		  HttpRequest httpRequest = requestFactory
		             .buildGetRequest(new GenericUrl("https://www.googleapis.com/drive/v2/files/DRIVE_FOLDER_ID_PLACEHOLDER/children"));

		        //Set Bearer token in Authorization header
		        httpRequest.getHeaders().set("Authorization",
		Arrays.asList(("Bearer " + accessToken).split(",")));

		        //Execute get request
		        HttpResponse httpResponse = httpRequest.execute();
		        String response = httpResponse.parseAsString( );
		  
		        System.out.println(response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		

	}

	
}
