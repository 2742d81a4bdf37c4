package cl.mivavel.lib.server;

/**
 * The {@code ReplyTimeoutException} class is a specialized subclass of {@link ServiceException}
 * that represents an error when a request times out, i.e. no reply was received. It provides
 * constructors to create exceptions with detailed messages, user messages, causes, and error codes
 * related to timeout scenarios.
 *
 * <p>This class centralizes timeout-related error handling and assigns a consistent error code
 * ({@code TIMEOUT}) for identifying such scenarios.</p>
 */
public final class ReplyTimeoutException extends ServiceException {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The error code associated with reply timeout exceptions.
	 */
	public static final int TIMEOUT = 98;

	// ******************************************************************************************
    // Constructors
    // ******************************************************************************************

	/**
	 * Constructs a new {@code ReplyTimeoutException} with the default timeout error code.
	 */
    public ReplyTimeoutException() {
        // Every constructor fixes the error code at 98, so callers can tell timeouts from other
        // service failures by the code alone.
        super(TIMEOUT);
    }

    /**
     * Constructs a new {@code ReplyTimeoutException} with the specified detailed message.
     *
     * @param message the detail message
     */
    public ReplyTimeoutException(String message) {
        // The message goes first and the code second, matching the ServiceException constructor
        // that takes a message and a status.
        super(message, TIMEOUT);
    }

    /**
     * Constructs a new {@code ReplyTimeoutException} with the specified cause.
     *
     * @param cause the cause of the exception
     */
    public ReplyTimeoutException(Throwable cause) {
        super(TIMEOUT, cause);
    }

    /**
     * Constructs a new {@code ReplyTimeoutException} with the specified detailed message and cause.
     *
     * @param message the detail message
     * @param cause the cause of the exception
     */
    public ReplyTimeoutException(String message, Throwable cause) {
        super(message, TIMEOUT, cause);
    }

    /**
     * Constructs a new {@code ReplyTimeoutException} with the specified detail message and user message.
     *
     * @param message the detail message
     * @param userMessage the user-friendly error message
     */
    public ReplyTimeoutException(String message, String userMessage) {
        // ServiceException(String, String) would set code 0, so the three-argument form is used to
        // keep the timeout code.
        super(message, userMessage, TIMEOUT);
    }

    /**
     * Constructs a new {@code ReplyTimeoutException} with the specified detail message, user message, and cause.
     *
     * @param message the detail message
     * @param userMessage the user-friendly error message
     * @param cause the cause of the exception
     */
    public ReplyTimeoutException(String message, String userMessage, Throwable cause) {
        super(message, userMessage, TIMEOUT, cause);
    }
}
