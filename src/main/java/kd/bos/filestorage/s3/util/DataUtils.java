/*
 * Reads a stream to its end into one byte array held fully in memory; the stream is left open.
 */
package kd.bos.filestorage.s3.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DataUtils {
    public static byte[] inputStreamToBytes(InputStream input) throws IOException {
        return IOUtils.toByteArray(input);
    }
}
