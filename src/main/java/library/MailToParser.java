package library;

import android.net.MailTo;

/**
 * Reads the address, subject and body of a mailto: link through android.net.MailTo.
 */
public class MailToParser {

    private final MailTo mailTo;

    private MailToParser(MailTo mailTo) {
        this.mailTo = mailTo;
    }

    public static MailToParser parse(String url) {
        return new MailToParser(MailTo.parse(url));
    }

    public String getTo() {
        return mailTo.getTo();
    }

    public String getSubject() {
        return mailTo.getSubject();
    }

    public String getBody() {
        return mailTo.getBody();
    }
}
