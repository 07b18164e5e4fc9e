/*
 * Starts one S3Proxy for the whole class and points a fresh S3Client at it for each call. The same
 * in-memory blob store backs the proxy and is held in a field. Tests use it to seed objects and to
 * check results directly, so each test exercises S3Client on one side only. Each test uses its own
 * bucket names because the store is shared across all tests. One test instead runs a bare socket
 * server to watch how the connection is handled after an error response.
 */
package kd.bos.filestorage.s3.s3client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import kd.bos.exception.KDException;

import org.dom4j.DocumentException;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs S3Client against an in-process S3Proxy on 127.0.0.1, set up from the project's s3proxy.properties
 * (in-memory store, V2 or V4 signatures checked) on a free port.
 */
class S3ClientTest {
    /**
     * 70 KiB filled once from seed 7, so the content is identical on every run; tests only read
     * it.
     */
    private static final byte[] DATA = new byte[70 * 1024];

    private static Properties props = new Properties();
    private static BlobStore blobStore;
    private static S3Proxy s3Proxy;

    @BeforeAll
    static void startServer() throws Exception {
        new Random(7).nextBytes(DATA);
        // Resolved against the working directory, so the tests must run from the project root;
        // identity and credential come from this file.
        try (InputStream in = Files.newInputStream(Paths.get("s3proxy.properties"))) {
            props.load(in);
        }
        // Port 0 replaces the file's endpoint so the system picks a free port, which getPort
        // reports later.
        props.setProperty("s3proxy.endpoint", "http://127.0.0.1:0");
        // The jclouds "transient" provider keeps blobs in memory for the life of the class.
        blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        s3Proxy = S3Proxy.Builder.fromProperties(props).blobStore(blobStore).build();
        s3Proxy.start();
        // Polls every 10 ms until the proxy reports STARTED, so no test connects before it
        // listens.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        s3Proxy.stop();
    }

    /**
     * The secret is a parameter so refusal tests can pair the valid identity with a wrong key.
     */
    private static S3Client client(String authType, String secretKey) {
        return new S3Client(authType, props.getProperty("s3proxy.identity"), secretKey,
                "http://127.0.0.1:" + s3Proxy.getPort(), 5000, 5000);
    }

    private static S3Client client() {
        return client("V4", props.getProperty("s3proxy.credential"));
    }

    /**
     * Writes straight into the store, so read tests don't depend on S3Client's own upload path.
     */
    private static void putBlob(String bucket, String key) {
        blobStore.createContainerInLocation(null, bucket);
        blobStore.putBlob(bucket, blobStore.blobBuilder(key).payload(DATA).build());
    }

    @Test
    void listBucketsReturnsCreatedBuckets() throws Exception {
        client().createBucket("list-a");
        client().createBucket("list-b");
        // containsAll rather than equality, since other tests add buckets to the same store in no
        // fixed order.
        assertTrue(client().listBuckets().containsAll(List.of("list-a", "list-b")));
    }

    @Test
    void putObjectStoresBodyAndMetadata() throws Exception {
        blobStore.createContainerInLocation(null, "put");
        client().putObject(new ByteArrayInputStream(DATA), "put", "a.bin",
                Map.of("Content-Disposition", "attachment; filename=a.bin"));
        // Reads back through the store, not the client, to confirm what the server actually kept.
        try (InputStream in = blobStore.getBlob("put", "a.bin").getPayload().openStream()) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        assertEquals("attachment; filename=a.bin",
                blobStore.blobMetadata("put", "a.bin").getContentMetadata().getContentDisposition());
    }

    @Test
    void getObjectWritesWholeBody() throws Exception {
        putBlob("get", "a.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client().getObject("get", "a.bin", out);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    void getS3ObjectAsStreamReturnsWholeBody() throws Exception {
        putBlob("stream", "a.bin");
        try (InputStream in = client().getS3ObjectAsStream("stream", "a.bin")) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
    }

    @Test
    void existsAndRemoveObject() throws Exception {
        putBlob("remove", "a.bin");
        assertTrue(client().exists("remove", "a.bin"));
        assertFalse(client().exists("remove", "absent.bin"));
        client().removeObject("remove", "a.bin");
        assertFalse(blobStore.blobExists("remove", "a.bin"));
        assertFalse(client().exists("remove", "a.bin"));
    }

    @Test
    void v2SignedClientRunsJobs() throws Exception {
        // The lower-case "v2" is expected to be accepted the same as "V2".
        S3Client v2 = client("v2", props.getProperty("s3proxy.credential"));
        v2.createBucket("v2-bucket");
        v2.putObject(new ByteArrayInputStream(DATA), "v2-bucket", "a.bin", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        v2.getObject("v2-bucket", "a.bin", out);
        assertArrayEquals(DATA, out.toByteArray());
        assertTrue(v2.listBuckets().contains("v2-bucket"));
    }

    @Test
    void wrongSecretIsRefusedWithReason() {
        S3Client wrong = client("V4", "wrong-secret");
        KDException e = assertThrows(KDException.class, () -> wrong.createBucket("refused"));
        // The exception message is expected to carry the server's status text.
        assertTrue(e.getMessage().contains("Forbidden"), e.getMessage());
        // The refused request must leave no bucket behind on the server.
        assertFalse(blobStore.containerExists("refused"));
        assertThrows(KDException.class, wrong::listBuckets);
        // exists answers false on 404 only; a 403 throws.
        putBlob("forbidden", "a.bin");
        // The object exists, so a failure here can only come from the signature, not from a 404.
        assertThrows(KDException.class, () -> wrong.exists("forbidden", "a.bin"));
    }

    @Test
    void missingObjectBecomesKDException() {
        // The bucket exists but the key does not, so the error is for a missing object.
        blobStore.createContainerInLocation(null, "missing");
        KDException e = assertThrows(KDException.class,
                () -> client().getObject("missing", "a.bin", new ByteArrayOutputStream()));
        assertTrue(e.getMessage().contains("Not Found"), e.getMessage());
        assertThrows(KDException.class, () -> client().getS3ObjectAsStream("missing", "a.bin"));
    }

    @Test
    void getS3ObjectAsStreamClosesConnectionOnError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Answers one request with a 404 and a body, then waits for the client to close the connection.
            CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000);
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Skips request lines up to the blank line that ends the HTTP headers.
                    while (!in.readLine().isEmpty()) {
                        continue;
                    }
                    // Content-Length 9 matches the nine bytes of "Not Found".
                    socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nNot Found"
                            .getBytes(StandardCharsets.US_ASCII));
                    // Returns -1 only once the client closes its side; otherwise the 3000 ms
                    // timeout throws and get() fails.
                    return in.read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // Any credentials do here, because this server never checks signatures.
            S3Client s3Client = new S3Client("V4", "id", "secret", "http://127.0.0.1:" + server.getLocalPort(),
                    5000, 5000);
            assertThrows(KDException.class, () -> s3Client.getS3ObjectAsStream("missing", "a.bin"));
            // A -1 shows that the client closed the connection after the error instead of leaving
            // it open.
            assertEquals(-1, afterAnswer.get());
        }
    }

    @Test
    void unknownAuthTypeIsRefused() {
        // An unknown type fails when the client is built, before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> client("V3", "secret"));
    }

    @Test
    void getBucketsFromXmlSkipsIncompleteEntries() throws Exception {
        // A root element with no Buckets gives an empty list rather than an error.
        assertEquals(List.of(), S3Client.getBucketsFromXml("<ListAllMyBucketsResult/>"));
        // A Bucket element without a Name is skipped; only "b" is returned.
        assertEquals(List.of("b"), S3Client.getBucketsFromXml(
                "<ListAllMyBucketsResult><Buckets><Bucket/><Bucket><Name>b</Name></Bucket></Buckets>"
                        + "</ListAllMyBucketsResult>"));
        // A document that declares an external entity must throw DocumentException instead of
        // pulling in the file's content.
        assertThrows(DocumentException.class, () -> S3Client.getBucketsFromXml(
                "<!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><r>&x;</r>"));
    }
}
