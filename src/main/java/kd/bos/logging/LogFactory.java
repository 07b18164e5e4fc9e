/*
 * Backs each Log with a java.util.logging logger named after the class, reporting at SEVERE.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::severe;
    }
}
