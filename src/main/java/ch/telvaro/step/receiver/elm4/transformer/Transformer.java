package ch.telvaro.step.receiver.elm4.transformer;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.JobStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.StateSuccessBaseType;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;

/**
 * Maps between the ELM 4 binding and the STEP integration model for one domain.
 */
public interface Transformer {

    /**
     * One fixed value per transformer, e.g. TAX for the tax response transformer.
     */
    DomainType getDomain();

    /**
     * The domain's job state of an accepted declaration.
     */
    JobStateType getJobState(CustomerIdentificationType customerIdentification, StateSuccessBaseType stateSuccessBaseType,
                             SalaryDeclarationIntegrationResult salaryIntegrationResult);
}
