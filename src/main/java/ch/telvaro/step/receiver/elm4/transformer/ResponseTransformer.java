/*
 * Declares the answer side of one domain. One method builds the answer to a declaration and one
 * builds the answer to a result request, each from the request as received together with what the
 * core returned. Implementations also name their domain and give job states through Transformer,
 * and each pairs with a request transformer of the same domain.
 */
package ch.telvaro.step.receiver.elm4.transformer;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;

/**
 * Builds the answers from what the STEP core returned.
 */
public interface ResponseTransformer extends Transformer {

    /**
     * The request transformer of the same domain, which gives the job state.
     */
    RequestTransformer getRequestTransformer();

    /**
     * Gets the declaration as well as its integration result, so the answer can draw on the
     * request's own data and not only on the core's.
     */
    DeclareSalaryConsumerResponseType transformSalaryDeclarationResponse(DeclareSalaryConsumerType declareSalaryConsumer,
                                                                         SalaryDeclarationIntegrationResult integrationResult);

    GetResultFromDeclareSalaryConsumerResponseType transformGetResultResponse(GetResultFromDeclareSalaryConsumerType request,
                                                                              GetResultIntegrationResult contributionsResult);
}
