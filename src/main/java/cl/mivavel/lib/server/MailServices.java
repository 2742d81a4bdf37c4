package cl.mivavel.lib.server;

/**
 * Interface providing services for sending emails.
 * <p>
 * This interface allows for sending emails with optional titles and content.
 * </p>
 */
public interface MailServices {

	/**
	 * Sends an email with the specified subject and text, using the default mail session.
	 *
	 * @param subject the subject of the email
	 * @param text the text of the email
	 * @throws Exception if an error occurs during sending
	 */
	public void sendMail(String subject, String text) throws Exception;

	/**
	 * Sends an email with the specified subject and text, using the named mail session.
	 *
	 * @param sessionName the name of the mail session
	 * @param subject the subject of the email
	 * @param text the text of the email
	 * @throws Exception if an error occurs during sending
	 */
	public void sendMail(String sessionName, String subject, String text) throws Exception;
}
