package ch.telvaro.step.shared;

import java.util.UUID;

/**
 * Draws IDs that are unique across calls and restarts.
 */
public final class IDGenerator {

    private static final IDGenerator INSTANCE = new IDGenerator();

    private IDGenerator() {
    }

    public static IDGenerator getInstance() {
        return INSTANCE;
    }

    public String getNextId(String prefix) {
        // Returns the prefix followed by a random UUID, e.g. "STEP-" plus 36 characters.
        return prefix + UUID.randomUUID();
    }
}
