package ch.telvaro.step.shared.exception;

/**
 * Nothing is stored under the given key.
 */
public class NotFoundException extends RuntimeException {

    /**
     * Unchecked, so facade methods can throw it without declaring it.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
