package ch.telvaro.step.shared.elm;

/**
 * Product group names; a group code starts with the name, followed by its dates.
 */
public enum SalaryGroupName {

    /**
     * A group code begins with this name followed by its dates, so match codes by prefix, not by
     * equality.
     */
    TAS_MONTH("TotalMonth"),
    TAS_CORRECTION("CorrectionMonth"),
    TAS_YEAR("TotalYear");

    private final String name;

    SalaryGroupName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
