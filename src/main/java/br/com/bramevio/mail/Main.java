/*
 * Turns command-line arguments of the form KEY:value into recipient lists, subject, body,
 * attachment and image paths and a settings file path, then loads mail settings from that file or
 * from mail.properties in the working directory. After Utils.validate runs, the process exits with
 * the code returned by MailSender.sendMail. An unknown argument or any exception exits with 2.
 */
package br.com.bramevio.mail;

import br.com.bramevio.mail.helper.MailSender;
import br.com.bramevio.mail.util.Utils;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class Main {

    public static void main(String[] args) {
        String subject = null;
        try {
            Properties properties = new Properties();
            String parametro = null;
            String[] to = null, cc = null, cco = null;

            String[] filenames = null, imagenames = null;
            String body = null, nomeArquivoProperties = null;

            for (String arg : args) {
                parametro = arg.substring(arg.indexOf(":") + 1);
                // The key is matched at the start of the argument, so a value holding another
                // key such as "TO:" stays with its own key.
                if (arg.startsWith("TO:")) {
                    to = parametro.split(";");

                } else if (arg.startsWith("CC:")) {
                    cc = parametro.split(";");

                } else if (arg.startsWith("CCo:")) {
                    cco = parametro.split(";");

                } else if (arg.startsWith("SUBJECT:")) {
                    // Each "CHR:34" token is replaced by a double quote, because a literal quote
                    // is hard to pass through a command line.
                    subject = parametro.replaceAll("CHR:34", "\"");

                } else if (arg.startsWith("BODY:")) {
                    body = parametro.replaceAll("CHR:34", "\"");

                } else if (arg.startsWith("ANEXO:")) {
                    filenames = parametro.split(";");

                } else if (arg.startsWith("IMAGENS:")) {
                    imagenames = parametro.split(";");

                } else if (arg.startsWith("PROPERTIES:")) {
                    nomeArquivoProperties = parametro;

                } else {
                    // Any argument without a recognised prefix ends the process with 2 before any
                    // settings file is read.
                    System.exit(2);
                }
            }

            if (!Utils.isNullOrEmpty(nomeArquivoProperties)) {
                properties.load(new FileReader(new File(nomeArquivoProperties)));
            } else {
                // The relative path resolves against the current working directory.
                properties.load(new FileReader(new File("mail.properties")));
            }

            Utils.validate(to, cc, filenames, subject, body, properties);
            System.exit(MailSender.sendMail(to, cc, cco, filenames, imagenames, subject, body, properties));

        } catch (Exception e) {
            // Parse, load and validation failures share exit code 2 with a failed send, so a
            // caller cannot tell them apart.
            System.exit(2);
        }
    }

}
