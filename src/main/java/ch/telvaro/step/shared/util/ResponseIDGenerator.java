package ch.telvaro.step.shared.util;

import ch.telvaro.step.shared.IDGenerator;

/**
 * Draws the consumer response IDs of answers that the STEP core did not number.
 */
public final class ResponseIDGenerator {

    private static final ResponseIDGenerator INSTANCE = new ResponseIDGenerator();

    private ResponseIDGenerator() {
    }

    public static ResponseIDGenerator getInstance() {
        return INSTANCE;
    }

    public String getNextId() {
        return IDGenerator.getInstance().getNextId("STEP-");
    }
}
