package br.com.bramevio.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Reads a mailbox of GreenMail's IMAP on 127.0.0.1:143, the standard port that MailReader connects to.
 */
public class MailReaderTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));

	@Test
	public void readSavesOnlyTheXmlAttachmentsOfTheMessagesInTheInterval() throws Exception {
		GreenMailUser user = greenMail.setUser("dest@example.com", "dest@example.com", "secret");
		// Marked as an attachment but given no file name, so read has to pass over it.
		MimeBodyPart nameless = new MimeBodyPart();
		nameless.setText("sem nome");
		nameless.setDisposition(Part.ATTACHMENT);
		// deliver places messages directly in the mailbox without SMTP, so no Session is needed to
		// build them.
		MimeMessage withoutName = new MimeMessage((Session) null);
		withoutName.setContent(new MimeMultipart(nameless));
		user.deliver(withoutName);
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(attachment("nota.xml", "<nfe>123</nfe>"));
		multipart.addBodyPart(attachment("nota.pdf", "pdf"));
		MimeMessage withFiles = new MimeMessage((Session) null);
		withFiles.setContent(multipart);
		user.deliver(withFiles);
		MimeMessage text = new MimeMessage((Session) null);
		text.setText("sem anexo");
		user.deliver(text);

		// A relative path, so it names the file in the working directory where read is expected to
		// write.
		File xml = new File("nota.xml");
		try {
			List<File> files = new MailReader("dest@example.com", "secret", "127.0.0.1").read();
			// Comparing with a one-element list proves the PDF and the nameless part were not
			// saved.
			assertEquals(Collections.singletonList(xml), files);
			assertEquals("<nfe>123</nfe>", new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));

			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. The interval runs from
			// Date(0) to one day ago, so it excludes messages delivered moments earlier.
			Date yesterday = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
			assertTrue(new MailReader("dest@example.com", "secret", "127.0.0.1")
					.setTimeInterval(new Date(0), yesterday).read().isEmpty());
		} finally {
			xml.delete();
		}
	}

	private static MimeBodyPart attachment(String name, String content) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		// The text becomes the attachment's content, here the exact bytes later read back from
		// nota.xml.
		part.setText(content);
		part.setFileName(name);
		return part;
	}
}
