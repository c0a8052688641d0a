package br.com.bramevio.mail.reader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search e-mail's for attachments
 *
 */
public class MailReader {

	public static Logger LOGGER = LoggerFactory.getLogger(MailReader.class);
	
	private static final String DEFAULT_FOLDER = "inbox";
	
	private static final String DEFAULT_PROTOCOL = "imap";
	
	private String email;
	
	private String password;
	
	private String host;
	
	private String folder;
	
	private String protocol;
	
	private SearchTerm searchTerm;
	

	public MailReader(String email, String password, String host, String folder, String protocol){
		this.email = email;
		this.password = password;
		this.host = host;
		this.folder = folder;
		this.protocol = protocol;
	}
	
	/**
	 * Construct a new reader
	 * @param email user mail
	 * @param password user's password
	 * @param host host to search
	 * @param folder folder to search
	 */
	public MailReader(String email, String password, String host, String folder){
		this(email, password, host, folder, DEFAULT_PROTOCOL);
	}
	
	/**Construct a new reader in default folder -  inbox
	 * @param email user mail
	 * @param password user's password
	 * @param host host to search
	 */
	public MailReader(String email, String password, String host){
		this(email, password, host, DEFAULT_FOLDER, DEFAULT_PROTOCOL);
	}
	

	/**
	 * Sets the time interval to search in emails
	 * @param start start data to search
	 * @param end final date to search
	 * @return a Mail reader instance
	 */
	public MailReader setTimeInterval(Date start, Date end){
		// Both bounds are inclusive. Each call replaces the previous term, so the last interval
		// set wins.
		SearchTerm olderThan = new ReceivedDateTerm(ComparisonTerm.LE, end);
		SearchTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GE, start);
		searchTerm = new AndTerm(olderThan, newerThan);
		return this;
	}
	
	public MailReader setSince(Date date){
		// The end date is fixed when this method is called, not when read runs, so mail arriving
		// in between is excluded.
		return setTimeInterval(date, new Date());
	}
	
	/**
	 * Start reading process in mail
	 * @return a list of all files downloaded
	 */
	public List<File> read(){
		
		List<File> files = new ArrayList<File>();
		
		Properties properties = new Properties();
				
		properties.setProperty("mail.store.protocol", protocol);
		
		Store store = null;
		try {
			Session session = Session.getInstance(properties, null);
			store = session.getStore();
			store.connect(host, email, password);
			Folder inbox = store.getFolder(folder);
			inbox.open(Folder.READ_ONLY);
			Message[] messages = null;
			// When no interval has been set, every message in the folder is processed.
			if(searchTerm != null){
				messages = inbox.search(searchTerm);
			}else{
				messages = inbox.getMessages();
			}
			File file = null;
			for (Message message : messages) {
				// Only multipart messages are scanned; a single-part message is skipped even if it
				// carries a file, and nested multiparts are not descended into.
				if (message.getContent() instanceof Multipart) {
					Multipart multipart = (Multipart) message.getContent();
					for (int i = 0; i < multipart.getCount(); i++) {
						// This cast assumes every body part is a MimeBodyPart, which saveFile
						// requires.
						MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
						if (isXMLAttachament(part)){
							// keep only the base name so the attachment cannot escape the working directory
							file = new File(new File(part.getFileName()).getName());
							part.saveFile(file);
							// Two attachments with the same base name overwrite each other on
							// disk, and the list then holds the same path twice.
							files.add(file);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole read, and the method still returns the files saved before
			// it.
			e.printStackTrace();
		} finally {
			try {
				if (store != null) store.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		
		return files;
	}
	
	
	private boolean isXMLAttachament(Part part) throws MessagingException{
		// Parts with no disposition, such as the message text, or with no file name are rejected.
		// Both the "attachment" check and the ".xml" extension check ignore case.
		if(part.getDisposition() == null) return false;
		if(!part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT)) return false;
		if(part.getFileName() == null || !part.getFileName().toLowerCase().endsWith(".xml")) return false;
		return true;
	}
}
