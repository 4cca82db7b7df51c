package com.jallador.m2active.client.http;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.b.f;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;

import java.util.Enumeration;

/**
 * Implementation of HTTP POST operation.
 * url will contain the full URL for the resource.
 * serverName is a hint used to refer to the HttpClient->servers Map to determine the url
 */
public class HttpPostOperation extends HttpOperation implements ProgressListener {
	/**
	 * Only these two body types are named here; addExtraOAuthParameters checks only for
	 * BODY_TYPE_FORM_DATA.
	 */
	public final static int BODY_TYPE_STRING = 0;
	public final static int BODY_TYPE_FORM_DATA = 3;

	private int bodyType = BODY_TYPE_STRING;
	private String body = null;
	private String postBodyContentType = null;
	private b_2 bodyObject = null;
	private ObjectList formParameters = null;


	/**
	 * Constructor to be used when the absolute url is known.
	 * @param urlString Url string to the resource
	 */
	public HttpPostOperation(final String urlString) {
		// The URL is used exactly as given, with no server base URL in front.
		super("HttpPostOperation");
		this.url = urlString;
	}

	/**
	 * Constructor to be used when the configuration name of the hosting server is known.
	 * The effective URL to the resource will then be a concatenation from the BaseUrl of the actual server and the relative path.
	 * @param urlString Relative url (relative to the servers BaseUrl) to the resource
	 * @param serverName Name of the configuration for the server
	 */
	public HttpPostOperation(final String urlString, final String serverName) {
		// A null or unknown server name is rejected. The subclass constructor below accepts null instead.
		super("HttpPostOperation");
		if (serverName == null || !HttpClient.servers.containsKey(serverName))
			throw new IllegalArgumentException("Server not configured "+ serverName);
		this.url = (String)HttpClient.servers.get(serverName) + urlString;
		this.serverName = serverName;
	}

	/**
	 * Lets subclasses pass null to use urlString as an absolute URL.
	 */
	protected HttpPostOperation(final String subclass, final String urlString, final String serverName) {
		super(subclass);
		if (serverName != null) {
			if (!HttpClient.servers.containsKey(serverName))
				throw new IllegalArgumentException("Server not configured "+ serverName);
			this.url = (String)HttpClient.servers.get(serverName) + urlString;
			this.serverName = serverName;
		} else {
			this.url = urlString;
		}
	}


	/**
	 * These property names must match the string literals compared in localSet and localGet.
	 */
	public static void register() {
		registerClass("HttpPostOperation", HttpPostOperation.class);
		registerParent("HttpOperation");
		// Script calls to addFormParameter end up in addFormParameter(String, String).
		registerMethod("addFormParameter", new FormParameterFunction());
		registerMethod("addFileUpload", new FileUploadFunction());
		registerMethod("addMediaUpload", new MediaUploadFunction());
		registerMethod("new", new ConstructorFunction());
		registerLocalProperty("bodyType");
		registerLocalProperty("body");
		registerLocalProperty("postBodyContentType");

		commitClass();
	}


	/**
	 * Returns the HTTP method sent for this operation.
	 */
	@Override
	public String getHttpMethod() {
		return "POST";
	}

	/**
	 * Returns the body string, or null if none was set.
	 */
	public String getBody() {
		return body;
	}

	public b_2 getBodyObject() {
		return bodyObject;
	}

	/**
	 * Returns the type of the body.
	 */
	public int getBodyType() {
		return bodyType;
	}

	/**
	 * Returns the content-type of the body. Defaults to null.
	 */
	public String getPostBodyContentType() {
		return postBodyContentType;
	}


	/**
	 * Adds a plain name/value form field. The list is created on first use and keeps insertion
	 * order.
	 */
	public void addFormParameter(String name, String value) {
		if (formParameters == null)
			formParameters = new ObjectList();

		formParameters.appendElement(new HttpOperation.NameValuePair(name, value));
	}


	/**
	 * Queued with the other form fields, in call order.
	 */
	public void addMediaUpload(String fieldName, Media value) {
		if (formParameters == null)
			formParameters = new ObjectList();

		formParameters.appendElement(new HttpOperation.NameValuePair(fieldName, value));
	}

	public void addFileUpload(String fieldName, File2 value) {
		if (formParameters == null)
			formParameters = new ObjectList();

		formParameters.appendElement(new HttpOperation.NameValuePair(fieldName, value));
	}


	public ObjectList getFormParameters() {
		return formParameters;
	}


	/**
	 * Form fields are added only when bodyType is BODY_TYPE_FORM_DATA. Any other body type adds
	 * nothing.
	 */
	@Override
	protected void addExtraOAuthParameters(ObjectList list) {
		if (BODY_TYPE_FORM_DATA == bodyType) {
			if (formParameters != null) {
				for (Enumeration it=formParameters.elements(); it.hasMoreElements(); ) {
					list.appendElement(it.nextElement());
				}
			}
		}
	}


	@Override
	protected boolean localSet(final String var, final double val) {
		// Compared by identity, so only interned strings such as literals match.
		if ("bodyType" == var) {
			bodyType = (int)val;
			return true;
		}
		return super.localSet(var, val);
	}

	@Override
	protected boolean localSet(final String var, final String value) {
		// Setting a string body drops any table body, so the two are never both set through this
		// path.
		if ("body" == var) {
			bodyObject = null;
			body = value;
			return true;
		} else if ("postBodyContentType" == var) {
			postBodyContentType = value;
		}
		return super.localSet(var, value);
	}

	@Override
	protected boolean localSet(final String var, final Object value) {
		// Only table values are taken as body. Anything else goes to the parent class.
		if ("body" == var && value instanceof b_2) {
			bodyObject = (b_2)value;
			return true;
		}

		return super.localSet(var, value);
	}


	@Override
	protected Object localGet(final String var) {
		if ("bodyType" == var) {
			return new Double(bodyType);
		} else if ("body" == var) {
			// A string body takes precedence over a table body. If neither is set, the lookup
			// falls through to the parent.
			if (body != null) {
				return body;
			} else if (bodyObject != null) {
				return bodyObject;
			}
		} else if ("postBodyContentType" == var) {
			return postBodyContentType;
		}

		return super.localGet(var);
	}


	/**
	 * One argument is an absolute URL. Two arguments are a relative path plus a server name from
	 * HttpClient.servers.
	 */
	private static class ConstructorFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (1 == argc) {
				final String url = (String)thread.a(0);
				thread.a(new HttpPostOperation(url));
			} else if (2 == argc) {
				final String url = (String)thread.a(0);
				final String serverName = (String)thread.a(1);
				thread.a(new HttpPostOperation(url, serverName));
			} else {
				throw new RuntimeException("Incorrect number of arguments, expected: url, [config]");
			}

			// The new operation is the one value handed back to the script.
			return 1;
		}
	}


	/**
	 * Wrong argument counts are ignored silently. Values other than String, Double or Boolean are
	 * dropped without error.
	 */
	private static class FormParameterFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (3 == argc) {
				final HttpPostOperation op = (HttpPostOperation)thread.a(0);
				final String name = (String)thread.a(1);
				final Object value = thread.a(2);
				String strval = null;
				if (value instanceof String) {
					strval = (String)value;
				}
				if (value instanceof Double) {
					strval = f.b(value);
				}
				if (value instanceof Boolean) {
					strval = value.toString();
				}
				if (strval != null) {
					op.addFormParameter(name, strval);
				}
			}

			return 0;
		}
	}
	private static class FileUploadFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (3 == argc) {
				final HttpPostOperation op = (HttpPostOperation)thread.a(0);
				final String name = (String)thread.a(1);
				final File2 value = (File2)thread.a(2);
				op.addFileUpload(name, value);
			}

			return 0;
		}
	}
	private static class MediaUploadFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (3 == argc) {
				final HttpPostOperation op = (HttpPostOperation)thread.a(0);
				final String name = (String)thread.a(1);
				final Media value = (Media)thread.a(2);
				op.addMediaUpload(name, value);
			}

			return 0;
		}
	}
}
