/*
 * One-method logging interface, so a method reference can implement it.
 */
package kd.bos.logging;

public interface Log {
    void error(String message);
}
