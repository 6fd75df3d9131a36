/*
 * Lists the six category codes of tax-at-source amounts, three regular and three corrections, each
 * mapped to the code text that getName returns.
 */
package ch.telvaro.step.shared.elm;

/**
 * Category codes of the amounts in a product group.
 */
public enum SalaryCategoryName {

    TAS_TAXEARNINGS("TaxableEarnings"),
    TAS_COMMISSION("Commission"),
    TAS_TAS("TaxAtSource"),
    TAS_CORRECTION_TAXEARNINGS("CorrectionTaxableEarnings"),
    TAS_CORRECTION_COMMISSION("CorrectionCommission"),
    TAS_CORRECTION_TAS("CorrectionTaxAtSource");

    private final String name;

    SalaryCategoryName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
