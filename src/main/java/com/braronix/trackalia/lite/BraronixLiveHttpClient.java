/*
 * Sends a form-encoded POST to a URL and hands back the response body as a trimmed string.
 */
package com.braronix.trackalia.lite;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Form POST for the live tracking server.
 */
public class BraronixLiveHttpClient {

	/**
	 * Posts the parameters as a form to url and returns the response body, trimmed.
	 */
	public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
		// Each call creates a new DefaultHttpClient, so no connection or cookie state is shared
		// between posts.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(postParameters));
		// BasicResponseHandler returns the body for 2xx responses. For status 300 and above it
		// throws HttpResponseException, which reaches the caller through the throws clause.
		return httpclient.execute(httppost, new BasicResponseHandler()).trim();
	}
}
