package cl.mivavel.lib.server;

/**
 * The {@code ServerException} class is the unchecked exception of the server channel and its
 * services.
 */
public class ServerException extends RuntimeException {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new {@code ServerException} with no detail message.
	 */
	public ServerException() {
		// Being a RuntimeException, it needs no throws clause in the methods and lambdas that
		// raise it.
		super();
	}

	/**
	 * Constructs a new {@code ServerException} with the specified detail message.
	 *
	 * @param message the detail message.
	 */
	public ServerException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code ServerException} with the specified cause.
	 *
	 * @param cause the cause.
	 */
	public ServerException(Throwable cause) {
		// With only a cause, the detail message becomes the cause's toString(), or null when the
		// cause is null.
		super(cause);
	}

	/**
	 * Constructs a new {@code ServerException} with the specified detail message and cause.
	 *
	 * @param message the detail message.
	 * @param cause the cause.
	 */
	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
