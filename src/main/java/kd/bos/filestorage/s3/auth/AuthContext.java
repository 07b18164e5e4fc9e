/*
 * Adds signing headers to a request described by an AuthInfo, writing them into that object's
 * header map. The constructor fixes the scheme once from the auth type. Each auth call parses the
 * URL, takes one UTC timestamp, and dispatches to the V4 or V2 path. Both paths write a date
 * header and an Authorization header derived from the same timestamp. The caller must then send
 * exactly those headers, the same path and the same body, or the server's recomputed signature
 * will differ.
 */
package kd.bos.filestorage.s3.auth;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Puts the signing headers of one request into its AuthInfo's headers: AWS Signature Version 4
 * (service s3, region us-east-1) for auth type V4, AWS Signature Version 2 for V2.
 */
public class AuthContext {
    /**
     * Region and service are fixed, so every V4 credential scope ends in
     * us-east-1/s3/aws4_request.
     */
    private static final String REGION = "us-east-1";
    private static final String SERVICE = "s3";
    /**
     * Lists the headers in the same lowercase, sorted order as the canonical header block built in
     * signV4; the two must match.
     */
    private static final String SIGNED_HEADERS = "host;x-amz-content-sha256;x-amz-date";

    private boolean v4;

    public AuthContext(String authType) {
        // Upper-casing makes the check case-insensitive, so "v4" and "V4" both select V4; a null
        // type throws NullPointerException.
        String type = authType.toUpperCase(Locale.ROOT);
        if (!"V4".equals(type) && !"V2".equals(type)) {
            throw new IllegalArgumentException("Unsupported auth type " + authType + ", use V4 or V2");
        }
        this.v4 = "V4".equals(type);
    }

    public void auth(AuthInfo info) {
        URI uri = URI.create(info.url);
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        // One timestamp feeds both the date header and the signature so the two always agree.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        if (v4) {
            signV4(info, uri, path, now);
        } else {
            signV2(info, path, now);
        }
    }

    private void signV4(AuthInfo info, URI uri, String path, ZonedDateTime now) {
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        String amzDate = now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        // The first eight characters of the yyyyMMdd'T'HHmmss'Z' stamp are the date used in the
        // scope and the key chain.
        String day = amzDate.substring(0, 8);
        // A request without a body is hashed as zero bytes, giving the SHA-256 of empty input.
        String payloadHash = DigestUtils.sha256Hex(info.payload == null ? new byte[0] : info.payload);
        // The lines are method, path, an empty query string line, the three headers, a blank line
        // ending the header block, the signed header names and the payload hash.
        String canonicalRequest = info.method + "\n" + path + "\n\n" + "host:" + host + "\n"
                + "x-amz-content-sha256:" + payloadHash + "\n" + "x-amz-date:" + amzDate + "\n\n"
                + SIGNED_HEADERS + "\n" + payloadHash;
        String scope = day + "/" + REGION + "/" + SERVICE + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + DigestUtils.sha256Hex(canonicalRequest);
        // The signing key is chained from the secret through day, region, service and terminator;
        // the last round signs the string to sign and leaves the signature in key.
        byte[] key = ("AWS4" + info.secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {day, REGION, SERVICE, "aws4_request", stringToSign}) {
            key = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmac(part);
        }
        info.headers.put("x-amz-date", amzDate);
        info.headers.put("x-amz-content-sha256", payloadHash);
        // The signature is the final HMAC from the loop as lowercase hex.
        info.headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + info.accessKey + "/" + scope
                + ", SignedHeaders=" + SIGNED_HEADERS + ", Signature=" + Hex.encodeHexString(key));
    }

    private void signV2(AuthInfo info, String path, ZonedDateTime now) {
        // Locale.US keeps day and month names in English whatever the default locale.
        String date = now.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US));
        // Method, Content-MD5 (empty), Content-Type (empty), Date and the resource path.
        String stringToSign = info.method + "\n\n\n" + date + "\n" + path;
        byte[] signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, info.secretKey).hmac(stringToSign);
        info.headers.put("Date", date);
        info.headers.put("Authorization", "AWS " + info.accessKey + ":" + Base64.encodeBase64String(signature));
    }
}
