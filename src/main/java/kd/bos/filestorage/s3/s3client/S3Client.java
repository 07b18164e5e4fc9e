/*
 * Wraps bucket and object calls against an S3-style REST endpoint using Apache HttpClient. Each
 * operation follows the same path: it formats a URL from serverUrl and the bucket and path, passes
 * that URL with an empty header map to authContext, copies the map onto the request, and executes
 * it. Any status outside 200–299 becomes a KDException carrying the reason phrase. The constructor
 * sets the credentials, timeouts and auth context, which every call shares; no HTTP client is kept
 * between calls. Downloads either copy into a caller's stream or hand back a live stream that the
 * caller must close.
 */
package kd.bos.filestorage.s3.s3client;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.s3.auth.AuthContext;
import kd.bos.filestorage.s3.auth.AuthInfo;
import kd.bos.filestorage.s3.util.DataUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class S3Client implements Closeable {
    /**
     * Formats server, bucket and object path joined by slashes, e.g. serverUrl "S", bucket "b",
     * path "x/y.txt" gives "S/b/x/y.txt"; the path is inserted as given.
     */
    public static final String PLACEHOLDER = "%s/%s/%s";
    private static Log logger = LogFactory.getLog(S3Client.class);

    private String serverUrl;
    private String accessKey;
    private String secretKey;
    private CloseableHttpClient httpClient2;
    private int connectionTimeOut;
    private int socketTimeout;
    private AuthContext authContext;

    /**
     * authType only selects the AuthContext; the two timeouts are later passed to RequestConfig,
     * which reads them as milliseconds.
     */
    public S3Client(String authType, String accessKey, String secretKey, String serverUrl, int connectionTimeOut,
                    int socketTimeout) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.serverUrl = serverUrl;
        this.connectionTimeOut = connectionTimeOut;
        this.socketTimeout = socketTimeout;
        this.authContext = new AuthContext(authType);
    }

    /**
     * Uses addHeader, not setHeader, so a name already on the request, such as a metadata header
     * in putObject, is kept and the new value is added beside it.
     */
    private void setHeaderToRequest(Map<String, String> headers, HttpRequestBase request) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
    }

    public List<String> listBuckets() throws URISyntaxException, IOException, DocumentException {

        // The trailing slash targets the service root; the same string is handed to auth and to
        // the request, so both see an identical URL.
        String url = String.format("%s/", serverUrl);
        Map<String, String> headers = new HashMap<>();
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "GET", null));
        URIBuilder urlBuilder = new URIBuilder(url);
        HttpGet request = new HttpGet(urlBuilder.build());

        setHeaderToRequest(headers, request);

        try (CloseableHttpResponse response = doHttpInvoke(request)) {
            if (isHttpNotOk(response)) {
                throw new KDException(BosErrorCode.fileserviceException, response.getStatusLine().getReasonPhrase());
            }
            // The entity was buffered by doHttpInvoke, so it can be read here although that method
            // already closed its client.
            String xmlResponse = EntityUtils.toString(response.getEntity());
            return getBucketsFromXml(xmlResponse);
        }
    }

    /**
     * Expects a root element with a Buckets child whose children each hold a Name element; it
     * returns the text of each Name in document order.
     */
    public static List<String> getBucketsFromXml(String xmlContent) throws DocumentException {

        List<String> bucketNames = new ArrayList<>(8);
        SAXReader saxReader = new SAXReader();
        try {
            // Forbids DOCTYPE declarations and turns off external general and parameter entities
            // before parsing; if the parser rejects a feature, the error is logged and parsing
            // still goes ahead.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.error("XXE: " + e.getMessage());
        }
        Document document = saxReader.read(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)));
        Element root = document.getRootElement();
        Element buckets = root.element("Buckets");
        if (buckets == null) {
            // A response with no Buckets element yields an immutable empty list rather than the
            // mutable list built below.
            return Collections.emptyList();
        }
        for (Iterator<Element> it = buckets.elementIterator(); it.hasNext(); ) {
            Element bucket = it.next();
            if (bucket == null) {
                continue;
            }
            Element bucketName = bucket.element("Name");
            // Bucket entries without a Name child are skipped rather than failing the whole
            // listing.
            if (bucketName == null) {
                continue;
            }
            bucketNames.add(bucketName.getText());
        }
        return bucketNames;
    }

    public void createBucket(String bucketName) throws URISyntaxException, IOException {
        // Only server and bucket are used; a failed creation, for example a non-2xx status for an
        // existing bucket, surfaces as a KDException from httpInvoke.
        String url = String.format("%s/%s", serverUrl, bucketName);
        Map<String, String> headers = new HashMap<>();
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "PUT", null));
        URIBuilder urlBuilder = new URIBuilder(url);
        HttpPut request = new HttpPut(urlBuilder.build());
        setHeaderToRequest(headers, request);
        httpInvoke(request);
    }


    /**
     * Shared by calls that need only the status: the response is opened and closed here, and
     * anything outside 200–299 throws.
     */
    private void httpInvoke(HttpRequestBase request) throws IOException {

        try (CloseableHttpResponse response = doHttpInvoke(request);) {
            if (isHttpNotOk(response)) {
                throw new KDException(BosErrorCode.fileserviceException, response.getStatusLine().getReasonPhrase());
            }
        }
    }

    public void getObject(String bucketName, String filePath, OutputStream out) throws URISyntaxException, IOException {
        String url = String.format(PLACEHOLDER, serverUrl, bucketName, filePath);
        Map<String, String> headers = new HashMap<>();
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "GET", null));

        URIBuilder urlBuilder = new URIBuilder(url);
        HttpGet request = new HttpGet(urlBuilder.build());
        setHeaderToRequest(headers, request);

        try (CloseableHttpResponse response = doHttpInvoke(request);) {
            if (isHttpNotOk(response)) {
                throw new KDException(BosErrorCode.fileserviceException, response.getStatusLine().getReasonPhrase());
            }
            InputStream input = response.getEntity().getContent();
            // Copies the already buffered body into out; out is neither flushed nor closed, so the
            // caller keeps ownership of it.
            IOUtils.copy(input, out);
        }
    }

    public InputStream getS3ObjectAsStream(String bucketName, String filePath) throws URISyntaxException, IOException {
        String url = String.format(PLACEHOLDER, serverUrl, bucketName, filePath);
        Map<String, String> headers = new HashMap<>();
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "GET", null));

        URIBuilder urlBuilder = new URIBuilder(url);
        HttpGet request = new HttpGet(urlBuilder.build());
        setHeaderToRequest(headers, request);

        // Uses the non-closing variant because the entity stream is handed to the caller, who owns
        // it and must close it. A non-2xx status closes the response, releasing its connection, and
        // throws before any stream is returned.
        CloseableHttpResponse response = doHttpInvokeNoclose(request);
        if (isHttpNotOk(response)) {
            response.close();
            throw new KDException(BosErrorCode.fileserviceException, response.getStatusLine().getReasonPhrase());
        }
        return response.getEntity().getContent();
    }

    public void putObject(InputStream input, String bucketName, String filePath, Map<String, String> metadata)
            throws IOException, URISyntaxException {
        String url = String.format(PLACEHOLDER, serverUrl, bucketName, filePath);
        Map<String, String> headers = new HashMap<>();
        // The whole input is read into memory first because auth receives the body bytes and the
        // same array then becomes the request entity.
        byte[] byteData = DataUtils.inputStreamToBytes(input);
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "PUT", byteData));

        URIBuilder urlBuilder = new URIBuilder(url);
        HttpPut request = new HttpPut(urlBuilder.build());
        HttpEntity httpEntity = new ByteArrayEntity(byteData);
        request.setEntity(httpEntity);
        // Metadata headers are added straight onto the request and are not in the map given to
        // auth, so auth never sees them.
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // Auth headers are applied after the metadata, so where a name appears in both, the
        // request carries both values.
        setHeaderToRequest(headers, request);
        httpInvoke(request);
    }

    public void removeObject(String bucketName, String filePath) throws URISyntaxException, IOException {
        String url = String.format(PLACEHOLDER, serverUrl, bucketName, filePath);
        Map<String, String> headers = new HashMap<>();
        // Same URL shape as the object calls; the outcome is judged only by status, and httpInvoke
        // throws on any non-2xx.
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "DELETE", null));
        URIBuilder urlBuilder = new URIBuilder(url);
        HttpDelete request = new HttpDelete(urlBuilder.build());
        setHeaderToRequest(headers, request);
        httpInvoke(request);
    }

    /**
     * Sends HEAD, so no body is fetched; only the status decides the result.
     */
    public boolean exists(String bucketName, String filePath) throws URISyntaxException, IOException {
        String url = String.format(PLACEHOLDER, serverUrl, bucketName, filePath);
        Map<String, String> headers = new HashMap<>();
        authContext.auth(new AuthInfo(url, headers, accessKey, secretKey, "HEAD", null));
        URIBuilder urlBuilder = new URIBuilder(url);
        HttpHead request = new HttpHead(urlBuilder.build());
        setHeaderToRequest(headers, request);
        try (CloseableHttpResponse response = doHttpInvoke(request);) {
            if (isHttpNotOk(response)) {
                // Only 404 counts as absent; any other non-2xx, e.g. 403, throws instead of
                // returning false, so callers can tell a denied request from a missing object.
                if (response.getStatusLine().getStatusCode() == 404) {
                    return false;
                }
                throw new KDException(BosErrorCode.fileserviceException, response.getStatusLine().getReasonPhrase());
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Creates a new default client for every request and applies this instance's connect and read
     * timeouts to the request. The body, where there is one, is read into memory before the client
     * is closed, so the caller can still read it from the returned response.
     */
    public CloseableHttpResponse doHttpInvoke(HttpRequestBase request) throws IOException {
        // Each call builds and later closes its own client, so no connection pool or state carries
        // over between operations.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeOut) // 设置连接超时时间
                .setSocketTimeout(socketTimeout) // 设置读取超时时间
                .build();
        request.setConfig(requestConfig);

        CloseableHttpResponse res = httpClient.execute(request);
        if (res.getEntity() != null) {
            // Buffering reads the whole body into memory now; without it, closing the client on
            // the next line would leave the caller a stream it could not read.
            res.setEntity(new BufferedHttpEntity(res.getEntity()));
        }
        httpClient.close();
        return res;
    }

    /**
     * Same timeouts as doHttpInvoke, but the entity is not buffered, so its stream reads directly
     * from the open connection and the client stays open until the caller closes the response or
     * stream.
     */
    public CloseableHttpResponse doHttpInvokeNoclose(HttpRequestBase request) throws IOException {
        // 在请求结束后，不关闭httpClient，主要是为了获取对应entity的InputSteam。
        CloseableHttpClient httpClient = HttpClients.createDefault();
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeOut) // 设置连接超时时间
                .setSocketTimeout(socketTimeout) // 设置读取超时时间
                .build();
        request.setConfig(requestConfig);
        return httpClient.execute(request);
    }

    /**
     * Treats only 2xx as success, e.g. 204 gives false, while 304 and 404 give true; redirects are
     * therefore handled as failures by the callers.
     */
    public boolean isHttpNotOk(CloseableHttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        if (code < 200 || code > 299) {
            return true;
        }
        return false;
    }

}
