package ch.telvaro.step.shared.elm.bi;

import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;

/**
 * The STEP core's salary declaration services. Both calls get the SOAP request as received.
 */
public interface SalaryDeclarationFacade {

    /**
     * Stores a declaration and checks it; refuses it with an ApplicationException.
     */
    SalaryDeclarationIntegrationResult saveSalaryDeclaration(SalaryDeclarationIntegration salaryDeclaration, String soapRequest);

    /**
     * Gives the result of a stored declaration; throws NotFoundException for unknown credentials.
     */
    GetResultIntegrationResult getResult(GetResultIntegrationType getResult, String soapRequest);
}
