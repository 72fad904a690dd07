package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.text.TextUtils;

import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class SusiServer {


    private static final String CONTENT_TYPE_IMAGE = "image/jpeg";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String TAG = "SusiServer";
    private static final String HOST = "https://auth.service.example";
    private static final int PORT = 443;

    private static SusiServer sInstance;

    private HttpClient mClient;
    private String mHost;
    private String mUserAgent;
    private int mPort;

    /**
     * Sets up the client and the default endpoint
     */
    private SusiServer() {
        mUserAgent = "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/1.0";

        mClient = createClient();
        mHost = com.telvator.bfglib.bfgSettings.getString("bfg_account_service", HOST);
        mPort = PORT;
    }

    private String buildFullURL(String endpoint) {
        String finalURL = mHost + endpoint;

        if (finalURL.contains("?")) {
            finalURL+="&";
        } else {
            finalURL+='?';
        }

        finalURL += "responseformat=json";

        return finalURL;
    }

    /**
     * Registers an https scheme that uses the platform's default certificate and host name checks
     * @return the client, or null if it could not be created
     */
    private HttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SSLSocketFactory factory = new SusiSSLSocketFactory(ctx);
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", factory, 443));
            client = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", ex);
            client= null;
        }

        return client;
    }

    private <T> T doHTTP(HttpRequestBase request, final Class<T> responseType) throws SocketTimeoutException {
        T result = null;

        // the query is left out of the log, it may hold a password
        RaveLog.i(TAG, "Performing " + request.getMethod() + " to " + String.valueOf(request.getURI() != null ? request.getURI().getPath() : null));

        request.setHeader("Content-Type", CONTENT_TYPE_JSON);
        request.addHeader("Accept-Language", Locale.getDefault().toString());
        request.addHeader("User-Agent", mUserAgent);

        try {
            HttpResponse response = mClient.execute(request, new ResponseHandler<HttpResponse>() {
                @Override
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    StatusLine statusLine = response.getStatusLine();
                    int code = statusLine.getStatusCode();
                    String str;
                    HttpEntity entity = response.getEntity();
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

                    str = EntityUtils.toString(bufHttpEntity);
                    RaveLog.i(TAG, "response code:" + code);

                    // print the body only if there is one
                    if (!TextUtils.isEmpty(str)) {
                        GGTextUtils.print(TAG, "response", str);
                    }

                    // the buffered entity is set back so the body can be read again when parsing
                    response.setEntity(bufHttpEntity);
                    response.setStatusLine(statusLine);

                    return response;
                }
            });

            result = parseResponse(response, responseType);
        } catch (SocketTimeoutException e) {
            RaveLog.e(TAG, "Error, server unavailable", e);
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            result = null;
            RaveLog.e(TAG, "Error performing HTTP request", e);
        }

        return result;
    }

    /**
     * Singleton access to this class
     */
    public static synchronized SusiServer getInstance() {

        if (sInstance == null) {
            sInstance = new SusiServer();
        }

        return sInstance;
    }

    /**
     * Takes a given HTTPResponse and parses its body into an object of the given type.
     * A body wrapped as "(...);" is unwrapped first.
     * @param response
     * @return The parsed data
     */
    private <T> T parseResponse(HttpResponse response, Class<T> responseType) throws IOException {

        T result;
        String str = streamToString(response.getEntity().getContent());

        ObjectMapper mapper = new ObjectMapper();

        // setup mapper to ignore all "unknown" properties returned from server
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (str.startsWith("(") && str.endsWith(");")) {
            result = mapper.readValue(str.substring(1, str.length()-2), responseType);
        } else {
            result = mapper.readValue(str, responseType);
        }

        return result;
    }

    /**
     * Sends a DELETE to the given URI.
     * @param uri Specifies the URI to DELETE
     * @return the parsed response, or null on error
     * @throws SocketTimeoutException
     */
    public <T> T delete(String uri, final Class<T> responseType) throws SocketTimeoutException {
        return doHTTP(new HttpDelete(buildFullURL(uri)), responseType);
    }

    public <T> T get(String uri, final Class<T> responseType) throws SocketTimeoutException {
        return doHTTP(new HttpGet(buildFullURL(uri)), responseType);
    }

    /**
     * Posts the given JSON body to the given URI.
     *
     * @param body
     * @return the parsed response, or null on error
     */
    public <T> T post(String uri, JSONObject body, final Class<T> responseType) throws SocketTimeoutException {
        HttpPost post = new HttpPost(mHost + uri);

        if (body != null) {
            try {
                String jsonString = body.toString();
                post.setEntity(new StringEntity(jsonString));
            } catch (Throwable t) {
                RaveLog.e(TAG, "Exception parsing post body", t);
            }
        }

        return doHTTP(post, responseType);
    }


    /**
     * Sends a PUT without a body
     * @param uri
     * @param responseType
     * @param <T>
     * @return the parsed response, or null on error
     * @throws SocketTimeoutException
     */
    public <T> T put (String uri, final Class<T> responseType) throws SocketTimeoutException {
        T result = doHTTP(new HttpPut(buildFullURL(uri)), responseType);
        return result;
    }

    /**
     * Reads the stream line by line into one string, dropping the line breaks
     *
     * @param is
     * @return String contents of stream
     * @throws IOException
     */
    String streamToString(InputStream is) throws IOException {
        String line;
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        rd.close();
        return total.toString();
    }
}
