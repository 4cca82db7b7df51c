package com.jallador.m2active.client.http;

/**
 * Simple url parser
 */
public class Url {
	
	public String scheme;
	public String host;
	public int port = -1;
	public String path;
	public String query;
	public String fragment;

	/**
	 * Null or empty input leaves every field null and port at -1.
	 */
	public Url(String urlString) {
		if (urlString != null) {
			int len = urlString.length();
			if (len != 0) {
				
				// Check for illegal characters
				if (urlString.indexOf(' ') != -1 ||
				    urlString.indexOf('\r') != -1 ||
				    urlString.indexOf('\n') != -1 ||
				    urlString.indexOf('\07') != -1)
					throw new IllegalArgumentException("Illegal character in URL");

				int i = urlString.indexOf(':');
				if (i == -1)
					throw new IllegalArgumentException("Missing http-scheme");

				if (i < len-2 && urlString.charAt(i+1) == '/' && urlString.charAt(i+2) == '/') {
					scheme = urlString.substring(0, i+3).toLowerCase();
					urlString = urlString.substring(i+3);
				} else {
					scheme = urlString.substring(0, i+1).toLowerCase();
					urlString = urlString.substring(i+1);
				}
				
				// Check for Fragment
				i = urlString.lastIndexOf('#');
				if (i != -1) {
					if (i < len-2) {
						fragment = urlString.substring(i+1);
					}
					urlString = urlString.substring(0, i);
				}

				// Check for Query
				i = urlString.lastIndexOf('?');
				if (i != -1) {
					if (i < len-2) {
						query = urlString.substring(i+1);
					}
					urlString = urlString.substring(0, i);
				}


				// Extract host (initialize to rest of string)
				i = urlString.length();

				// IPv6 hosts are findable ONLY inside "[" and "]" brackets 
				int q = urlString.indexOf(']');
				// For a bracketed host, the brackets are kept. "[::1]:80/x" gives host "[::1]" and
				// port 80.
				if (q > 0) {
					// if "]", search for ":" after "]"
					// if no ":", the host ends already here.
					i = urlString.indexOf(':', q);
					if (i <= -1) {
						i = q + 1;
					}

				} else {
				
					// The host ends at:
					//		- the first ":" if a port is given
					//		- else the first "/" if a path is given
					//		- else the end of the string
					
					int p = urlString.indexOf(':');
					if(p > -1){
						i = p;
					} else {
						q = urlString.indexOf('/');
						if(q > 0){
							i = q;
						}
					}
				}
				// The host ends at the first ':' if there is one, otherwise at the first '/',
				// otherwise at the end.
				host = urlString.substring(0, i);
				urlString = urlString.substring(i);
				if (urlString.length() > 0) {
					// parse port
					if (urlString.charAt(0) == ':') {
						int j = urlString.indexOf('/');
						if (j > 1) {
							// A non-numeric port throws NumberFormatException.
							port = Integer.parseInt(urlString.substring(1, j));
							urlString = urlString.substring(j);
						} else {
							port = Integer.parseInt(urlString.substring(1));
							urlString = "";
						}
					}
				}
					
				// With no path, this is the empty string, not null.
				path = urlString;
				
			}
		}
	}
}
