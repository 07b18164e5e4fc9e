/*
 * Walks an S3Client through a fixed sequence against a live server and prints each result. It
 * creates two buckets, lists buckets and uploads two objects, one of them with a
 * Content-Disposition header. It then checks existence, downloads one object into a buffer and
 * reads the other as a stream, and finally removes one object. The buckets are left in place on
 * the server.
 */
package kd.bos.filestorage.s3.s3client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs each job of S3Client in turn against an S3-compatible server and prints what came back.
 * Arguments: endpoint, auth type (V4 or V2), access key, secret key.
 */
public class S3ClientExample {
    public static void main(String[] args) throws Exception {
        // The constructor takes the auth type first and the endpoint fourth, so args[0] is passed
        // last among the strings; try-with-resources closes the client.
        try (S3Client client = new S3Client(args[1], args[2], args[3], args[0], 5000, 30000)) {
            // The lower-cased auth type plus the current millis make bucket names new on each run,
            // so reruns don't meet existing buckets.
            String suffix = args[1].toLowerCase() + "-" + System.currentTimeMillis();
            String docs = "docs-" + suffix;
            String logs = "logs-" + suffix;
            client.createBucket(docs);
            client.createBucket(logs);
            System.out.println("createBucket: " + docs + ", " + logs);
            System.out.println("listBuckets: " + client.listBuckets());
            client.putObject(new ByteArrayInputStream("hello from S3Client".getBytes(StandardCharsets.UTF_8)),
                    docs, "hello.txt", null);
            client.putObject(new ByteArrayInputStream("id,name;1,report".getBytes(StandardCharsets.UTF_8)),
                    docs, "report.csv", Map.of("Content-Disposition", "attachment; filename=report.csv"));
            System.out.println("putObject: hello.txt, report.csv (with Content-Disposition)");
            System.out.println("exists hello.txt: " + client.exists(docs, "hello.txt"));
            // A key that was never uploaded should print false.
            System.out.println("exists missing.txt: " + client.exists(docs, "missing.txt"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.getObject(docs, "hello.txt", out);
            System.out.println("getObject hello.txt: " + out.toString(StandardCharsets.UTF_8));
            try (InputStream in = client.getS3ObjectAsStream(docs, "report.csv")) {
                System.out.println("getS3ObjectAsStream report.csv: "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            client.removeObject(docs, "hello.txt");
            // Prints false once the removal has taken effect.
            System.out.println("removeObject hello.txt; exists hello.txt: " + client.exists(docs, "hello.txt"));
        }
    }
}
