package ch.telvaro.step.shared;

/**
 * Notifications the receiver reports itself. The Dorreno ID is the code the distributor sees; the
 * STEP ID tells apart notifications that share a Dorreno ID and picks their text.
 */
public enum Notification {

    /**
     * A null STEP ID means the Dorreno ID alone identifies the notification.
     */
    ERROR_1800(1800, null),
    ERROR_3800(3800, null),
    /**
     * These entries share 3800 with ERROR_3800 and differ only in their STEP ID.
     */
    ERROR_3800_DOMAIN_NOT_SUPPORTED(3800, 1),
    ERROR_3800_ADDRESSING_ERROR(3800, 2),
    ERROR_3800_INVALID_CREDENTIALS(3800, 3),
    ERROR_3001_NOT_ADDRESSED(3001, null),
    ERROR_3002_COMPANY_UNKNOWN(3002, null),
    ERROR_3101_OPERATION_NOT_SUPPORTED(3101, null);

    private final int dorrenoID;
    private final Integer stepID;

    Notification(int dorrenoID, Integer stepID) {
        this.dorrenoID = dorrenoID;
        this.stepID = stepID;
    }

    public int getDorrenoID() {
        return dorrenoID;
    }

    public Integer getStepID() {
        return stepID;
    }
}
