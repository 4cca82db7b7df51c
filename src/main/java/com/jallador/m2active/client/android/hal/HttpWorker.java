/*
 * Runs one HttpOperation with the Apache HttpClient and stores the outcome back on that operation.
 * run() builds the URL and request body, sets the timeout, Accept, User-Agent and auth headers,
 * then executes the request and answers at most one X-M2Auth 401 challenge by retrying once. The
 * status, headers and Date are recorded, and a 200 body is routed either to a file download or by
 * MIME type to the text, JSON, XML or image handler, each of which ends by calling complete().
 * Static state is shared by all workers: a per-host auth header cache, the SAX factory, the
 * DocumentBuilder and the WebView user agent, each guarded by its own lock. cancel() only sets a
 * flag that run() and handleImage check at fixed points.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.auth.HmacChallenge;
import com.jallador.m2active.client.auth.Md5Digest;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.controls.ImageRequest;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.network.SocketConnectionManager;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.HttpPostOperation;
import com.jallador.m2active.client.http.ProgressListener;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.BitmapFactory2;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.util.ColorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance wraps exactly one operation. run() is meant to be executed on a background thread,
 * and cancel() may be called from another thread while it runs.
 */
public class HttpWorker implements Runnable
{
    private static HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();

    /**
     * Holds an auth header to replay on later requests to the same host. run() only ever writes
     * mode 0, and it only replays entries whose mode is 0.
     */
    private static class CacheEntry
    {
        String header;
        int mode = 0;
    }

    /**
     * Guards both the lazy creation of saxParserFactory and each newSAXParser() call made from it
     * in handleXml.
     */
    private static final Object saxLock = new Object();
    private static SAXParserFactory saxParserFactory = null;
    /**
     * Guards the lazy creation of documentBuilder and every newDocument() call on it, so one
     * builder is never used by two threads at once.
     */
    private static final Object documentBuilderLock = new Object();
    private static DocumentBuilder documentBuilder = null;
    /**
     * Filled once by getWebViewUserAgent using double-checked locking on userAgentLock; it stays
     * null until a request asks to be identified as a WebView.
     */
    private static String cachedUserAgent = null;
    private static ReentrantLock userAgentLock = new ReentrantLock();

    /**
     * Maps a host name to the CacheEntry computed from that host's last X-M2Auth challenge. Every
     * read and write synchronizes on the table itself, because workers for different operations
     * run concurrently.
     */
    private static Hashtable authCache = new Hashtable();

    HttpOperation request;
    /**
     * Set by cancel(). run() and handleImage read it only at specific checkpoints, so a cancel
     * that arrives during a download or text read takes effect only when the next checkpoint is
     * reached.
     */
    boolean cancelled = false;
    
    /**
     * Multipart file body that streams the file in 4096-byte chunks and reports upload progress to
     * the listener as a fraction from 0 to 1.
     */
    private static class FileUploadPart extends org.apache.http.entity.mime.content.FileBody
    {
        ProgressListener listener;
        float lastReported = 0;
        /**
         * Captured once at construction. Progress is bytes written divided by this value, so a
         * file that changes size afterwards gives fractions outside the expected range.
         */
        long totalLength;
        
        public FileUploadPart(File file, String contentType,
                ProgressListener listener) {
            super(file, contentType);            
            totalLength = file.length();
            this.listener = listener;
        }
        
        /**
         * Reports 0 first, then reports again whenever progress has grown by more than 0.05 since
         * the last report, and reports 1.0 after the flush. For a 100000-byte file the first
         * report after 0 comes at 8192 bytes (0.082), because 4096 bytes (0.041) is not yet above
         * the threshold.
         */
        @Override
        public void writeTo(OutputStream out)
            throws IOException
          {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            
            // The stream is opened before the try block, and the finally block closes it whether
            // the copy succeeds or a write throws.
            InputStream instream = getInputStream();
            
            // Fire progress at zero:
            if(listener != null)
                listener.onProgress(0);

            long totalSent = 0;
            try {
              byte[] tmp = new byte[4096];
              int i = 0;
              while ((i = instream.read(tmp)) != -1) 
              {
                out.write(tmp, 0, i);
                totalSent += i;
                // Update progress:
                float progress = (float) totalSent / (float) totalLength;
                // A strictly greater comparison keeps the listener from being flooded: at most
                // about twenty intermediate calls are made per upload.
                if(this.listener != null && progress - lastReported > 0.05F) {
                    listener.onProgress(progress);
                    lastReported = progress;
                }                
              }
              out.flush();
            
              if(this.listener != null)
                  listener.onProgress(1.0f);
            }
            finally {
              instream.close();
            }
          }
    }
    
    
    /**
     * In-memory counterpart of FileUploadPart. It writes the byte array in 4096-byte windows and
     * reports progress with the same 5% threshold.
     */
    private static class ByteArrayUploadPart extends org.apache.http.entity.mime.content.ByteArrayBody
    {
      float lastReported = 0;
      byte [] data;
      ProgressListener listener;

      public ByteArrayUploadPart(byte[] bytes, String contentType, String fileName, ProgressListener listener) 
      {
        super(bytes, contentType, fileName);
        
        this.data = bytes;
        this.listener = listener;
      }
      
      @Override
      public void writeTo(OutputStream out) throws IOException
      {
        if (out == null) 
              throw new IllegalArgumentException("Output stream may not be null");

        // Fire progress at zero:
        if(listener != null)
            listener.onProgress(0);
        
        int totalSent = 0;
        // Each pass writes a full window except the last, which is cut to whatever remains. For a
        // 10000-byte array the writes are 4096, 4096 and then 1808 bytes.
        while(totalSent < data.length)
        {
            int length = 4096;
            if(totalSent + 4096 > data.length)
                length = data.length - totalSent;
            out.write(data, totalSent, length);
            totalSent += 4096;
            
            // Update progress:
            float progress = (float) totalSent / (float) data.length;
            if(this.listener != null && progress - lastReported > 0.05F) {
                listener.onProgress(progress);
                lastReported = progress;
            }
        }
        out.flush();
        
        if(this.listener != null)
            listener.onProgress(1.0f);
      }
    }

    public HttpWorker(HttpOperation request)
    {
        this.request = request;
    }

    /**
     * The steps run in a fixed order: build the URL, build the body, create the request, add
     * headers and auth, execute, handle any challenge, record the status and headers, then
     * dispatch the body. Every exit path except the cancellation returns ends in
     * request.complete(), either directly or through an error helper.
     */
    public void run()
    {
        // Attempts are counted before anything can fail, so attempts that fail also increase the
        // count.
        request.incrementAttempts();
        
        String url = null;
        
        // Spaces in the base URL are turned into '+' before parsing. The operation's parameters
        // are then appended with Uri.Builder.appendQueryParameter, which encodes each name and
        // value.
        Uri.Builder builder = Uri.parse(request.getUrl().replace(' ', '+')).buildUpon();
        
        ObjectList parameters = request.getParameters();
        // When there are no parameters, the URL keeps only the query that was already in the
        // operation's URL.
        if(parameters != null)
        {
            Enumeration e = parameters.elements();
            while(e.hasMoreElements())
            {
                HttpOperation.NameValuePair nvp = (HttpOperation.NameValuePair) e.nextElement();
                
                builder = builder.appendQueryParameter(nvp.name, nvp.stringValue);
            }            
        }
        
        Uri uri = builder.build();
        
        url = uri.toString();
        
        Log.i("HttpWorker", "@@@@@@@@@@@@@@@@@ url: " + url);

        // The entity is declared outside the try block so the finally block can consume it on
        // every exit path, including exceptions thrown by the handlers.
        HttpEntity entity = null;
        try
        {
            HttpResponse response;
            HttpUriRequest req;

            // Build request body (used by PUT and POST):
            HttpEntity requestEntity = buildRequestEntity();
            
            // Set up the request object:             
            if ("GET".equals(request.getHttpMethod()))
                req = new HttpGet(url);
            else if ("PUT".equals(request.getHttpMethod())) {
                HttpPut put = new HttpPut(url);
                // A null entity means the operation is not an HttpPostOperation, its body type was
                // not handled, or conversion failed. In that case the request is sent with no
                // body.
                if(requestEntity != null)
                    put.setEntity(requestEntity);
                req = put;
            } else if ("POST".equals(request.getHttpMethod())) {
                HttpPost post = new HttpPost(url);
                if(requestEntity != null)
                    post.setEntity(requestEntity);
                req = post;
            } else if ("DELETE".equals(request.getHttpMethod()))
                req = new HttpDelete(url);
            else
                req = null;
            
            // Set the timeout:
            long timeout = request.getTimeout();
            // A timeout that does not fit in an int falls back to 10000 ms for both the connect
            // and socket timeouts. Any other value is used as-is for both, so Long.MAX_VALUE gives
            // 10000 while 30000 gives 30000.
            if (timeout < Integer.MIN_VALUE || timeout > Integer.MAX_VALUE)
            {
            	HttpConnectionParams.setConnectionTimeout(req.getParams(), 10000); 
            	HttpConnectionParams.setSoTimeout(req.getParams(), 10000);
            }
            else
            {            
				HttpConnectionParams.setConnectionTimeout(req.getParams(), (int) request
						.getTimeout());
				HttpConnectionParams.setSoTimeout(req.getParams(), (int) request
						.getTimeout());
            }
            
            // Set supported Accept headers:
            req.setHeader("accept", "application/json, application/xml, text/xml, text/plain, image/jpg, image/jpeg, image/png,application/octet-stream,image/gif"   + HttpOperation.getMappedMimeTypes());
            
            // Set User Agent:
            if (request.isIdentifyAsWebView()) {
                // The WebView string is looked up once per process and cached. Otherwise the
                // custom string from buildUserAgent is used.
                HttpProtocolParams.setUserAgent(req.getParams(), getWebViewUserAgent());
            } else {
                HttpProtocolParams.setUserAgent(req.getParams(),
                        buildUserAgent());
            }
            
            // Set authorization header
            String httpAuth = request.getHeader("Authorization");
            // An Authorization header on the operation takes precedence. X-M2Auth is looked up
            // only when Authorization is absent, and whichever header is found is copied under its
            // own name.
            boolean legacyHttpAuth = false;
            if(httpAuth == null) {
                httpAuth = request.getHeader("X-M2Auth");
                if(httpAuth != null)
                    legacyHttpAuth = true;
            }
            if(httpAuth != null) {
                if(legacyHttpAuth)
                    req.setHeader("X-M2Auth", httpAuth);
                else
                    req.setHeader("Authorization", httpAuth);
            }
            
            // A new client is created for every run, so connections and auth state are not shared
            // between operations; only authCache carries auth across requests. The context prefers
            // the oauth scheme, then digest, then basic, and credentials come from the operation
            // itself.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getAuthSchemes().register("oauth", new OAuthSchemeFactory());
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.AUTH_SCHEME_PREF, Arrays.asList("oauth", "digest", "basic"));
            httpClient.setCredentialsProvider(new OperationCredentialsProvider(request));
            
            // Any cached M2Auth header for this host is added. Because setHeader replaces an
            // existing header of the same name, it overrides an X-M2Auth value copied from the
            // operation above.
            synchronized(authCache)
            {
                Enumeration e = authCache.keys();
                while(e.hasMoreElements())
                {
                    String host = (String) e.nextElement();
                    if(host.equals(req.getURI().getHost()))
                    {
                        CacheEntry entry = (CacheEntry) authCache.get(host);
                        
                        if(entry.mode == 0)
                            req.setHeader("X-M2Auth", entry.header);
                    }
                }
            }
            
            // Execute the request
            response = httpClient.execute(req, httpContext);
            // A cancelled operation was already completed by AndroidHttpClient.cancelOperation:
            if (cancelled)
                return;
            
            // Kept in the outer variable so the finally block consumes it; it is reassigned if the
            // 401 retry below runs.
            entity = response.getEntity();

            // Handle response: (step 1: HTTP status and headers)        
            int statusCode = response.getStatusLine().getStatusCode();
            
            System.out.println("Status: " + statusCode);
            
            // Process the 401 auth request (if any):
            if(statusCode == 401 && response.getFirstHeader("X-M2Auth-Authenticate") != null)
            {
                // The nonce is taken from the challenge header; the token computed below depends
                // on it.
                String nonce = ColorUtil.getHeaderValue("nonce", response.getFirstHeader("X-M2Auth-Authenticate").getValue());
                
                // Without a realm or a loaded key no retry happens, and the 401 is recorded as the
                // final status.
                String realmName = Platform.getInstance().getAuthRealm();
                
                if(realmName != null)
                {
                    String key = ColorUtil.encode(new HmacChallenge().loadKey());
                    
                    if(key != null)
                    {
                        // The token is MD5(lowercase(MD5(":" + realm + ":" + lowercase key)) + ":"
                        // + nonce + ":"). Only the second hash goes on the wire.
                        String unhashed = ":" + realmName + ":" + key.toLowerCase();

                        Md5Digest digest = new Md5Digest(unhashed);
                        String hash = digest.getHash();
                        
                        Md5Digest digest2 = new Md5Digest(hash.toLowerCase() + ":" + nonce + ":");
                        String hash2 = digest2.getHash();
                        
                        // The header sent on the retry carries the nonce. The cached form built
                        // next omits it, so later requests to this host send only realm and token.
                        req.setHeader("X-M2Auth", "M2Auth realm=\"" + realmName + "\", nonce=\"" + nonce + "\", token=\"" + hash2 + "\"");
                        
                        // Retry again with the hash:
                        String cache = "M2Auth realm=\"" + realmName + "\", token=\"" + hash2 + "\"";
                        // The cache entry is keyed by host only, so it is replayed for every path
                        // and port on that host.
                        String host = req.getURI().getHost();
                        synchronized(authCache)
                        {
                            CacheEntry entry = new CacheEntry();
                            entry.mode = 0;
                            entry.header = cache;
                            authCache.put(host, entry);
                        }
                        
                        // The 401 body must be consumed before the same client executes again, so
                        // that the connection is released.
                        entity.consumeContent();
                        // Only one retry is made. If the server answers 401 again, that status is
                        // what gets stored.
                        response = httpClient.execute(req, httpContext);
                        entity = response.getEntity();
                        statusCode = response.getStatusLine().getStatusCode();                      
                    }
                }
            }                    
            
            // The status is stored before any body handling, so the handlers and complete() always
            // see it.
            request.setHttpStatusCode(statusCode);
            
            // Handle response: (step 1.5: Headers)
            Header [] headers = response.getAllHeaders();
            ObjectList headerList = new ObjectList();
            if (headers != null)
            {
                for (Header h : headers)
                    headerList.add(h.getName() + ": " + h.getValue());
                
                // Response headers are stored as "Name: value" strings, and only when there is at
                // least one.
                if(headerList.size() > 0)
                {
                	request.setResponseHeaders(headerList);
                }
            }
            
            // Parse the "Date" header:
            Header [] dateHeaders = response.getHeaders("Date");
            // AndroidHttpClient.parseDate turns the first Date header into a Date, which is stored
            // as whole seconds; for example 5999 ms is stored as 5.
            if (dateHeaders != null && dateHeaders.length > 0)
            {
                java.util.Date responseTime = AndroidHttpClient.parseDate(dateHeaders[0].getValue());
                request.setResponseDate(responseTime.getTime() / 1000);
            }
            
            // Only a 200 response with an entity is read. Every other status skips straight to
            // complete() below with no received data.
            if (statusCode == 200 && entity != null)
            {
                // Handle response: (step 2 payload)
                String contentCharset = EntityUtils.getContentCharSet(entity);
                // UTF-8 is used whenever the Content-Type has no charset parameter.
                String charset = "UTF-8";
                if (contentCharset != null)
                    charset = contentCharset;

                // HttpEntity reports -1 when the length is unknown. That value is stored as well,
                // and only an explicit 0 counts as an empty body below.
                long contentLength = entity.getContentLength();
                request.setContentLength((int) contentLength);

                // For empty or cancelled responses, just call complete() immediately:
                if(contentLength == 0 || cancelled)
                {
                    request.complete();
                    return;
                }
                
                // File download: the body is copied to a file and handed over as a File2 instead
                // of being parsed.
                if(request.isDownloadFile())
                {
                    File f = null;

                    // Convert remote path into real filesystem names:
                    f = AndroidPersistenceManager.pathToFile(request.getTargetFileName());
                    
                    
                    // Throw a runtime exception if application is trying to break out of out local sandbox:
                    if(!f.getAbsolutePath().equals(f.getPath())) {
	                    throw new RuntimeException("Application trying to break out of sandbox!");
	                }
                    
                    // An existing file is never overwritten; instead a new unique name is created
                    // in the same directory. The name is split at its first dot, so
                    // "report.tar.gz" gives prefix "report" and suffix ".tar.gz", and
                    // createTempFile inserts random digits between the two.
                    if(f.exists())
                    {
                        File parentDir = AndroidPersistenceManager.pathToFile("");
                        
                        String name = request.getTargetFileName();
                        String prefix = name;
                        String suffix = "";
                        
                        // Split filename into prefix and suffix:
                        int firstDot = name.indexOf('.');
                        if(-1 != firstDot)
                        {
                            suffix = name.substring(firstDot);
                            prefix = name.substring(0, firstDot);
                        }
                        
                        
                        f = File.createTempFile(prefix, suffix, parentDir);

                        System.out.println("File already exists, setting filename to " + f.getName());
                    }
                    
                    // Copy the downloaded content to a physical file.
                    FileOutputStream fos = null;
                    try
                    {
                        // Only the name of f is passed to openFileOutput, so the bytes land in the
                        // application's private files directory under that name.
                        fos = M2ActiveClient.getInstance().openFileOutput(f.getName(), Context.MODE_PRIVATE);
                        
                        // Copy file, this will take a while, fire progress on the request: 
                        long total = entity.getContentLength();
                        InputStream is = entity.getContent();
                        byte[] buf = new byte[4096];
                        long totalRead = 0;
                        int read;
                        float lastFired = 0;
                        
                        request.onDownloadProgress(0.0f);

                        // The body is copied in 4096-byte blocks, with a progress report each time
                        // progress has grown by more than 0.05 since the last report.
                        while (-1 != (read = is.read(buf)) )
                        {
                            fos.write(buf, 0, read);
                            
                            totalRead += read;
                            float progress = (float) totalRead / (float) total;
                            
                            // Periodically send progress messages
                            if(progress - lastFired > 0.05) {
                                request.onDownloadProgress(progress);
                                lastFired = progress;
                            }
                        }
                        
                        // Report completion:
                        request.onDownloadProgress(1.0f);
                    }
                    catch(FileNotFoundException fnfe)
                    {
                        // Each failure sets its own status. The finally block still wraps the
                        // possibly partial file and completes, so callers must check the status.
                        fnfe.printStackTrace();
                        request.setStatus(HttpOperation.FILESYSTEM_NOT_AVAILABLE);
                    }
                    catch(SecurityException se)
                    {
                        se.printStackTrace();
                        request.setStatus(HttpOperation.FILESYSTEM_NOT_WRITEABLE);
                    }
                    catch(IOException e2)
                    {
                        e2.printStackTrace();
                        request.setStatus(HttpOperation.UNKNOWN_ERROR);
                    }
                    finally
                    {
                        // The stream is closed before the file is wrapped, so all written bytes
                        // are on disk when complete() runs.
                        if(fos != null)
                            fos.close();
                        
                        
                        // Delete downloaded file on exit if temp file:
                        if(request.isUseTempFile())
                            f.deleteOnExit();

                        // The File2 carries the response Content-Type value, or null when the
                        // header is missing.
                        File2 f2 = new File2(new AndroidFile(f), entity.getContentType() == null ? null : entity.getContentType().getValue());
                        request.setReceivedData(f2);
                        request.complete();
                    }
                    return;
                }

                // Without a Content-Type there is no way to pick a handler, so the operation fails
                // with INVALID_DATA_RECEIVED.
                Header contentType = entity.getContentType();
                if(contentType == null)
                {
                    // End the request here
                    onUnknownContentType();
                    return;
                }
                
                if(cancelled)
                {
                    return;
                }

                // The first header element's name is the bare MIME type without parameters, so
                // "application/json; charset=utf-8" gives "application/json".
                String mime = contentType.getElements()[0].getName();

                // The mapped body type lets extra MIME types known to HttpOperation reach the
                // text, JSON or XML handlers. Images are matched only by the four fixed names.
                int constant = HttpOperation.getMappedBodyType(mime);

                if (mime.equalsIgnoreCase("text/plain") || mime.equalsIgnoreCase("text/html") || constant == HttpOperation.BODY_TEXT_PLAIN)
                {
                    // The checks run in order, so a type that matches text here is never tried as
                    // JSON or XML.
                    handleText(entity, charset, contentLength, request);
                }
                else if (mime.equalsIgnoreCase("application/json") || mime.equalsIgnoreCase("text/javascript") || constant == HttpOperation.BODY_APPLICATION_JSON)
                {
                    handleJson(entity, charset, contentLength, request);
                }
                else if (mime.equalsIgnoreCase("application/xml") || mime.equalsIgnoreCase("text/xml") || constant == HttpOperation.BODY_APPLICATION_XML)
                {
                    handleXml(entity, charset, contentLength, request);
                }
                else if (mime.equalsIgnoreCase("image/jpeg") || mime.equalsIgnoreCase("image/jpg") || mime.equalsIgnoreCase("image/png") || mime.equalsIgnoreCase("image/gif"))
                {
                    handleImage(entity, contentLength, request);
                }
                else
                {
                    onUnknownContentType();
                }
                return;
            }
            
            // Reached for non-200 responses or a missing entity. The status code set above is the
            // only result.
            request.complete();
        }
        catch(ClassCastException ccex)
        {
            // Raised by the casts in this class, such as a parameter element that is not a
            // NameValuePair or a file that is not an AndroidFile. It is reported as a request
            // creation error.
            ccex.printStackTrace();
            onProtocolError();
            
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            onProtocolError();
        }
        catch (IOException e)
        {
            // This catches connection failures and timeouts from execute, and read errors from the
            // handlers, all reported as NETWORK_ERROR.
            e.printStackTrace();
            onIoError();
        }
        catch(Throwable t)
        {
            // Every other failure ends here, including the RuntimeException from the path check
            // and the exceptions rethrown by the XML body builder.
            t.printStackTrace();
            request.setStatus(HttpOperation.UNKNOWN_ERROR);
            request.complete();
        }
        finally
        {
            if(entity != null)
            {
                try
                {
                    // Consuming the entity releases the connection even after a handler has read
                    // it fully; failures at this point are ignored.
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * The second null check inside the lock stops two threads from both creating a WebView.
     * Looper.prepare gives this worker thread a Looper before the WebView is created on it.
     */
    private String getWebViewUserAgent() {
        // Use a WebView to obtain the browser's user agent string
        if (cachedUserAgent == null) {
            userAgentLock.lock();
            // Re-check that it has not been loaded yet:
            if (cachedUserAgent == null) {
                Looper.prepare();
                WebView webView = new WebView(M2ActiveClient.activeClient);
                cachedUserAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            }
            userAgentLock.unlock();
        }
        return cachedUserAgent;
    }

    /**
     * Buffers the entire body, rejects it if it is shorter than announced, decodes it into a
     * bitmap, and registers the bitmap with ImageManager under a URL key without the scheme.
     */
    private void handleImage(HttpEntity e, long contentLength,
            ProgressListener listener) throws IOException
    {
        InputStream is;
        is = e.getContent();
        
        // A length of -1 (unknown) makes the completeness check below a no-op.
        int announcedLength = (int) e.getContentLength();
        
        // Read the full stream into memory first,
        // we will need it for image manipulation on device.
        byte [] buffer = null;
        
        if(cancelled)
            return;
        
        {
            // Dynamically resize the buffer as data arrives:
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Read in windows of 1024 bytes:
            byte [] block = new byte[1024];
            int read = 0;
            // The loop stops on any non-positive read, which covers both end of stream (-1) and a
            // zero-length read.
            do
            {
                read = is.read(block);
                
                if(read > 0)
                    baos.write(block, 0, read);
            }
            while(read > 0);
            
            buffer = baos.toByteArray();
            baos.close();
        }
        
        // A response shorter than its announced length is incomplete:
        if(announcedLength > 0 && buffer.length < announcedLength)
        {
            onIoError();
            return;
        }
        
        String url = request.getUrl();
        if(url.startsWith("http://"))
            url = url.substring(7);
        
        if(url.startsWith("https://"))
            url = url.substring(8);
        
        // This second check skips the bitmap decode when cancel arrived during the read.
        if(cancelled)
            return;
        
        // Build a bitmap for the image:
        BitmapFactory2 bitmapFactory = Platform.getInstance().getBitmapFactory();
        
        // Before the bitmap is 'cooked', lookup the image request object in the image manager:
        ImageRequest ir = ImageManager.getInstance().getHttpRequest(url);
        Bitmap2 bitmap;
        // Make a bitmap with the correct requested size:
        if(ir != null)
            bitmap = bitmapFactory.createBitmap(buffer, ir.getWidth(), ir.getHeight());
        // No resize, make a full sized bitmap:
        else
            bitmap = bitmapFactory.createBitmap(buffer);
        
        // The received data is the key string, not the bitmap. Callers fetch the image from
        // ImageManager with it.
        request.setReceivedData(url);
        
        // Hand the image to the image manager:
        ImageManager.getInstance().setImage(url, bitmap);
        request.complete();            
    }

    /**
     * Only an HttpPostOperation gets a body, chosen by its body type. Every unhandled case falls
     * through to return null, and run() then sends the request without a body.
     */
    private HttpEntity buildRequestEntity()
    {
        if(request instanceof HttpPostOperation)
        {
            HttpPostOperation postRequest = (HttpPostOperation) request;

            // Multipart form:
            if (postRequest.getBodyType() == HttpOperation.BODY_MULTIPART_FORM_DATA)
            {
                return buildMultipartEntity(postRequest);
            }
            // URL encoded form:
            else if (postRequest.getBodyType() == HttpOperation.BODY_WWW_FORM_URLENCODED)
                return buildFormEntity(postRequest);
            // Plain text body:
            else if ( (postRequest.getBodyType() == HttpOperation.BODY_TEXT_PLAIN) && postRequest.getBody() != null)
            {
            	try
				{
                    // The body is always encoded as UTF-8. A custom content type gets ";
                    // charset=UTF-8" appended, so "text/csv" becomes "text/csv; charset=UTF-8".
                    StringEntity stringEntity = new StringEntity(postRequest.getBody(), "UTF-8");
                    String contentType = postRequest.getPostBodyContentType();
                    if (contentType != null)
                    	stringEntity.setContentType(contentType + "; charset=UTF-8");
                    else
						stringEntity.setContentType("text/plain; charset=UTF-8");
                    return stringEntity;
				}
				catch (java.nio.charset.UnsupportedCharsetException e)
				{
				}            	
            }
            // JSON body:
            else if (postRequest.getBodyType() == HttpOperation.BODY_APPLICATION_JSON && postRequest.getBodyObject() != null)
            {
            	// Convert the parameter table to a JSON object:
            	try
	            	{
					// tableToJson yields either a JSONArray or a JSONObject; toString() gives the
					// compact JSON text.
					Object o = tableToJson(postRequest.getBodyObject());
            		StringEntity stringEntity = new StringEntity(o.toString(), "UTF-8");
                    String contentType = postRequest.getPostBodyContentType();
                    if (contentType != null)
                    	stringEntity.setContentType(contentType + "; charset=UTF-8");
                    else
						stringEntity.setContentType("application/json; charset=UTF-8");
                    return stringEntity;            		
	            	}
				catch (java.nio.charset.UnsupportedCharsetException e)
				{
				}
				catch(JSONException jsonex)
				{
					// onJsonError marks the operation INVALID_BODY and completes it.
					onJsonError();
					return null;
				}
            }
            // XML body:
            else if(postRequest.getBodyType() == HttpOperation.BODY_APPLICATION_XML && postRequest.getBodyObject() != null)
            {
				// A null document means no DocumentBuilder could be created, which is reported as
				// CREATE_REQUEST_ERROR.
				Document doc = newXmlDocument();
				if (doc == null)
				{
					onProtocolError();
					return null;
				}

				StringWriter sw = new StringWriter();
				XmlSerializer serializer = Xml.newSerializer();
				try
				{
					serializer.setOutput(sw);
					// The document is declared UTF-8 and standalone, matching the encoding of the
					// StringEntity below.
					serializer.startDocument("UTF-8", true);
					writeXmlTable(serializer, postRequest.getBodyObject());
					serializer.endDocument();

					String buffer = sw.toString();
            		StringEntity stringEntity = new StringEntity(buffer, "UTF-8");
            		String contentType = postRequest.getPostBodyContentType();
            		if(contentType != null)
            			stringEntity.setContentType(contentType + "; charset=UTF-8");
            		else
            			stringEntity.setContentType("application/xml; charset=UTF-8");
            		return stringEntity;
					
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					// Both rethrown exceptions propagate out of buildRequestEntity into run(),
					// whose final catch reports UNKNOWN_ERROR. An IOException is only printed and
					// falls through to return null.
					throw e;
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
            }
            else if(postRequest.getBodyType() == HttpOperation.BODY_MULTIPART_FORM_DATA)
            {
                throw new RuntimeException("Multipart not supported yet");
            }
        }

        return null;
    }
    
    /**
     * Creates the shared builder on first use under documentBuilderLock and returns a fresh empty
     * Document, or null if the builder could not be created. A failed creation leaves the field
     * null, so it is tried again on the next call.
     */
    public Document newXmlDocument()
    {
    	synchronized(documentBuilderLock)
    	{
    		if(documentBuilder == null)
    		{
				try
				{
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilder = documentBuilderFactory.newDocumentBuilder();
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
				}
				catch (FactoryConfigurationError err)
				{
					err.printStackTrace();					
				}
    		}
    		
    		Document doc = null;
    		if(documentBuilder != null)    				
    			doc = documentBuilder.newDocument();
    		return doc;
    	}
    }
    
    /**
     * Writes one element's content in two passes, because XmlSerializer needs all attributes
     * before any text or child tag. Non-table values become attributes, the "xmlelementvalue" key
     * becomes text, and table values become child elements. For example, keys name="x" and
     * item={"a","b"} give name="x" followed by <item>a</item><item>b</item>.
     */
    private void writeXmlTable(XmlSerializer serializer, a.a.a.a.b_2 o) throws IOException
    {
    	// Separate keys from values:
        Object [] keys = o.getKeys();
        
        // Write primitives (non-tables) as attributes:
        for(int i = 0; i < keys.length; i++)
        {
            Object key = keys[i];
            // The attribute name is the string returned by a.a.a.b.f.b for the key.
            String keyString = a.a.a.b.f.b(key);
            Object value = o.rawget(key);
            if (keyString.equals("xmlelementvalue") || value instanceof a.a.a.a.b_2)
                continue;
            serializer.attribute("", keyString, valueToString(value));
        }

        // Write child values(only the 'xmlelementvalue' and tables, primitves are written as attributes):
        for(int i = 0; i < keys.length; i++)
        {

            Object key = keys[i];
            String keyString = a.a.a.b.f.b(key);
           	Object value = o.rawget(key);
            if (keyString.equals("xmlelementvalue")) {
				writeXmlValue(serializer, value);
				continue;
			}
            
			if (value instanceof a.a.a.a.b_2) 
			{
				a.a.a.a.b_2 luaTable = (a.a.a.a.b_2) value;

				// If this table is a sequence, write out each element into its
				// own element:
				if (isSequence(luaTable))
				{
					Object[] seqkeys = luaTable.getKeys();
					for (int j = 0; j < seqkeys.length; j++) 
					{
						// Items are read by index from 1 to n, with n being the key count.
						// isSequence guarantees the keys are exactly 1..n, so each index is
						// present.
						Object tableValue = luaTable.rawget(new Double(j + 1));
						serializer.startTag("", keyString);

						// Process this item, primitive or table:
						if (tableValue instanceof a.a.a.a.b_2) 
						{
							a.a.a.a.b_2 tv = (a.a.a.a.b_2) tableValue;
							writeXmlTable(serializer, tv);
						} 
						else 
						{
							writeXmlValue(serializer, tableValue);
						}
						serializer.endTag("", keyString);
					}
				} 
				else 
				{
					// It's not a 1-based numerical sequence, make one table
					// element.
					serializer.startTag("", keyString);
					writeXmlTable(serializer, luaTable);
					serializer.endTag("", keyString);
				}
			}
        }
    }
    
    /**
     * The value is written as element text, and the serializer escapes it.
     */
    private void writeXmlValue(XmlSerializer serializer, Object v) throws IOException
    {
    	String value = valueToString(v);
    	serializer.text(value);
    }
    
    /**
     * Booleans become "true" or "false", null becomes "null", and everything else goes through
     * a.a.a.b.f.b.
     */
    private String valueToString(Object o)
    {
		if (o instanceof Boolean) 
		{
			Boolean b = (Boolean) o;
			return b.toString();
		}
		else if (o == null)
			return "null";
		else
			return a.a.a.b.f.b(o);
    }
    
    /**
     * Recursively converts org.json values: objects become keyed tables, arrays become tables
     * keyed by Double indexes starting at 1, integral numbers become Double, and strings, doubles
     * and booleans pass through unchanged. Anything else, including JSONObject.NULL inside an
     * object, prints its class name and yields null.
     */
    public static Object jsonToTable(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            JSONObject jso = (JSONObject) value;
            a.a.a.a.b_2 tbl = new a.a.a.a.d(jso.length());
            
            String key = null;
            @SuppressWarnings("unchecked")
            Iterator<String> keys = jso.keys();
            while(keys.hasNext())
            {
                key = keys.next();
                Object jsonValue = jso.get(key);
                tbl.rawset(key, jsonToTable(jsonValue));
            }
                
            return tbl;
            
        }
        else if(value instanceof JSONArray)
        {
            JSONArray jsonArray = (JSONArray)value;
            a.a.a.a.d tbl = new a.a.a.a.d(jsonArray.length());
            // Null array entries are skipped, which leaves gaps. [10, null, "x"] becomes
            // {1.0=10.0, 3.0="x"}, which isSequence then rejects because count 2 is not equal to
            // the highest key 3.
            for(int i = 0; i < jsonArray.length(); i++) {
            	if(jsonArray.isNull(i))
            		continue;
                Object jsonValue = jsonArray.get(i);
                jsonValue = jsonToTable(jsonValue);
                Double ii = new Double(i + 1);
                tbl.rawset(ii, jsonValue);
            }
            return tbl;
        }
        
        else if (value instanceof Short) 
        {
			Short s = (Short) value;
			return new Double(s.shortValue());
        }
        else if (value instanceof Integer)
        {
            Integer i = (Integer) value;
            return new Double(i.doubleValue());
        }
        else if (value instanceof Long)
        {
            Long l = (Long) value;
            return new Double(l.doubleValue());
        }
        else if (value instanceof Double)
            return value;
        else if (value instanceof String)
            return value;
        else if(value instanceof Boolean)
        	return value;
        // Type not supported..
        else
        {
        	System.out.println("Value = " + value.getClass().getName());
        	return null;
        }
    }

    /**
     * Only sets the flag; nothing is interrupted. Checkpoints in run and handleImage return early
     * when they see it.
     */
    public void cancel()
    {
        cancelled = true;
    }
    
    /**
     * Converts a Lua table to a JSONArray (1-based sequences) or a JSONObject.
     */
    public static Object tableToJson(a.a.a.a.b_2 table) throws JSONException
    {
        Object result;
        if (isSequence(table))
        {
            JSONArray array = new JSONArray();
            Object[] keys = table.getKeys();
            for (int i = 0; i < keys.length; i++)
            {
                // Values are read by index from 1 to n rather than in key order, so the array
                // keeps sequence order.
                Object value = table.rawget(new Double(i + 1));
                if (value instanceof a.a.a.a.b_2)
                    value = tableToJson((a.a.a.a.b_2) value);
                array.put(value);
            }
            result = array;
        }
        else
        {
            JSONObject object = new JSONObject();
            Object[] keys = table.getKeys();
            for (int i = 0; i < keys.length; i++)
            {
                Object key = keys[i];
                String keyString = a.a.a.b.f.b(key);
                // A null string for a key cannot become a JSON member name, so conversion stops
                // with a JSONException.
                if (keyString == null)
                    throw new JSONException("Lua table contains non-string key, unable to convert to JSON");
                Object value = table.rawget(key);
                Object jsonValue = value instanceof a.a.a.a.b_2 ? tableToJson((a.a.a.a.b_2) value) : value;
                object.put(keyString, jsonValue);
            }
            result = object;
        }
        return result;
    }
    
    /**
     * Uses multipart when any parameter carries bytes or a stream. Otherwise it builds a UTF-8
     * URL-encoded form from each parameter's string value.
     */
    private HttpEntity buildFormEntity(HttpPostOperation httpPostRequest)
    {
        ObjectList parameters = httpPostRequest.getFormParameters();
        Enumeration e = parameters.elements();
        
        boolean hasFile = false;
        while(e.hasMoreElements())
        {
            HttpOperation.NameValuePair nvp = (HttpOperation.NameValuePair) e.nextElement();
            // The loop scans every parameter without stopping early; the flag is set if any one of
            // them has a file or stream.
            hasFile |= (nvp.byteValue != null || nvp.streamValue != null);
        }
        
        
        if(hasFile)
            return buildMultipartEntity(httpPostRequest);
        else
        {
            List <NameValuePair> list = new LinkedList<NameValuePair>();
            Enumeration e2 = parameters.elements();
            while(e2.hasMoreElements())
            {
                HttpOperation.NameValuePair nvp = (HttpOperation.NameValuePair) e2.nextElement();
                
                list.add(new BasicNameValuePair(nvp.name, nvp.stringValue));
            }
            
            UrlEncodedFormEntity formEntity = null;
            try
            {
                formEntity = new UrlEncodedFormEntity(list, "UTF-8");
            }
            catch (UnsupportedEncodingException e3)
            {
            }
            
            // If UTF-8 were reported as unsupported, the entity would stay null and the request
            // would go without a body.
            return formEntity;
        }
    }
    
    
    /**
     * Each parameter can add up to three parts under the same name: its string, its byte-value
     * file and its stream. The operation itself receives upload progress as the listener.
     */
    private HttpEntity buildMultipartEntity(HttpPostOperation httpPostRequest)
    {
        ObjectList parameters = httpPostRequest.getFormParameters();
        Enumeration e2 = parameters.elements();
        
        org.apache.http.entity.mime.MultipartEntity multipart = new org.apache.http.entity.mime.MultipartEntity();
        
        while(e2.hasMoreElements())
        {
            HttpOperation.NameValuePair nvp = (HttpOperation.NameValuePair) e2.nextElement();
            
            if(null != nvp.stringValue)
            {
                try
                {
                    multipart.addPart(nvp.name, new org.apache.http.entity.mime.content.StringBody(nvp.stringValue));
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            
            if(null != nvp.byteValue)
            {
                // The file must be an AndroidFile. Any other type raises ClassCastException, which
                // run() reports as CREATE_REQUEST_ERROR.
                AndroidFile f = (AndroidFile) nvp.byteValue.getFile();
                File file = f.file;
                multipart.addPart(nvp.name, new FileUploadPart(file, nvp.byteValue.getMimeType(), httpPostRequest));
            }
            
            // Stream value: images are sent as bytes, anything else as a file:
            if(null != nvp.streamValue)
            {
                // The part's file name is the parameter name, and the MIME type is fixed at
                // image/jpeg or video/mp4 whatever the actual content is.
                if(nvp.streamValue.getType() == 1)
                    multipart.addPart(nvp.name, new ByteArrayUploadPart(nvp.streamValue.getData(), "image/jpeg", nvp.name, httpPostRequest));
                else
                {
                    AndroidFile f = (AndroidFile) nvp.streamValue.getFile();
                    File file = f.file;
                    multipart.addPart(nvp.name, new FileUploadPart(file, "video/mp4", httpPostRequest));
                }
            }
        }
        
        return multipart;
    }

    /**
     * Constructs a string presentation of the response body and stores the result.
     */
    private void handleText(HttpEntity entity, String charset, long contentLength,
            ProgressListener listener) throws IOException
    {
        // The whole body is decoded with the chosen charset in 1024-char chunks before anything is
        // stored.
        char[] buf = new char[1024];
        
        StringBuffer sb = new StringBuffer();

        InputStreamReader isr = new InputStreamReader(entity.getContent(), charset);

        int read;
        do
        { 
        	read = isr.read(buf);
            if (-1 != read)
                sb.append(buf, 0, read);
        } while (-1 != read);
        String text = sb.toString();
    	request.setRawTextData(text);
        // The same string is stored as both raw text and received data.
        request.setReceivedData(text);
        request.complete();
    }

    /**
     * Constructs a string presentation of the response body, converts that body to
     * a Lua table, and stores the text + table in the {@link HttpOperation} object.
     */
    private void handleJson(HttpEntity entity, String charset, long contentLength,
            ProgressListener listener) throws IOException
    {
        char[] buf = new char[1024];
        InputStreamReader isr = null;
        
        try
        {
	        StringBuffer sb = new StringBuffer();

	        isr = new InputStreamReader(entity.getContent(), charset);
	        int read;
	        do
	        {
	            read = isr.read(buf);
	            if (-1 != read)
	                sb.append(buf, 0, read);
	        } while (-1 != read);
	        String text = sb.toString();
	        request.setRawTextData(text);
	
	        // We have text, now try to convert it to JSON:
	        try
	        {
	            Object jsonObject = null;
	            // The format is picked from the first character only, so a body with leading
	            // whitespace gets INVALID_DATA_RECEIVED even if it is valid JSON.
	            if(text.startsWith("{"))
	                jsonObject = new JSONObject(text);
	            else if(text.startsWith("["))
	                jsonObject = new JSONArray(text);
	            else
	                request.setStatus(HttpOperation.INVALID_DATA_RECEIVED);

	            // Convert json object to a table
	            if(jsonObject != null)
	            {
	            	// Both branches of jsonToTable return an a.a.a.a.d, which this class assigns
	            	// to a.a.a.a.b_2, so the cast holds for objects and arrays.
	            	a.a.a.a.b_2 tbl = (a.a.a.a.b_2) jsonToTable(jsonObject);
	            	request.setReceivedData(tbl);
	            }
	        }
	        catch(JSONException je)
	        {
	            request.setStatus(HttpOperation.INVALID_DATA_RECEIVED);
	            System.out.println("JSON ERROR: " + je.getMessage());
	            je.printStackTrace();
	        }
	        // complete() runs after both success and JSON errors. On an error only the raw text is
	        // set and no received data.
	        request.complete();
        }
        finally
        {
            if(isr != null)
				isr.close();
        }
    }
    
    
    /**
     * Builds a XML parse tree, converts this into a Lua table representation,
     * and stores both the Lua table and the raw text version.
     */
    private void handleXml(HttpEntity entity, String charset, long contentLength,
            ProgressListener listener) throws IOException
    {
        char[] buf = new char[1024];
        InputStreamReader isr = null;
        
        try
        {
	        StringBuffer sb = new StringBuffer();
	
	        isr = new InputStreamReader(entity.getContent(), charset);
	        int read;
	        do
	        {
	            read = isr.read(buf);
	            if (-1 != read)
	                sb.append(buf, 0, read);
	        } while (-1 != read);
	        String text = sb.toString();
	        request.setRawTextData(text);
	                	
	        SAXParser saxParser = null;
	        // Only the factory creation and the newSAXParser call are locked. Each call gets its
	        // own parser, which is used outside the lock.
	        synchronized(saxLock)
	        {
	        	if(saxParserFactory == null)
	        	{
	        		saxParserFactory = SAXParserFactory.newInstance();
	        		// Do not resolve external entities of received documents:
	        		try
	        		{
	        			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        		}
	        		catch (Exception e)
	        		{
	        		}
	        	}
	        	
	        	try
				{
					saxParser = saxParserFactory.newSAXParser();
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
					request.setStatus(HttpOperation.UNKNOWN_ERROR);
				}
				catch (SAXException e)
				{
					e.printStackTrace();
					request.setStatus(HttpOperation.UNKNOWN_ERROR);
				}
	        }
	        
	        
	        XmlHandler h = new XmlHandler();
	        
	        // Sax parsing
	        if(saxParser != null)
	        {
	        	try
				{
	        		// The decoded text is encoded as UTF-8 again, so the body charset has already
	        		// been applied exactly once by the first reader.
	        		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes("UTF-8"));
	        		InputStreamReader isr2 = new InputStreamReader(bais);
					saxParser.parse(new InputSource(isr2), h);
				}
				catch (SAXParseException e1)
				{
		            System.out.println("SAX error : " + e1.getMessage());
					System.out.println("Line: " + e1.getLineNumber());
					System.out.println("Col : " + e1.getColumnNumber());				
					e1.printStackTrace();					
					request.setStatus(HttpOperation.INVALID_DATA_RECEIVED);
				}
				catch (SAXException sex2)
				{
					System.out.println("SaxException: " + sex2.getMessage());
					sex2.printStackTrace();
					request.setStatus(HttpOperation.INVALID_DATA_RECEIVED);
				}
	        }

            // This runs even after a parse error or without a parser; the status set above tells
            // callers the result may be incomplete.
            request.setReceivedData(h.getResult());
            request.complete();
        }
        finally
        {
            if(isr != null)
				isr.close();
        }        
    }
    
    
    /**
     * True only when every key is a Double of at least 1, there is at least one key, and the key
     * count equals the largest key. {1,2,3} gives 3 == 3, which is true; {1,3} gives 2 != 3, which
     * is false; an empty table is false.
     */
    private static boolean isSequence(a.a.a.a.b_2 t)
    {
        Object [] keys = t.getKeys();
        int count = 0;
        double highestIndex = 0;
        for(int i = 0; i < keys.length; i++)
        {
            if(!(keys[i] instanceof Double))
            {
                return false;
            }
            else
            {
                count++;
                double keyfloat = ((Double)keys[i]).doubleValue();
                if(keyfloat > highestIndex)
                    highestIndex = keyfloat;
                if(keyfloat < 1d)
                    return false;
            }
        }
        return (count == highestIndex && count > 0);
    }
    
    /**
     * The error helpers all follow one pattern: set a status, then complete. This one maps a body
     * conversion failure to INVALID_BODY.
     */
    private void onJsonError()
    {
        request.setStatus(HttpOperation.INVALID_BODY);
        request.complete();
    }
    
    /**
     * Used when the request cannot be built or the protocol fails, mapped to CREATE_REQUEST_ERROR.
     */
    private void onProtocolError()
    {
        request.setStatus(HttpOperation.CREATE_REQUEST_ERROR);
        request.complete();
    }

    /**
     * Used for network and read failures and for truncated image bodies, mapped to NETWORK_ERROR.
     */
    private void onIoError()
    {
        request.setStatus(HttpOperation.NETWORK_ERROR);
        request.complete();
    }
    
    /**
     * Used when the Content-Type is missing or has no handler, mapped to INVALID_DATA_RECEIVED.
     */
    private void onUnknownContentType()
    {
        request.setStatus(HttpOperation.INVALID_DATA_RECEIVED);
        request.complete();
    }

    /**
     * Joins package name, platform name, build number, the fixed client version "0.0", device name
     * and OS version with slashes. Because the version part itself contains a slash, the result
     * has six slash-separated fields.
     */
    public String buildUserAgent() {
        String applicationName = M2ActiveClient.activeClient.getPackageName();
        String platform = Platform.getInstance().getPlatform().getPlatformName();
        String oem = "" + SocketConnectionManager.buildNumber;
        String clientVersion = "0.0";
        String version = oem + "/" + clientVersion;
        String deviceName = Platform.getInstance().getPlatform().getDeviceName();
        String osVersion = Platform.getInstance().getPlatform().getOsVersion();
        return applicationName + "/" + platform + "/" + version + "/" + deviceName + "/" + osVersion;
    }
}
