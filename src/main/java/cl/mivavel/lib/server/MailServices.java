package cl.mivavel.lib.server;

/**
 * Interface providing services for sending emails.
 * <p>
 * This interface allows for sending emails with optional titles and content.
 * </p>
 */
public interface MailServices {

	/**
	 * Sends an email with the specified content.
	 *
	 * @param to the recipient of the email
	 * @param content the content of the email
	 * @throws Exception if an error occurs during sending
	 */
	public void sendMail(String to, String content) throws Exception;

	/**
	 * Sends an email with the specified title and content.
	 *
	 * @param to the recipient of the email
	 * @param title the title of the email
	 * @param content the content of the email
	 * @throws Exception if an error occurs during sending
	 */
	public void sendMail(String to, String title, String content) throws Exception;
}
