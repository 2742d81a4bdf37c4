/*
 * Unchecked exception for codec failures that carries an integer error code next to the usual
 * message and cause. Every constructor sets the code, and the four without a code argument set it
 * to zero, so zero is what getErrorCode returns when no code was given.
 */
package cl.mivavel.lib.channel;

public class CodecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CodecException() {
        super();
        this.errorCode = 0;
    }

    public CodecException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public CodecException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    /**
     * Final and assigned in each constructor, so the code cannot change after the exception is
     * built.
     */
    private final int errorCode;

    public CodecException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public CodecException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CodecException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public CodecException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

}
