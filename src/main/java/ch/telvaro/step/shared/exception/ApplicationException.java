/*
 * An unchecked exception carrying three final notification lists (errors, warnings and infos),
 * each starting empty. The getters hand out the lists themselves, so a thrower fills them through
 * the getters before throwing and a catcher reads them. The message constructors leave the lists
 * empty too.
 */
package ch.telvaro.step.shared.exception;

import ch.telvaro.step.shared.bi.integration.NotificationType;

import java.util.ArrayList;
import java.util.List;

/**
 * An error of the application, carrying the notifications to report for it.
 */
public class ApplicationException extends RuntimeException {

    private final List<NotificationType> errors = new ArrayList<NotificationType>();
    private final List<NotificationType> warnings = new ArrayList<NotificationType>();
    private final List<NotificationType> infos = new ArrayList<NotificationType>();

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public List<NotificationType> getErrors() {
        return errors;
    }

    public List<NotificationType> getWarnings() {
        return warnings;
    }

    public List<NotificationType> getInfos() {
        return infos;
    }
}
