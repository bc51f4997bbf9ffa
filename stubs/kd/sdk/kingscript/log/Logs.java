// Stand-in of the platform API: the slf4j logger of the calling class.
package kd.sdk.kingscript.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logs {
    public static Logger getLogger() {
        return LoggerFactory.getLogger(new Throwable().getStackTrace()[1].getClassName());
    }
}
