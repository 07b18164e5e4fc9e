package kd.bos.filestorage.s3.auth;

import java.util.Map;

/**
 * What one request is signed from. payload is null for a request without a body.
 */
public class AuthInfo {
    final String url;
    final Map<String, String> headers;
    final String accessKey;
    final String secretKey;
    final String method;
    final byte[] payload;

    public AuthInfo(String url, Map<String, String> headers, String accessKey, String secretKey, String method,
                    byte[] payload) {
        this.url = url;
        this.headers = headers;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.method = method;
        this.payload = payload;
    }
}
