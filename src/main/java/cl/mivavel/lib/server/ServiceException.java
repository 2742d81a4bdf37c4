package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

/**
 * The {@code ServiceException} class is a specialized subclass of {@link ServerException}
 * intended to represent errors that occur in the state of a request sent to the service.
 * It adds fields to include a user's friendly message and a status code that represents
 * an arbitrary category.
 */
public class ServiceException extends ServerException {
    
	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Additional furnished data communicated to the caller
     */
    private final String userMessage;

    /**
     * Custom status value associated with the exception for identifying
     * the type of error or situation.
     */
    private final int errorCode;

    // ******************************************************************************************
    // Constructors
    // ******************************************************************************************

    /**
     * Constructs a new {@code ServiceException} with no detail message and no custom error code.
     */
    public ServiceException() {
        // Errors built without a status carry code 0, which sendErrorReply maps to the generic
        // status -1.
        super();
        userMessage = null;
        errorCode = 0; // Default code representing no specific error
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detailed message.
     *
     * @param message the detail message
     */
    public ServiceException(String message) {
        super(message);
        userMessage = null;
        errorCode = 0;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified cause.
     *
     * @param cause the cause of the exception
     */
    public ServiceException(Throwable cause) {
        super(cause);
        userMessage = null;
        errorCode = 0;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detailed message and cause.
     *
     * @param message the detail message
     * @param cause   the cause of the exception
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
        userMessage = null;
        errorCode = 0;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified error code.
     *
     * @param status the custom status code for this exception
     */
    public ServiceException(int status) {
        super();
        userMessage = null;
        // The code is stored as a positive value, so a reply status of -98 and a code of 98 give
        // the same error code.
        errorCode = status >= 0 ? status : -status;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message and error code.
     *
     * @param message the detail message
     * @param status  the custom status code for this exception
     */
    public ServiceException(String message, int status) {
        super(message);
        userMessage = null;
        errorCode = status >= 0 ? status : -status;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified cause and error code.
     *
     * @param status the custom status code for this exception
     * @param cause  the cause of the exception
     */
    public ServiceException(int status, Throwable cause) {
        super(cause);
        userMessage = null;
        errorCode = status >= 0 ? status : -status;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message, error code, and cause.
     *
     * @param message the detail message
     * @param status  the custom status code for this exception
     * @param cause   the cause of the exception
     */
    public ServiceException(String message, int status, Throwable cause) {
        super(message, cause);
        userMessage = null;
        errorCode = status >= 0 ? status : -status;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message and custom user message.
     *
     * @param message   the detail message
     * @param userMessage a custom message intended for the user
     */
    public ServiceException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
        this.errorCode = 0;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message, user message, and cause.
     *
     * @param message   the detail message
     * @param userMessage a custom message intended for the user
     * @param cause     the cause of the exception
     */
    public ServiceException(String message, String userMessage, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.errorCode = 0;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message, user message, and error code.
     *
     * @param message   the detail message
     * @param userMessage a custom message intended for the user
     * @param status    the custom status code for this exception
     */
    public ServiceException(String message, String userMessage, int status) {
        super(message);
        this.userMessage = userMessage;
        // Keeping the code positive lets sendErrorReply negate it back into a reply status.
        this.errorCode = status >= 0 ? status : -status;
    }

    /**
     * Constructs a new {@code ServiceException} with the specified detail message, user message, error code, and cause.
     *
     * @param message   the detail message
     * @param userMessage a custom message intended for the user
     * @param status    the custom status code for this exception
     * @param cause     the cause of the exception
     */
    public ServiceException(String message, String userMessage, int status, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.errorCode = status >= 0 ? status : -status;
    }

    // ******************************************************************************************
    // Getter Methods
    // ******************************************************************************************

    /**
     * Returns the custom message intended for the user related to the error.
     *
     * @return the user message, or {@code null} if none was set
     */
    public String getUserMessage() {
        return userMessage;
    }

    /**
     * Returns the custom status associated with this exception, useful for identifying the type of error.
     *
     * @return the error code, or {@code 0} if no custom code was set
     */
    public int getErrorCode() {
        return errorCode;
    }

    // ******************************************************************************************
    // Static Utility Methods
    // ******************************************************************************************

    /**
     * Throws a {@code ServiceException} if the given message indicates an error, i.e. the message's
     * status is below zero, so the forwarded information can be handled by standard exception handling procedures.
     * Otherwise, it returns the same message.
     *
     * @param message the message to inspect
     * @return the same message if it doesn't contain an error
     * @throws ServiceException if the message is null or its status is less than zero
     */
    public static Message throwOnError(Message message) {
        if (message == null) {
            throw new ServiceException("message is null");
        }

        // Negative statuses are errors; 0 and positive values are returned as success.
        int stat = message.getStatus();

        if (stat >= 0) {
            // If the message status indicates success or no specific error, return the message
            return message;
        }
        // Otherwise, construct and throw a new ServiceException based on the message details
        String user = message.getText("userMessage");

        // The negative status is stored as its absolute value, e.g. -98 becomes error code 98, and
        // the user message field travels with it.
        throw new ServiceException(message.getText(), user, stat);
    }
}
