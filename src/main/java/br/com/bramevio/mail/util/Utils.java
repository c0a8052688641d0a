/*
 * Static helpers that check a mail send request before anything is sent, and build text for log
 * lines. validate runs its checks in a fixed order: recipients, copies, subject, body, attachment
 * files, then two required settings. It throws a plain Exception at the first failure, with a
 * message that names the problem. validateAddresses and validateEmail supply the address check,
 * and logHost and log only format text, so no state is shared.
 */
package br.com.bramevio.mail.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Funcoes auxiliares de validacao e log usadas pelo envio de e-mails.
 */
public class Utils {

    private final static String EMAIL_PATTERN = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean validateEmail(String email) {
        // A null address yields false rather than a NullPointerException, so validateAddresses
        // reports it as invalid.
        return email != null && email.matches(EMAIL_PATTERN);
    }

    /**
     * Throws, with a message saying what is wrong, when the input cannot be sent.
     */
    public static void validate(String[] to, String[] cc, String[] filenames, String subject, String body,
            Properties properties) throws Exception {

        // A null or empty to array is refused. A null cc is skipped, and an empty cc array also
        // passes because its loop never runs.
        if (to == null || to.length == 0) {
            throw new Exception("Destinatario nao informado");
        }
        validateAddresses(to);
        if (cc != null) {
            validateAddresses(cc);
        }
        if (isNullOrEmpty(subject)) {
            throw new Exception("Assunto nao informado");
        }
        if (isNullOrEmpty(body)) {
            throw new Exception("Corpo da mensagem nao informado");
        }
        if (filenames != null) {
            for (String filename : filenames) {
                // A relative name is resolved against the working directory. A null entry makes
                // the File constructor throw NullPointerException, not this message.
                if (!new File(filename).exists()) {
                    throw new Exception("Anexo nao encontrado: " + filename);
                }
            }
        }
        // properties must not be null. A key that is present but empty counts as missing, and
        // values from the Properties defaults are also seen.
        for (String key : new String[] { "mail.smtp.host", "mail.from" }) {
            if (isNullOrEmpty(properties.getProperty(key))) {
                throw new Exception("Configuracao ausente: " + key);
            }
        }
    }

    private static void validateAddresses(String[] addresses) throws Exception {
        for (String address : addresses) {
            if (!validateEmail(address)) {
                throw new Exception("E-mail invalido: " + address);
            }
        }
    }

    public static String logHost() {
        try {
            // Returns an empty string when the local name cannot be resolved, so callers can
            // append the result unconditionally.
            return " [Host:" + InetAddress.getLocalHost().getHostName() + "]";
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static String log(Exception e) {
        StringWriter writer = new StringWriter();
        // Captures the whole trace, including causes, as one string instead of writing it to
        // standard error.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
