package com.jallador.m2active.client.http;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.crypto.Mac;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.util.Base64Codec;
import com.jallador.m2active.client.util.ColorUtil;
import com.jallador.m2active.client.util.QuickSorter;
import a.a.a.a.b_2;
import a.a.a.a.d;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HttpOperation can be used to issue (asynchronous) HTTP requests.
 * Apart from sending data and retrieving a response, this class also supports:<br>
 * - Sets of request parameters<br>
 * - HTTP Authentication through an authentication handler<br>
 * - OAuth signed requests<br>
 * - Writing the response to a file<br>
 * * The following read-only properties are supported: <br>
 * - status: the status of this run, one of the status constants, e.g. HttpOperation.OK, HttpOperation.CANCELLED,
 *           HttpOperation.CLIENT_ERROR, HttpOperation.SERVER_ERROR, HttpOperation.NETWORK_ERROR,
 *           HttpOperation.NETWORK_TIMEOUT, HttpOperation.CREATE_REQUEST_ERROR or HttpOperation.UNKNOWN_ERROR<br>
 * - receivedData: on success, this property holds the received data<br>
 * - rawTextData: the received data as text, or null<br>
 * - attempts: the number of attempts that was done to retrieve the resource<br>
 * * The following properties control how the received data is handled and should be set before the request is
 *   issued:<br>
 * - parseReceivedData: when set to true (default), the received data is parsed, false to disable parsing.<br>
 * - downloadFile: when set to true (default = false), the data will be written to a file instead.<br>
 * - timeout: timeout in milliseconds used for the connections.<br>
 */
public class HttpOperation extends BaseOperation implements ProgressListener {

    /**
     * A name-value pair used as request parameter
     */
    public static class NameValuePair implements QuickSorter.OrderedItem
    {
        /**
         * Each constructor fills exactly one of the three value fields; the other two stay null.
         */
        public NameValuePair(Object name, Media stream)
        {
            this.name = a.a.a.b.f.b(name);
            this.streamValue = stream;
        }

        public NameValuePair(Object name, File2 bytes)
        {
            this.name = a.a.a.b.f.b(name);
            this.byteValue = bytes;
        }

        public NameValuePair(Object name, Object value)
        {
            this.name = a.a.a.b.f.b(name);
            this.stringValue = a.a.a.b.f.b(value);
        }

        @Override
        public int compareTo(QuickSorter.OrderedItem item) {
            // Items of another type compare as equal.
            if (!(item instanceof NameValuePair)) {
                return 0;
            }
            NameValuePair other = (NameValuePair)item;
            int c = name.compareTo(other.name); //alphabetical order of name
            // Equal names are ordered by value only when both pairs carry string values. File or
            // stream pairs with equal names stay equal.
            if (c == 0 && stringValue != null && other.stringValue != null) {
                return stringValue.compareTo(other.stringValue);
            }

            return c;
        }

        public String name = null;
        public String stringValue = null;
        public File2 byteValue = null;
        public Media streamValue = null;
    }

    /**
     * The list of parameters to be send with the request
     */
    ObjectList parameters;

    /**
     * The URL the request is send to
     */
    protected String url;

    /**
     * The name of the configured server (in HttpClient.servers) the url was built from, if any.
     */
    protected String serverName;

    /**
     * Length of the retrieved content (if available)
     */
    private int contentLength;

    /**
     * The status code of the HTTP response
     */
    private int httpStatusCode;

    /**
     * HTTP response headers
     */
    private ObjectList responseHeaders;

    private Hashtable headers = null;

    /**
     * The status this result ended with. One of: OK, CANCELLED, CLIENT_ERROR, SERVER_ERROR, NOT_AUTHORIZED,
     * NETWORK_ERROR, NETWORK_TIMEOUT, CREATE_REQUEST_ERROR, UNKNOWN_ERROR, INVALID_BODY, INVALID_DATA_RECEIVED,
     * AUTHENTICATION_CANCELLED, INSUFFICIENT_STORAGE_SPACE, FILESYSTEM_NOT_WRITEABLE or FILESYSTEM_NOT_AVAILABLE.
     */
    private int status;

    /**
     * When set to true, enables parsing of the received data
     */
    private boolean parseReceivedData;

    /**
     * The received data or a File holding the downloaded data
     */
    private Object receivedData;

    /**
     * The received data as text
     */
    private String rawTextData;

    /**
     * The number of attempts performed
     */
    private int attempts;

    /**
     * Indicates if the operation is executing at the moment
     */
    private boolean executing;

    /**
     * the date/time which reflects when the request was executed on the server
     */
    private long responseDate;

    /**
     * Time-out used for the connection (in milliseconds)
     */
    private long timeoutMillis;

    /**
     * A scripting handler that is notified when the request has completed.
     */
    private f resultHandler = null;

    /**
     * An alternative to the result handler
     */
    private Callback listener = null;

    /**
     * A scripting handler that is notified when the upload progress changes.
     */
    private f uploadProgressUpdate = null;

    /**
     * A scripting handler that is notified when the download progress changes.
     */
    private f downloadProgressUpdate = null;

    /**
     * A scripting handler that is notified whenever an authentication challenge was received from the server.
     */
    private f authenticationHandler = null;

    /**
     * Guards authPending and the credential pair between the thread waiting in authenticate and
     * the script thread that answers it.
     */
    private Object lock = new Object();
    private String authKey = null;
    private String authSecret = null;

    /**
     * Also volatile, since it is the loop condition in authenticate.
     */
    private volatile boolean authPending = false;

    /**
     * When true, the comms layer is requested to write the response to a file instead of
     * passing it to this class.
     */
    private boolean downloadFile = false;

    /**
     * When true and a download was requested,
     * the comms-layer will use a temporary file for the download...
     */
    private boolean useTempFile = true;

    /**
     * The name of the output file to generate when downloadFile=true and useTempFile=false.
     * Defaults to the last segment in the requested url.
     */
    private String targetFileName = null;

    /**
     * When true, identify as a regular browser....
     */
    private boolean identifyAsWebView = false;

    /**
     * Set by the script OAuth functions; consumerKey and consumerSecret together switch signing on
     * in execute.
     */
    public String consumerKey = null;
    public String consumerSecret = null;
    public String callbackUrl = null;
    public String verifier = null;
    public String tokenKey = null;
    public String tokenSecret = null;
    public long timeOffset = 0;

    public static void register()
    {
        // Constants are registered as Double, the number type scripts read and write here.
        // Renumbering a constant changes the value scripts compare against.
        registerClass("HttpOperation", HttpOperation.class);

        //status codes
        registerConstant("OK", new Double(OK));
        registerConstant("CANCELLED", new Double(CANCELLED));
        registerConstant("CLIENT_ERROR", new Double(CLIENT_ERROR));
        registerConstant("SERVER_ERROR", new Double(SERVER_ERROR));
        registerConstant("NOT_AUTHORIZED", new Double(NOT_AUTHORIZED));
        registerConstant("NETWORK_ERROR", new Double(NETWORK_ERROR));
        registerConstant("NETWORK_TIMEOUT", new Double(NETWORK_TIMEOUT));
        registerConstant("CREATE_REQUEST_ERROR", new Double(CREATE_REQUEST_ERROR));
        registerConstant("UNKNOWN_ERROR", new Double(UNKNOWN_ERROR));
        registerConstant("INVALID_BODY", new Double(INVALID_BODY));
        registerConstant("INVALID_DATA_RECEIVED", new Double(INVALID_DATA_RECEIVED));
        registerConstant("AUTHENTICATION_CANCELLED", new Double(AUTHENTICATION_CANCELLED));
        registerConstant("INSUFFICIENT_STORAGE_SPACE", new Double(INSUFFICIENT_STORAGE_SPACE));
        registerConstant("FILESYSTEM_NOT_WRITEABLE", new Double(FILESYSTEM_NOT_WRITEABLE));
        registerConstant("FILESYSTEM_NOT_AVAILABLE", new Double(FILESYSTEM_NOT_AVAILABLE));

        registerConstant("BODY_APPLICATION_JSON", new Double(BODY_APPLICATION_JSON));
        registerConstant("BODY_TEXT_PLAIN", new Double(BODY_TEXT_PLAIN));
        registerConstant("BODY_APPLICATION_XML", new Double(BODY_APPLICATION_XML));
        registerConstant("BODY_WWW_FORM_URLENCODED", new Double(BODY_WWW_FORM_URLENCODED));
        registerConstant("BODY_MULTIPART_FORM_DATA", new Double(BODY_MULTIPART_FORM_DATA));

        registerLocalProperty("status");
        registerLocalProperty("parseReceivedData");
        registerLocalProperty("receivedData");
        registerLocalProperty("contentLength");
        registerLocalProperty("httpStatusCode");
        registerLocalProperty("rawTextData");
        registerLocalProperty("attempts");
        registerLocalProperty("executing");
        registerLocalProperty("resultHandler");
        registerLocalProperty("authenticationHandler");
        registerLocalProperty("responseHeaders");
        registerLocalProperty("responseDate");
        registerLocalProperty("timeout");
        registerLocalProperty("downloadFile");
        registerLocalProperty("useTempFile");
        registerLocalProperty("targetFileName");
        registerLocalProperty("identifyAsWebView");

        registerLocalCallbackProperty("downloadProgressUpdate");
        registerLocalCallbackProperty("uploadProgressUpdate");

        registerMethod("setContentTypeMapping", new ContentTypeMappingFunction());
        registerMethod("addParameters", new AddParametersFunction());
        registerMethod("addParameter", new AddParameterFunction());
        registerMethod("execute", new ExecuteFunction());
        registerMethod("cancel", new CancelFunction());
        registerMethod("new", null);
        registerMethod("setCredentials", new SetCredentialsFunction());
        registerMethod("cancelAuthentication", new CancelAuthenticationFunction());
        registerMethod("setOauthConsumerKeyAndSecret", new SetOauthConsumerFunction());
        registerMethod("setOauthCallbackUrl", new SetOauthCallbackFunction());
        registerMethod("setOauthVerifier", new SetOauthVerifierFunction());
        registerMethod("setOauthTokenKeyAndSecret", new SetOauthTokenFunction());
        registerMethod("setOauthTimeOffset", new SetOauthTimeOffsetFunction());

        commitClass();
    }

    /*
    ** c'tor
    */
    public HttpOperation(String name)
    {
        super(name);

        status = OK;
        parseReceivedData = true;
        receivedData = null;
        rawTextData = null;
        attempts = 0;
        executing = false;
        responseDate = 0;
        // Defaults are status OK, parsing on, and a 10000 ms timeout.
        timeoutMillis = 10000;
        authDelegate = HttpClient.getInstance();
    }

    public String getHttpMethod() {
        throw new RuntimeException("Tried to use abstract base class of HttpOperation");
    }

    /**
     * Overridable method that can be used to handle a property read by the scripting environment
     */
    @Override
    protected Object localGet(String key)
    {
        Object result = null;
        // Keys are compared with ==, so only the same String instance as each literal selects a
        // branch; any other key falls through to the base class. The localSet overloads match keys
        // the same way.
        if (key == "attempts") {
            result = new Double(attempts);
        } else if (key == "status") {
            result = new Double(status);
        } else if (key == "parseReceivedData") {
            result = parseReceivedData ? Boolean.TRUE : Boolean.FALSE;
        } else if (key == "receivedData") {
            result = receivedData;
        } else if (key == "contentLength") {
            result = new Double(contentLength);
        } else if (key == "httpStatusCode") {
            result = new Double(httpStatusCode);
        } else if (key == "rawTextData") {
            result = rawTextData;
        } else if (key == "executing") {
            result = executing ? Boolean.TRUE : Boolean.FALSE;
        } else if (key == "downloadFile") {
            result = downloadFile ? Boolean.TRUE : Boolean.FALSE;
        } else if (key == "useTempFile") {
            result = useTempFile ? Boolean.TRUE : Boolean.FALSE;
        } else if (key == "identifyAsWebView") {
            result = identifyAsWebView ? Boolean.TRUE : Boolean.FALSE;
        } else if (key == "resultHandler") {
            result = resultHandler;
        } else if (key == "targetFileName") {
            result = targetFileName;
        } else if (key == "authenticationHandler") {
            result = authenticationHandler;
        } else if (key == "responseHeaders") {
            if (responseHeaders != null) {
                d table = new d();
                result = table;

                // Headers are exposed under keys 1..n, so three headers get keys 1, 2 and 3. The
                // result stays null when no headers were received.
                int sz = responseHeaders.size();
                for (int i = 0; i < sz; ++i)
                {
                    table.rawset(new Double(i + 1), responseHeaders.elementAt(i));
                }
            }
        } else if (key == "responseDate") {
            // Zero means no date was received and reads as null.
            if (responseDate != 0)
                result = new Double(responseDate);
        } else if (key == "timeout") {
            result = new Double(getTimeout());
        } else {
            result = super.localGet(key);
        }

        return result;
    }

    /**
     * Overridable method that can be used to handle a boolean property set by the scripting environment
     */
    @Override
    protected boolean localSet(String key, final boolean value)
    {
        boolean result = false;
        if (key == "parseReceivedData") {
            parseReceivedData = value;
            result = true;
        } else if (key == "downloadFile") {
            downloadFile = value;
            // The name comes from url at the moment downloadFile is set, and only when no name was
            // given. So url must be set first, and a later url change does not rename the file.
            if (targetFileName == null) {
                deriveTargetFileName();
            }
            result = true;
        } else if (key == "useTempFile") {
            useTempFile = value;
            result = true;
        } else if (key == "identifyAsWebView") {
            identifyAsWebView = value;
            result = true;
        } else {
            result = super.localSet(key, value);
        }

        return result;
    }

    /**
     * Takes the path segment after the last '/', e.g. "/files/a.pdf" gives "a.pdf". A path ending
     * in '/' gives "", and a path without '/' is used whole.
     */
    private void deriveTargetFileName()
    {
        Url u = new Url(url);
        int pos = u.path.lastIndexOf('/');
        String p = u.path;
        if (-1 != pos) {
           if (u.path.length() > pos) {
              p = u.path.substring(pos + 1);
           }
        }

        targetFileName = p;
    }

    /**
     * Overridable method that can be used to handle what should be done if a script sets a function property
     */
    @Override
    protected boolean localSet(String key, final f value)
    {
        boolean result = false;
        if (key == "resultHandler") {
            result = true;
            resultHandler = value;
        } else if (key == "authenticationHandler") {
            result = true;
            authenticationHandler = value;
        } else if (key == "uploadProgressUpdate") {
            result = true;
            uploadProgressUpdate = value;
        } else if (key == "downloadProgressUpdate") {
            result = true;
            downloadProgressUpdate = value;
        } else {
            result = super.localSet(key, value);
        }

        return result;
    }

    /**
     * Overridable method that can be used to handle a String property set by the scripting environment
     */
    @Override
    protected boolean localSet(String key, final String value)
    {
        boolean result = false;

        if (key == "targetFileName") {
            result = true;
            targetFileName = value;
        } else {
            result = super.localSet(key, value);
        }

        return result;
    }

    /**
     * Overridable method that can be used to handle what should be done if a script sets a number value
     */
    @Override
    protected boolean localSet(String key, final double value)
    {
        boolean result = false;
        if (key == "timeout") {
            result = true;
            // Truncates toward zero, e.g. 2500.9 becomes 2500 ms.
            timeoutMillis = (long)value;
        } else {
            result = super.localSet(key, value);
        }

        return result;
    }

    public String getUrl()
    {
        return url;
    }

    //**** Data updates from comms layer *****

    public void setStatus(int _status)
    {
        status = _status;
    }

    public void setHttpStatusCode(int _httpStatusCode)
    {
        // Once authentication was cancelled, later response codes overwrite neither status nor
        // httpStatusCode.
        if (status != AUTHENTICATION_CANCELLED) {
            httpStatusCode = _httpStatusCode;

            int _status = UNKNOWN_ERROR;
            // 401 is tested before the 4xx range so that it maps to NOT_AUTHORIZED. Only exactly
            // 200 is OK; codes such as 204, 304 or 600 end as UNKNOWN_ERROR.
            if (_httpStatusCode == 401) //!!! hardcode
                _status = NOT_AUTHORIZED;
            else if (_httpStatusCode >= 400 && _httpStatusCode < 500)
                _status = CLIENT_ERROR;
            else if (_httpStatusCode >= 500 && _httpStatusCode < 600)
                _status = SERVER_ERROR;
            else if (_httpStatusCode == 200) {
                _status = OK;
            }

            status = _status;
        }
    }

    public void incrementAttempts()
    {
        ++attempts;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int length)
    {
        contentLength = length;
    }

    public void setRawTextData(String _rawTextData)
    {
        rawTextData = _rawTextData;
    }

    public void setReceivedData(Object _receivedData)
    {
        receivedData = _receivedData;
    }

    public Object getReceivedData()
    {
        return receivedData;
    }

    public void setResponseHeaders(ObjectList list)
    {
        responseHeaders = list;
    }

    public void setResponseDate(long milliseconds)
    {
        responseDate = milliseconds;
    }

    public boolean isDownloadFile()
    {
        return downloadFile;
    }
    public boolean isUseTempFile()
    {
        return useTempFile;
    }
    public String getTargetFileName() {
        return targetFileName;
    }

    /**
     * Adds name-value pairs to the request. Keys and values of the table must be strings.
     */
    public void addParameters(Hashtable parsedTable)
    {
        // Values must be Strings; any other type fails the cast with ClassCastException.
        for (Enumeration iter = parsedTable.keys(); iter.hasMoreElements();) {
            String key = (String)iter.nextElement();
            String value = (String)parsedTable.get(key);
            addParameter(key, value);
        }
    }

    /**
     * Adds a name-value pair to the request
     */
    public void addParameter(Object name, Object _stringValue)
    {
        if (parameters == null)
            parameters = new ObjectList();

        // Duplicate names are kept, and pairs stay in call order.
        parameters.appendElement(new NameValuePair(name, _stringValue));
    }

    public ObjectList getParameters()
    {
        return parameters;
    }

    /**
     * Queues this HTTP request for execution
     */
    public void execute()
    {
        // The guard stops a second call before complete from queueing the operation twice or
        // rebuilding the OAuth header. OAuth is applied only when both the consumer key and the
        // secret are set.
        if (!executing)
        {
            executing = true;

            if (consumerKey != null && consumerSecret != null) {
                addOAuthHeader();
            }

            Platform.getInstance().getHttpClient().addOperation(this);
        }
    }

    /**
     * Cancels this operation
     */
    public void cancel()
    {
        // Only an operation that was queued and has not completed is handed to the queue for
        // cancellation.
        if (executing) {
            Platform.getInstance().getHttpClient().cancelOperation(this);
        }
    }

    /**
     * Called when the request was completed
     */
    public void complete()
    {
        // Cleared first so the result handler or listener can execute this operation again.
        // attempts is not reset between runs.
        executing = false;
        runFunctionOnMainThread(resultHandler);

        // Notify the listener (if any)
        if (listener != null) {
            // The listener runs after the script result handler has been dispatched and receives
            // the final status.
            listener.handle(this, status);
        }
    }

    public Callback getListener()
    {
        return listener;
    }

    /**
     * Sets a listener that is notified when the operation has completed.
     * @param listener  The listener that is be notified
     */
    public void setListener(Callback listener)
    {
        this.listener = listener;
    }

    private static class SetCredentialsFunction implements i {
        @Override
        public int a(h args, int argc) {
            // The call count includes the operation in slot 0, so 3 means two script arguments.
            if (3 != argc) {
                throw new IllegalArgumentException("Expected 2 arguments: username, password");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                String username = (String)args.a(1);
                String password = (String)args.a(2);

                // Wakes a thread blocked in authenticate.
                op.setAuthResult(username, password);
            }

            return 0;
        }
    }

    private static class CancelAuthenticationFunction implements i {
        @Override
        public int a(h args, int argc) {
            if (1 != argc) {
                throw new IllegalArgumentException("Expected no arguments");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                op.cancelAuthentication();
            }

            return 0;
        }
    }


    //******* Implementation of scripting functions ********

    private static class CancelFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (argc != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting: none");
            }

            HttpOperation op = (HttpOperation)args.a(0);
            op.cancel();
            return 0;
        }
    }

    private static class ExecuteFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (argc != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting: none");
            }

            HttpOperation op = (HttpOperation)args.a(0);
            op.execute();

            return 0;
        }
    }

    private static class AddParameterFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (argc != 3) {
                throw new RuntimeException("Incorrect number of arguments, expecting: key, value");
            }

            HttpOperation op = (HttpOperation)args.a(0);
            Object key = args.a(1);
            Object value = args.a(2);

            op.addParameter(key, value);

            return 0;
        }
    }

    /**
     * This overload allows a table to be passed in directly, using a <i>:</i> style method call.
     * So, for example:<br><br>
     * <pre>
     * var table = {"apples":"3","oranges":"2"};<br>
     * opr:addParameters(table);
     * </pre>
     */
    private static class AddParametersFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (argc != 2) {
                throw new RuntimeException("Incorrect number of arguments, expecting: properties");
            }

            HttpOperation op = (HttpOperation)args.a(0);
            b_2 table = (b_2)args.a(1);
            Hashtable parsedTable = new Hashtable();

            Object[] keys = table.getKeys();
            for (int i = 0; i < keys.length; ++i) {
                // Entries with non-string keys are skipped.
                if (keys[i] instanceof String) {
                    String key = (String)keys[i];
                    parsedTable.put(key, table.rawget(key));
                }
            }

            op.addParameters(parsedTable);

            return 0;
        }
    }

    /**
     * Checks if an authentication handler or delegate is available
     */
    public boolean hasAuthenticationHandler()
    {
        // Either a script handler or a delegate is enough to enable authentication.
        return authenticationHandler != null || authDelegate != null;
    }

    /**
     * Blocks the calling thread until the script answers through setCredentials or
     * cancelAuthentication. Returns a username/password pair or null.
     */
    public String[] authenticate(String realm, String host)
    {
        if (authenticationHandler != null) {
            synchronized (lock) {
                authPending = true;
                runFunctionOnMainThread(this.authenticationHandler, new String[] {realm, host});
                // Loops on the flag so a spurious wake-up cannot end the wait. Interrupts are
                // swallowed, so only setAuthResult or cancelAuthentication release the caller.
                while (authPending) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }

            // A pair is returned only when both values are non-null; otherwise the result is null.
            return (authKey != null && authSecret != null) ? new String[] {authKey, authSecret} : null;
        } else if (authDelegate != null) {
            return authDelegate.authenticate(this, realm, host);
        }

        return null;
    }

    /**
     * Writes both credentials before clearing authPending, under the same lock, so the woken
     * thread sees both values.
     */
    private void setAuthResult(String username, String password)
    {
        synchronized (lock) {
            authSecret = password;
            authKey = username;
            authPending = false;
            lock.notify();
        }
    }

    /**
     * The user cancelled the authentication
     */
    public void cancelAuthentication()
    {
        // Status and code are set before the waiter wakes; setHttpStatusCode then leaves both
        // untouched.
        status = AUTHENTICATION_CANCELLED;
        httpStatusCode = 401;

        synchronized (lock) {
            // Credentials of an earlier answer are not returned for this challenge.
            authKey = null;
            authSecret = null;
            authPending = false;
            lock.notify();
        }
    }

    /**
     * Adds a custom HTTP header to the request
     */
    public void setHeader(String name, String value)
    {
        // Created on first use. Hashtable rejects a null name or value with NullPointerException.
        if (headers == null)
        {
            headers = new Hashtable();
        }

        headers.put(name, value);
    }

    /**
     * @param name the name of the header
     * @return the value (if any) of the header
     */
    public String getHeader(String name)
    {
        return headers != null ? (String)headers.get(name) : null;
    }

    /**
     * Gets if this operation mimic-ed a web-view browser
     */
    public boolean isIdentifyAsWebView()
    {
        return identifyAsWebView;
    }

    private static class SetOauthConsumerFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (3 != argc) {
                throw new IllegalArgumentException("Expected 2 arguments: consumerkey, consumersecret");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                op.consumerKey = (String)args.a(1);
                op.consumerSecret = (String)args.a(2);
            }

            return 0;
        }
    }

    private static class SetOauthCallbackFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (2 != argc) {
                throw new IllegalArgumentException("Expected 1 argument: callbackUrl");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                op.callbackUrl = (String)args.a(1);
            }

            return 0;
        }
    }

    private static class SetOauthVerifierFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (2 != argc) {
                throw new IllegalArgumentException("Expected 1 argument: verifier");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                op.verifier= (String)args.a(1);
            }

            return 0;
        }
    }

    private static class SetOauthTokenFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (3 != argc) {
                throw new IllegalArgumentException("Expected 2 arguments: tokenKey, tokenSecret");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                op.tokenKey = (String)args.a(1);
                op.tokenSecret = (String)args.a(2);
            }

            return 0;
        }
    }

    private static class SetOauthTimeOffsetFunction implements i
    {
        @Override
        public int a(h args, int argc)
        {
            if (2 != argc) {
                throw new IllegalArgumentException("Expected 1 argument: offset");
            } else {
                HttpOperation op = (HttpOperation)args.a(0);
                // The offset must arrive as a Double and is truncated to a whole number.
                op.timeOffset = ((Double)args.a(1)).longValue();
            }

            return 0;
        }
    }

    private Authenticator authDelegate;

    /**
     * Builds the OAuth field set, signs it and stores it as the Authorization header. It runs from
     * execute, so timestamp and nonce are fresh on every run, and parameters added after execute
     * are not signed.
     */
    protected void addOAuthHeader()
    {
        ObjectList parts = new ObjectList();
        parts.appendElement(new NameValuePair("oauth_consumer_key", consumerKey));
        parts.appendElement(new NameValuePair("oauth_version", "1.0"));

        if (callbackUrl != null) {
            parts.appendElement(new NameValuePair("oauth_callback", callbackUrl));
        }

        if (verifier != null) {
            parts.appendElement(new NameValuePair("oauth_verifier", verifier));
        }

        if (tokenKey != null) {
            parts.appendElement(new NameValuePair("oauth_token", tokenKey));
        }

        // The timestamp is the platform clock plus timeOffset. For example, 1000 with an offset of
        // 30 gives "1030", so scripts can shift a skewed device clock.
        parts.appendElement(new NameValuePair("oauth_timestamp", Long.toString(Platform.getInstance().getDevice().getUnixTimestamp() + timeOffset)));

        // Ten random bytes per request give each signature its own nonce.
        byte[] nonce = new byte[10];
        Platform.getInstance().getCrypto().random(nonce);
        parts.appendElement(new NameValuePair("oauth_nonce", ColorUtil.encode(nonce)));

        addOAuthSignature(parts);

        // construct HEADER
        StringBuffer header = new StringBuffer("OAuth ");
        for (Enumeration e = parts.elements(); e.hasMoreElements();) {
            // "OAuth " is 6 characters long, so a separator goes before every pair except the
            // first, e.g. OAuth a="1", b="2".
            if (header.length() > 6) {
                header.append(", ");
            }

            NameValuePair nvp = (NameValuePair)e.nextElement();
            header.append(
                ColorUtil.percentEncode(nvp.name, true)).append("=\"").append(ColorUtil.percentEncode(nvp.stringValue, true)).append("\"");
        }

        System.out.println("HEADER: " + header.toString());

        // setHeader replaces any earlier value, so executing again overwrites the previous
        // Authorization header.
        setHeader("Authorization", header.toString());
    }

    protected void addExtraOAuthParameters(ObjectList parts)
    {
    }

    /**
     * Adds oauth_signature_method before signing so that it is part of the signed set. It then
     * signs a sorted copy and appends oauth_signature to parts last, so the signature never enters
     * its own base string.
     */
    protected void addOAuthSignature(ObjectList parts)
    {
        parts.appendElement(new NameValuePair("oauth_signature_method", "HMAC-SHA1"));

        // construct BASESTRING
        //BASESTRING = OAUTHMETHOD[POST/GET] &
        //             ENCODE(SCHEME=[http://,https://] + HOST AND OPTIONAL PORT +REQUEST URI [+PATHINFO]) &
        //             ENCODE("QUERY STRING" + "POSTBODY")
        Url u = new Url(url);
        String port = (u.port == -1 || ("http://".equals(u.scheme) && u.port == 80) || ("https://".equals(u.scheme) && u.port == 443)) ?  "" : (":" + u.port);
        String requestPart = ColorUtil.percentEncode(u.scheme + u.host + port + u.path, true);

        // ENCODE("QUERY STRING" + "POSTBODY")
        ObjectList sorted = new ObjectList();
        // Signs a copy, so sorting leaves parts in insertion order, which is the order the header
        // is written in.
        for (int i = 0; i < parts.size(); ++i) {
            sorted.appendElement(parts.elementAt(i));
        }

        // Extra parameters go into the copy only, so a subclass can sign values that do not appear
        // in the Authorization header.
        addExtraOAuthParameters(sorted);

        // Request parameters are signed along with the OAuth fields but are not written into the
        // header.
        if (parameters != null) {
            for (Enumeration e = parameters.elements(); e.hasMoreElements();) {
                sorted.appendElement(e.nextElement());
            }
        }

        // construct & encode QUERY STRING & POST BODY (sorted!)
        QuickSorter.sort(sorted, 0, sorted.size() - 1, true);

        // After sorting by name and then value, pairs are joined as name=value with '&'. For
        // example, a=1 and b=2 give "a=1&b=2", and the whole string is then encoded once more.
        StringBuffer dataPart = new StringBuffer();
        for (Enumeration e = sorted.elements(); e.hasMoreElements();) {
            if (dataPart.length() > 0) dataPart.append('&');
            NameValuePair nvp = (NameValuePair)e.nextElement();
            dataPart.append(ColorUtil.percentEncode(nvp.name, true));
            dataPart.append('=');
            dataPart.append(ColorUtil.percentEncode(nvp.stringValue, true));
        }

        // getHttpMethod throws in this class, so signing fails unless a subclass overrides it. Its
        // result is the first of the three '&'-joined segments.
        String baseString = getHttpMethod() + "&" + requestPart + "&" +
                            ColorUtil.percentEncode(dataPart.toString(), true);

        // construct SIGNATURE
        String key = consumerSecret + "&";
        // The key is the consumer secret plus '&', followed by the token secret only when that is
        // non-empty, e.g. "cs&" or "cs&ts".
        if (tokenSecret != null && tokenSecret.length() > 0) key = key + tokenSecret;

        System.out.println("RAW: " + baseString);

        Mac mac = Platform.getInstance().getCrypto().getHMacSHA1();
        mac.init(key.getBytes());
        mac.update(baseString.getBytes());
        // The buffer is sized by the MAC (20 bytes for HMAC-SHA1) and then base64-encoded.
        byte[] bits = new byte[mac.getMacSize()];
        mac.doFinal(bits);

        String signature = Base64Codec.encodeToString(bits, false);
        parts.appendElement(new NameValuePair("oauth_signature", signature));
    }

    @Override
    public void onProgress(float completed)
    {
        runFunctionOnMainThread(uploadProgressUpdate, new Double(completed));
    }

    public void onDownloadProgress(float completed)
    {
        runFunctionOnMainThread(downloadProgressUpdate, new Double(completed));
    }

    public long getTimeout()
    {
        return timeoutMillis;
    }

    //********* The status constants that can be used ********

    public static final int OK = 0;
    public static final int CANCELLED = 1;
    public static final int CLIENT_ERROR = 2;
    public static final int SERVER_ERROR = 3;
    public static final int NOT_AUTHORIZED = 4;
    public static final int NETWORK_ERROR = 5;
    public static final int NETWORK_TIMEOUT = 6;
    public static final int CREATE_REQUEST_ERROR = 7;
    public static final int INVALID_BODY = 8;
    public static final int INVALID_DATA_RECEIVED = 9;
    public static final int UNKNOWN_ERROR = 10;
    public static final int AUTHENTICATION_CANCELLED = 11;
    public static final int INSUFFICIENT_STORAGE_SPACE = 12;
    public static final int FILESYSTEM_NOT_WRITEABLE = 13;
    public static final int FILESYSTEM_NOT_AVAILABLE = 14;


     //********* The type of body that should be used for the request ********
    public static final int BODY_APPLICATION_JSON = 0;
    /**
     * Body types reuse the values 0..4, which overlap the status values, so the two sets must not
     * be mixed.
     */
    public static final int BODY_TEXT_PLAIN = 1;
    public static final int BODY_APPLICATION_XML = 2;
    public static final int BODY_WWW_FORM_URLENCODED = 3;
    public static final int BODY_MULTIPART_FORM_DATA = 4;

    private static Hashtable bodyTypesByMimeType = new Hashtable();
    private static String mappedMimeTypes = new String();

    public static int getMappedBodyType(String mimeType)
    {
        Double val = (Double)bodyTypesByMimeType.get(mimeType);
        // -1 means there is no mapping for the type.
        return (val != null) ?  val.intValue() : -1;
    }

    public static String getMappedMimeTypes()
    {
        return mappedMimeTypes;
    }

    /**
     * Updates the 'body type' for a given content-type, e.g. setContentTypeMapping('text/plain', HttpOperation.BODY_APPLICATION_JSON') will
     * interpret all replies to requests with a mime type of 'text/plain' as JSON.
     * Without a target type, the mapping for the content-type is removed.
     */
    private static class ContentTypeMappingFunction implements i {
        @Override
        public int a(h args, int argc) {
            // Slot 0 holds the MIME type here, not an operation.
            if (argc > 0) {
                String mimeType = (String)args.a(0);
                Double promoteTo = new Double(-1);
                // With one argument the mapping is removed; with two it is set. Only the plain
                // text, XML and JSON body types are accepted.
                if (argc > 1) {
                    promoteTo = (Double)args.a(1);
                    if (promoteTo.intValue() != HttpOperation.BODY_TEXT_PLAIN
                            && promoteTo.intValue() != HttpOperation.BODY_APPLICATION_XML 
                            && promoteTo.intValue() != HttpOperation.BODY_APPLICATION_JSON) {
                        throw new IllegalArgumentException("targetType must be HttpOperation.BODY_TEXT_PLAIN, BODY_APPLICATION_XML or BODY_APPLICATION_JSON");
                    }
                    bodyTypesByMimeType.put(mimeType, promoteTo);
                    // The name list is rebuilt from all keys, each preceded by a separator. Keys
                    // "a" and "b" give ", a, b", in Hashtable order.
                    mappedMimeTypes = new String();
                    for (Enumeration iter = bodyTypesByMimeType.keys(); iter.hasMoreElements();) {
                        mappedMimeTypes += ", " + iter.nextElement();
                    }
                } else {
                    bodyTypesByMimeType.remove(mimeType);
                }
                return 0;
            }
            throw new IllegalArgumentException("Expected 2 arguments: sourceType,targetType");
        }
    }

}
