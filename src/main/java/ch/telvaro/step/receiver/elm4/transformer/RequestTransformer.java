/*
 * Declares the two request mappings of one domain into the integration model: a salary declaration
 * becomes a SalaryDeclarationIntegration and a result request becomes a GetResultIntegrationType.
 * Through Transformer, each implementation also names its domain and gives the job state of an
 * accepted declaration.
 */
package ch.telvaro.step.receiver.elm4.transformer;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;

/**
 * Maps requests into the STEP integration model.
 */
public interface RequestTransformer extends Transformer {

    SalaryDeclarationIntegration transformSalaryDeclaration(DeclareSalaryConsumerType declareSalaryConsumerType);

    GetResultIntegrationType transformGetResult(GetResultFromDeclareSalaryConsumerType getResultConsumer);
}
