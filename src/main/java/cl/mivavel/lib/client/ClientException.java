/*
 * Unchecked exception for client failures that can carry a separate user-facing message and a
 * non-negative error code besides the usual message and cause. throwOnError turns a reply with a
 * negative status into one of these, using the reply's text, its "userMessage" field and the
 * status as the code.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;

public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Text meant for end users, kept apart from the exception message; null unless a constructor
     * takes it.
     */
    private final String userMessage;
    /**
     * Stored as the absolute value of the given code, 0 when none is given. Example: -12 becomes
     * 12. Negating Integer.MIN_VALUE overflows, so that one input stays negative.
     */
    private final int errorCode;

    public ClientException() {
        super();
        this.userMessage = null;
        this.errorCode = 0;
    }

    public ClientException(String message) {
        super(message);
        this.userMessage = null;
        this.errorCode = 0;
    }

    public ClientException(Throwable cause) {
        super(cause);
        this.userMessage = null;
        this.errorCode = 0;
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
        this.userMessage = null;
        this.errorCode = 0;
    }

    public ClientException(int errorCode) {
        super();
        this.userMessage = null;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public ClientException(String message, int errorCode) {
        super(message);
        this.userMessage = null;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public ClientException(int errorCode, Throwable cause) {
        super(cause);
        this.userMessage = null;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public ClientException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.userMessage = null;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public ClientException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
        this.errorCode = 0;
    }

    public ClientException(String message, String userMessage, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.errorCode = 0;
    }

    public ClientException(String message, String userMessage, int errorCode) {
        super(message);
        this.userMessage = userMessage;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public ClientException(String message, String userMessage, int errorCode, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.errorCode = ((errorCode >= 0) ? errorCode : -errorCode);
    }

    public String getUserMessage() {
        return this.userMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Passes a reply with status 0 or above back unchanged so calls can be chained. Example:
     * status -12 with text "denied" throws with message "denied", the reply's "userMessage" text
     * and errorCode 12.
     */
    public static Message throwOnError(Message message) {
        int status;
        if (message == null) {
            // A null reply throws as well instead of returning.
            throw new ClientException("message is null");
        }
        if ((status = message.getStatus()) >= 0) {
            return message;
        }
        throw new ClientException(message.getText(), message.getText("userMessage"), status);
    }

}
