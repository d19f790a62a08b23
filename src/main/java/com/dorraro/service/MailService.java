/*
 * Emails the admin address a report of a failure. sendFailureEmail builds a MIME message with the
 * given subject and the exception's full stack trace as its body, then sends it through the
 * injected JavaMailSender. The sender and recipient addresses come from the cgw.admin.mail
 * properties.
 */
package com.dorraro.service;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class MailService {

    @Autowired
    JavaMailSender mailSender;

    @Value("${cgw.admin.mail.to}")
    private String adminEmailTo;

    @Value("${cgw.admin.mail.from}")
    private String adminEmailFrom;

    private static final Logger LOGGER = Logger.getLogger(MailService.class);

    /**
     * Any error while building or sending the mail is logged and swallowed, so a mail outage never
     * adds a second failure to the caller's error path.
     */
    public void sendFailureEmail(String subject, Exception exception) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message);

            helper.setTo(adminEmailTo);
            helper.setSubject(subject);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            helper.setText(sw.toString());

            message.setFrom(adminEmailFrom); //set from
            mailSender.send(message);
        } catch (Exception e) {
            LOGGER.error("Error while sending email", e);
        }
    }
}
