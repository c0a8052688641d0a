package br.com.bramevio.mail;

import br.com.bramevio.mail.helper.MailSender;
import br.com.bramevio.mail.util.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Command-line entry point that sends one e-mail and reports the outcome only through the process
 * exit code: 0 on success, 2 on any failure.
 */
public class Main {

    public static void main(String[] args) {
        String subject = null;
        try {
            Properties properties = new Properties();
            String parametro = null;
            String[] to = null, cc = null, cco = null;

            String[] filenames = null, imagenames = null;
            String body = null, nomeArquivoProperties = null;

            // Each argument is "KEY:value"; the value starts after the first colon, so colons
            // later in the value are kept.
            for (String arg : args) {
                parametro = arg.substring(arg.indexOf(":") + 1);
                // Keys are matched with contains() in this order, so a value holding "TO:" is
                // taken as TO even if it is not the first key. "CCo:" never reaches its branch,
                // because it also contains "CC:".
                if (arg.contains("TO:")) {
                    to = parametro.split(";");

                } else if (arg.contains("CC:")) {
                    cc = parametro.split(";");

                } else if (arg.contains("CCo:")) {
                    cco = parametro.split(";");

                } else if (arg.contains("SUBJECT:")) {
                    // "CHR:34" lets callers pass a double quote without shell escaping.
                    subject = parametro.replaceAll("CHR:34", "\"");

                } else if (arg.contains("BODY:")) {
                    body = parametro.replaceAll("CHR:34", "\"");

                } else if (arg.contains("ANEXO:")) {
                    filenames = parametro.split(";");

                } else if (arg.contains("IMAGENS:")) {
                    imagenames = parametro.split(";");

                } else if (arg.contains("PROPERTIES:")) {
                    nomeArquivoProperties = parametro;

                } else {
                    // An argument matching no known key aborts with exit code 2 before anything is
                    // sent.
                    System.exit(2);
                }
            }

            // With no PROPERTIES argument, mail.properties is read from the working directory. A
            // missing file throws and ends in exit code 2.
            if (!Utils.isNullOrEmpty(nomeArquivoProperties)) {
                properties.load(new FileReader(new File(nomeArquivoProperties)));
            } else {
                properties.load(new FileReader(new File("mail.properties")));
            }

            properties.list(new PrintWriter(new StringWriter()));

            // Validation runs before sending; any exception it throws is caught below and becomes
            // exit code 2.
            Utils.validate(to, cc, filenames, subject, body, properties);
            System.exit(MailSender.sendMail(to, cc, cco, filenames, imagenames, subject, body, properties));

        } catch (Exception e) {
            System.exit(2);
        }
    }

}
