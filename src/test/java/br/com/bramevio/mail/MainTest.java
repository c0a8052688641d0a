/*
 * End-to-end tests that start Main in a child JVM with KEY:value arguments and inspect what
 * GreenMail's SMTP server received. Each test gets a fresh server on a dynamic port and a
 * temporary folder. setUp writes a settings file that points at that port with authentication on,
 * plus an XML attachment. run adds those settings unless a test passes its own, and returns the
 * child's exit code: 0 for a send and 2 for refused input, as asserted. Expected notice bodies
 * come from filling the placeholders of template.properties.
 */
package br.com.bramevio.mail;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs Main as the command line does, in a child JVM, against GreenMail on a free loopback port.
 */
public class MainTest {

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private File settings;
    private File anexo;

    @Before
    public void setUp() throws Exception {
        // Registers the login that the settings file uses as mail.address and mail.password, so
        // SMTP authentication succeeds.
        greenMail.setUser("sender@example.com", "sender@example.com", "secret");
        // The port is read only now because the rule has already started the server on a dynamic
        // port.
        settings = write("mail.properties", "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + greenMail.getSmtp().getPort()
                + "\nmail.smtp.auth=true\nmail.from=sender@example.com\nmail.personal=Envio\n"
                + "mail.address=sender@example.com\nmail.password=secret\n");
        anexo = write("nota.xml", "<nfe/>");
    }

    @Test
    public void sendsHtmlMailWithImageAndAttachmentToEveryRecipient() throws Exception {
        File image = write("logo.png", "imagem");
        // Semicolons separate TO addresses. Each CHR:34 in BODY must arrive as a double quote, as
        // the assertion on the body part checks.
        assertEquals(0, run("TO:a@um.com.br;b@dois.com.br", "CC:c@tres.com.br", "CCo:d@quatro.com.br",
                "SUBJECT:Teste", "BODY:<p>Ola CHR:34mundoCHR:34</p>", "IMAGENS:" + image, "ANEXO:" + anexo));

        // Each of the four inboxes must hold exactly one message, so TO, CC and the blind copy CCo
        // all reach delivery.
        for (String recipient : new String[] { "a@um.com.br", "b@dois.com.br", "c@tres.com.br", "d@quatro.com.br" }) {
            GreenMailUser user = greenMail.getUserManager().getUserByEmail(recipient);
            assertEquals(recipient, 1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        }
        // The part order is asserted: HTML body first, then the image with Content-ID <image_1>,
        // then the attachment under its plain file name.
        Multipart multipart = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        assertEquals("<p>Ola \"mundo\"</p>", multipart.getBodyPart(0).getContent());
        assertEquals("<image_1>", multipart.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("nota.xml", multipart.getBodyPart(2).getFileName());
    }

    @Test
    public void sendsNfeNoticeFromTheTemplateTheSubjectPicks() throws Exception {
        // The subject alone picks the template: NF-e, its cancellation and its correction letter
        // each map to their own key.
        String[][] subjectAndTemplate = { { "NF-e 123", "mail_template_nfe" },
                { "Cancelamento da NF-e 123", "mail_template_nfe_canc" },
                { "Carta de Correção da NF-e 123", "mail_template_nfe_cce" } };
        // Messages accumulate on the same server across iterations, so index i picks the message
        // sent in iteration i.
        for (int i = 0; i < subjectAndTemplate.length; i++) {
            // BODY fields after emailnfe are number, recipient name, access key, CNPJ and issuer
            // name, in the order template() fills them.
            assertEquals(0, run("TO:a@example.com", "SUBJECT:" + subjectAndTemplate[i][0],
                    "BODY:emailnfe;123;Fulano;CHAVE123;CNPJ456;Emitente", "ANEXO:" + anexo));
            assertEquals(template(subjectAndTemplate[i][1], "%CHAVE_ACESSO%", "CHAVE123"),
                    html(greenMail.getReceivedMessages()[i]));
        }
    }

    @Test
    public void sendsNfseNoticeFromItsTemplate() throws Exception {
        // For NFS-e the third field fills %DIGITO_VERIFICADOR% instead of %CHAVE_ACESSO%.
        assertEquals(0, run("TO:a@example.com", "SUBJECT:NFS-e 123",
                "BODY:emailnfse;123;Fulano;DV7;CNPJ456;Emitente", "ANEXO:" + anexo));
        assertEquals(template("mail_template_nfse", "%DIGITO_VERIFICADOR%", "DV7"),
                html(greenMail.getReceivedMessages()[0]));
    }

    @Test
    public void refusesBadInputWithExitCode2AndSendsNothing() throws Exception {
        // Each run must exit with 2: with a REMETENTE argument, with settings that name a missing
        // file, and with an empty subject.
        assertEquals(2, run("TO:a@example.com", "SUBJECT:Teste", "BODY:<p>Ola</p>", "REMETENTE:x@example.com"));
        assertEquals(2, run("TO:a@example.com", "SUBJECT:Teste", "BODY:<p>Ola</p>",
                "PROPERTIES:" + new File(folder.getRoot(), "ausente.properties")));
        assertEquals(2, run("TO:a@example.com", "SUBJECT:", "BODY:<p>Ola</p>"));
        // None of the refused runs may reach the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs Main with the test settings, unless the arguments name their own, and returns its exit code. */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // The test looks for the text anywhere in the joined arguments, so a BODY containing
        // "PROPERTIES:" would also suppress the default settings.
        if (!String.join(" ", args).contains("PROPERTIES:")) {
            command.add("PROPERTIES:" + settings);
        }
        // Output from the child is merged and appended to main-test.log in the working directory.
        // A full, unread pipe therefore cannot stall the child while waitFor blocks.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(new File("main-test.log")));
        // Gives the child a UTF-8 locale, so accented arguments such as Correção are meant to
        // reach it unchanged.
        builder.environment().put("LC_ALL", "C.UTF-8");
        return builder.start().waitFor();
    }

    private static String template(String key, String keyPlaceholder, String keyValue) throws Exception {
        Properties templates = new Properties();
        templates.load(MainTest.class.getResourceAsStream("/template.properties"));
        // getProperty returns null for an unknown key, and replace would then throw
        // NullPointerException.
        return templates.getProperty(key).replace("%NUMERO_NOTA%", "123").replace("%NOME_DESTINATARIO%", "Fulano")
                .replace(keyPlaceholder, keyValue).replace("%CNPJ_DESTINATARIO%", "CNPJ456")
                .replace("%NOME_EMITENTE%", "Emitente");
    }

    private static Object html(Message message) throws Exception {
        // The HTML body is the first part of the multipart.
        return ((Multipart) message.getContent()).getBodyPart(0).getContent();
    }
}
