/*
 * Builds one MIME e-mail with JavaMail and sends it. sendMail picks a layout from the body's first
 * ';' field. The "emailnfe" and "emailnfse" types fill an HTML template from template.properties
 * with body fields 1 to 5. Any other body is sent as given, with inline images and a signature
 * image added. Every path builds a session from the same Properties, sets the recipients through
 * getAdresses and the sender from mail.from and mail.personal, and puts the HTML part, inline
 * parts and attachments into one multipart. It then sends, logs, and returns 0 or 2.
 */
package br.com.bramevio.mail.helper;

import br.com.bramevio.mail.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe Helper responsavel pelo envio de e-mails.
 */
public class MailSender {

    private final static Logger LOGGER = LoggerFactory.getLogger(MailSender.class);
    /**
     * Compared without regard to case against the first ';' field of the body.
     */
    private final static String NFE = "emailnfe";
    private final static String NFSE = "emailnfse";

    /**
     * Picks the message layout from the body's first ';' field and builds the MIME message.
     * Returns 0 when the message was sent and 2 on any failure, so the caller can pass it straight
     * to System.exit.
     */
    public static int sendMail(String[] to, String[] cc, String[] cco, String[] filenames, String[] imagenames,
            String subject, String body, Properties properties) {


        // Verifica E-mail NFe
        String tipo = null;
        // The body is only checked for a type when attachments were given. With no attachments, a
        // body beginning "emailnfe;" goes to the generic path and is sent word for word.
        if (filenames != null) {

            // A body with no ';' gives a single field, which picks a template only if the whole
            // body equals a type name.
            String[] parts = body.split(";");
            tipo = parts[0];

            if (tipo.equalsIgnoreCase(NFE)) {
                return sendMailNFe(to, cc, cco, filenames, imagenames, subject, body, properties);
            } else if (tipo.equalsIgnoreCase(NFSE)) {
                return sendMailNFSe(to, cc, cco, filenames, imagenames, subject, body, properties);
            } else {
                return sendMailGeneric(to, cc, cco, filenames, imagenames, subject, body, properties);
            }
        } else {
            return sendMailGeneric(to, cc, cco, filenames, imagenames, subject, body, properties);
        }
    }

    /**
     * Sends the body itself as HTML, then adds the numbered inline images, the signature image and
     * the attachments.
     */
    private static int sendMailGeneric(String[] to, String[] cc, String[] cco, String[] filenames, String[] imagenames,
            String subject, String body, Properties properties) {

        try {
            // Cria o objeto da mensagem
            MimeMessage message = new MimeMessage(generateSession(properties));
            message.setSubject(subject, "UTF-8");

            // endereço do destinatario
            message.setRecipients(Message.RecipientType.TO, getAdresses(to));

            // endereço do CC
            if (cc != null && cc.length > 0) {
                message.setRecipients(Message.RecipientType.CC, getAdresses(cc));
            }

            // endereço do CCo
            if (cco != null && cco.length > 0) {
                message.setRecipients(Message.RecipientType.BCC, getAdresses(cco));
            }

            // endereço do remetente
            message.setFrom(
                    new InternetAddress(properties.getProperty("mail.from"), properties.getProperty("mail.personal")));


            MimeBodyPart messageFile = null;
            Multipart multiPart = new MimeMultipart();


            BodyPart htmlPart = new MimeBodyPart();

            // monta o corpo da mensagem de e-mail
            StringBuilder html = new StringBuilder();
            html.append(body);

            String caminhoImagem = properties.getProperty("mail.imagem.embedded");
            if (!Utils.isNullOrEmpty(caminhoImagem)) {
                // The cid tag is added whenever the property is set. The image part with the
                // matching Content-ID <assinatura> is added further down only if that file exists.
                html.append("<br><img src=\"cid:assinatura\">");
            }

            body = html.toString();

            // adiciona o corpo
            htmlPart.setContent(body, "text/html; charset=utf-8");

            multiPart.addBodyPart(htmlPart);
            // The message keeps this same Multipart object, so parts added later still go out. The
            // attachments loop relies on this and never calls setContent again.
            message.setContent(multiPart);

            // Inclui imagens caso exista
            int contador = 0;
            if (imagenames != null && imagenames.length > 0) {

                for (String imagename : imagenames) {

                    if (imagename.isEmpty()) {
                        // An empty entry falls back to empty.gif in the working directory. If that
                        // file is absent, the entry adds no part.
                        imagename = "empty.gif";
                    }

                    File fileImage = new File(imagename);

                    // The counter grows for every entry, even one whose file is missing, so the
                    // n-th name always gets <image_n>. With "a.png;x.png;c.png" and x.png missing,
                    // c.png still gets cid:image_3.
                    contador = contador + 1;

                    StringBuilder imagem_add = new StringBuilder();
                    imagem_add.append("<image_");
                    imagem_add.append(contador);
                    imagem_add.append(">");

                    if (fileImage.exists()) {

                        htmlPart = new MimeBodyPart();

                        DataSource fds = new FileDataSource(imagename);
                        htmlPart.setDataHandler(new DataHandler(fds));
                        htmlPart.setHeader("Content-ID", imagem_add.toString());

                        // agora inclui as partes
                        multiPart.addBodyPart(htmlPart);
                        message.setContent(multiPart);
                    }
                }
            }

            // Inclui a imagem caso exista
            File emailImage = Utils.isNullOrEmpty(caminhoImagem) ? null : new File(caminhoImagem);

            if (emailImage != null && emailImage.exists()) {

                htmlPart = new MimeBodyPart();

                DataSource fds = new FileDataSource(caminhoImagem);
                htmlPart.setDataHandler(new DataHandler(fds));
                htmlPart.setHeader("Content-ID", "<assinatura>");

                // agora inclui as partes
                multiPart.addBodyPart(htmlPart);
                message.setContent(multiPart);
            }

            // pre-para os arquivos para serem anexados
            if (filenames != null && filenames.length > 0) {

                for (String filename : filenames) {

                    // Unlike the images, attachment paths are not checked here. A file that cannot
                    // be read raises an exception while the message is sent, and the method
                    // returns 2.
                    FileDataSource fileDataSource = new FileDataSource(filename);

                    messageFile = new MimeBodyPart();

                    messageFile.setDataHandler(new DataHandler(fileDataSource));
                    // getName gives only the last path element. B-encoding it as UTF-8 keeps a
                    // name such as "Relatório.pdf" intact in the header.
                    messageFile.setFileName(MimeUtility.encodeText(fileDataSource.getName(), "utf-8", "B"));

                    multiPart.addBodyPart(messageFile);
                }
            }

            message.setSentDate(new Date()); // now
            Transport.send(message);

            LOGGER.info(String.format("[Assunto:%s] Email enviado com sucesso!%s", subject, Utils.logHost()));

            return 0;

        } catch (Exception e) {
            // Failures from addresses, templates, files or the transport all end here, are logged
            // with the subject, and map to 2.
            LOGGER.error(String.format("[Assunto:%s] Erro ao enviar a mensagem: %s", subject, Utils.log(e)));
            return 2;
        }
    }

    /**
     * Fills an NFe template chosen from the subject, embeds nfe.png from the working directory if
     * it exists, and adds the attachments.
     */
    private static int sendMailNFe(String[] to, String[] cc, String[] cco, String[] filenames, String[] imagenames,
            String subject, String body, Properties properties) {

        try {
            // Cria o objeto da mensagem
            MimeMessage message = new MimeMessage(generateSession(properties));
            message.setSubject(subject, "UTF-8");

            // endereço do destinatário
            message.setRecipients(Message.RecipientType.TO, getAdresses(to));

            // endereço do CC
            message.setRecipients(Message.RecipientType.CC, getAdresses(cc));

            // endereço do CCO
            if (cco != null && cco.length > 0) {
                message.setRecipients(Message.RecipientType.BCC, getAdresses(cco));
            }

            // endereço do remetente
            message.setFrom(
                    new InternetAddress(properties.getProperty("mail.from"), properties.getProperty("mail.personal")));


            MimeBodyPart messageFile = null;
            Multipart multiPart = new MimeMultipart();

            BodyPart htmlPart = new MimeBodyPart();

            // Define o template conforme o assunto
            int cod = 1;

            // The match is case-sensitive and checked in order. "Cancelamento" gives template 2,
            // "Carta de Correção" gives 3, and anything else gives 1, so a subject holding both
            // phrases gets 2.
            if (subject.contains("Cancelamento")) {
                cod = 2;
            } else if (subject.contains("Carta de Correção")) {
                cod = 3;
            }

            htmlPart.setContent(generatedBodyMessage(body, cod), "text/html; charset=utf-8");

            // agora inclui as partes
            multiPart.addBodyPart(htmlPart);
            message.setContent(multiPart);

            String path = System.getProperty("user.dir");
            // The regex matches one backslash, so a working directory such as "C:\app" becomes
            // "C:/app" and the image path becomes "C:/app/nfe.png".
            path = path.replaceAll("\\\\", "/");
            String caminhoImagem = path + "/nfe.png";

            // Inclui a imagem caso exista
            File emailImage = new File(caminhoImagem);

            if (emailImage.exists()) {

                htmlPart = new MimeBodyPart();

                DataSource fds = new FileDataSource(caminhoImagem);
                htmlPart.setDataHandler(new DataHandler(fds));
                // The HTML can show this part through cid:nfe.
                htmlPart.setHeader("Content-ID", "<nfe>");

                // agora inclui as partes
                multiPart.addBodyPart(htmlPart);
                message.setContent(multiPart);
            }

            // pre-para os arquivos para serem anexados
            if (filenames != null && filenames.length > 0) {

                for (String filename : filenames) {

                    FileDataSource fileDataSource = new FileDataSource(filename);

                    messageFile = new MimeBodyPart();

                    messageFile.setDataHandler(new DataHandler(fileDataSource));
                    messageFile.setFileName(MimeUtility.encodeText(fileDataSource.getName(), "utf-8", "B"));

                    multiPart.addBodyPart(messageFile);
                }
            }

            message.setSentDate(new Date()); // now
            Transport.send(message);

            LOGGER.info(String.format("[Assunto:%s] Email enviado com sucesso!%s", subject, Utils.logHost()));

            return 0;

        } catch (Exception e) {
            LOGGER.error(String.format("[Assunto:%s] Erro ao enviar a mensagem: %s", subject, Utils.log(e)));
            return 2;
        }
    }

    /**
     * Always fills template 0 and adds no inline image. The message holds only the HTML part and
     * the attachments.
     */
    private static int sendMailNFSe(String[] to, String[] cc, String[] cco, String[] filenames, String[] imagenames,
            String subject, String body, Properties properties) {

        try {
            // Cria o objeto da mensagem
            MimeMessage message = new MimeMessage(generateSession(properties));
            message.setSubject(subject, "UTF-8");

            // endereço do destinatário
            message.setRecipients(Message.RecipientType.TO, getAdresses(to));

            // endereço do CC
            message.setRecipients(Message.RecipientType.CC, getAdresses(cc));

            // endereço do CCO
            if (cco != null && cco.length > 0) {
                message.setRecipients(Message.RecipientType.BCC, getAdresses(cco));
            }

            // endereço do remetente
            message.setFrom(
                    new InternetAddress(properties.getProperty("mail.from"), properties.getProperty("mail.personal")));


            MimeBodyPart messageFile = null;
            Multipart multiPart = new MimeMultipart();

            BodyPart htmlPart = new MimeBodyPart();

            String bodyMessage = generatedBodyMessage(body, 0);

            htmlPart.setContent(bodyMessage, "text/html; charset=utf-8");

            // agora inclui as partes
            multiPart.addBodyPart(htmlPart);

            message.setContent(multiPart);

            // pre-para os arquivos para serem anexados
            if (filenames != null && filenames.length > 0) {

                for (String filename : filenames) {
                    FileDataSource fileDataSource = new FileDataSource(filename);
                    messageFile = new MimeBodyPart();
                    messageFile.setDataHandler(new DataHandler(fileDataSource));
                    messageFile.setFileName(MimeUtility.encodeText(fileDataSource.getName(), "utf-8", "B"));

                    multiPart.addBodyPart(messageFile);

                }
            }

            message.setSentDate(new Date()); // now
            Transport.send(message);

            LOGGER.info(String.format("[Assunto:%s] Email enviado com sucesso!%s", subject, Utils.logHost()));

            return 0;

        } catch (Exception e) {
            LOGGER.error(String.format("[Assunto:%s] Erro ao enviar a mensagem: %s", subject, Utils.log(e)));
            return 2;
        }

    }

    private static InternetAddress[] getAdresses(String[] recipient) {

        try {
            InternetAddress[] address = null;
            if (recipient != null && recipient.length > 0) {

                int validAdresses = 0;
                for (int i = 0; i < recipient.length; i++) {
                    if (Utils.validateEmail(recipient[i])) {
                        validAdresses++;
                    }
                }

                address = new InternetAddress[validAdresses];
                int index = 0;
                for (int i = 0; i < recipient.length; i++) {

                    // The same check is repeated so that index stays below validAdresses, which
                    // holds as long as validateEmail answers the same for the same string.
                    if (Utils.validateEmail(recipient[i])) {
                        address[index++] = new InternetAddress(recipient[i]);
                    }
                }
            }

            return address;

        } catch (Exception e) {
            LOGGER.error(Utils.log(e));
            return null;
        }
    }

    private static Session generateSession(final Properties properties) {

        // getInstance makes a new Session on each call rather than the shared default.
        // mail.address and mail.password are read only when the session asks the Authenticator for
        // credentials.
        Session session = Session.getInstance(properties, new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {

                return new PasswordAuthentication(properties.getProperty("mail.address"),
                        properties.getProperty("mail.password"));
            }
        });

        // Debug mode makes JavaMail print the protocol exchange, which goes to System.out unless
        // another stream is set.
        session.setDebug(true);
        return session;
    }

    /**
     * Reads template.properties from the classpath root on every call and swaps the placeholders
     * for body fields 1 to 5. Field 0 holds the type tag. For "emailnfe;123;Ana;KEY;DOC;Loja" with
     * type 1, %NUMERO_NOTA% becomes 123, %NOME_DESTINATARIO% Ana, %CHAVE_ACESSO% KEY,
     * %CNPJ_DESTINATARIO% DOC and %NOME_EMITENTE% Loja.
     */
    private static String generatedBodyMessage(String body, Integer type) throws IOException {
        Properties prop = new Properties();
        try (InputStream template = MailSender.class.getResourceAsStream("/template.properties")) {
            // If the resource is absent, the stream is null and load throws NullPointerException.
            // The caller catches it and returns 2.
            prop.load(template);
        }

        String html = null;

        // A body with fewer than six fields throws ArrayIndexOutOfBoundsException, which also
        // becomes 2. Fields after the sixth are ignored.
        String[] parts = body.split(";");
        String part1 = parts[1];
        String part2 = parts[2];
        String part3 = parts[3];
        String part4 = parts[4];
        String part5 = parts[5];

        switch (type) {
            case 0: { // NFSe
                html = prop.getProperty("mail_template_nfse");
                // The NFSe template takes field 3 as %DIGITO_VERIFICADOR%, while the three NFe
                // templates take it as %CHAVE_ACESSO%.
                html = html.replace("%NUMERO_NOTA%", part1).replace("%NOME_DESTINATARIO%", part2)
                        .replace("%DIGITO_VERIFICADOR%", part3).replace("%CNPJ_DESTINATARIO%", part4)
                        .replace("%NOME_EMITENTE%", part5);
                break;
            }
            case 1: { // NFe
                html = prop.getProperty("mail_template_nfe");
                html = html.replace("%NUMERO_NOTA%", part1).replace("%NOME_DESTINATARIO%", part2)
                        .replace("%CHAVE_ACESSO%", part3).replace("%CNPJ_DESTINATARIO%", part4)
                        .replace("%NOME_EMITENTE%", part5);

                break;
            }
            case 2: { // NFe Canc
                html = prop.getProperty("mail_template_nfe_canc");
                html = html.replace("%NUMERO_NOTA%", part1).replace("%NOME_DESTINATARIO%", part2)
                        .replace("%CHAVE_ACESSO%", part3).replace("%CNPJ_DESTINATARIO%", part4)
                        .replace("%NOME_EMITENTE%", part5);

                break;
            }
            case 3: { // NFe CC-e
                html = prop.getProperty("mail_template_nfe_cce");
                html = html.replace("%NUMERO_NOTA%", part1).replace("%NOME_DESTINATARIO%", part2)
                        .replace("%CHAVE_ACESSO%", part3).replace("%CNPJ_DESTINATARIO%", part4)
                        .replace("%NOME_EMITENTE%", part5);

                break;
            }

            // Any other type leaves html null. The callers here pass only 0 to 3.
            default:

                break;
        }
        return html;
    }
}
