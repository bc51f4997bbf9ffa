// Stand-in of the platform API: a business error.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode) {
        super(null, errorCode);
    }
}
