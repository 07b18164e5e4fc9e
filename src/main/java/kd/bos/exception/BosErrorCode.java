/*
 * Error codes carried by KDException; one code, for file service failures.
 */
package kd.bos.exception;

public enum BosErrorCode {
    fileserviceException
}
