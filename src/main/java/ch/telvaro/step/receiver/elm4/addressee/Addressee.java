package ch.telvaro.step.receiver.elm4.addressee;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;

/**
 * The institution an endpoint receives for, and whether a request is meant for it.
 */
public interface Addressee {

    /**
     * True when the declaration's addressees include this institution's domain.
     */
    boolean isAddressed(DeclareSalaryConsumerType request);

    boolean isAddressed(GetResultFromDeclareSalaryConsumerType request);

    String getDomain();

    /**
     * The id that the request's identification is compared with, e.g. a canton id for tax at
     * source.
     */
    String getInstitutionId();
}
