/*
 * Unchecked exception whose message reads code, colon, text, such as "fileserviceException:
 * Forbidden".
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(BosErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
