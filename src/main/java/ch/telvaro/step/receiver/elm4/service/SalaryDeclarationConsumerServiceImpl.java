/*
 * Implements the ELMv4 SalaryDeclarationConsumer SOAP endpoint. Each salary operation first reads
 * the raw request and an authentication flag from the CXF exchange, then checks with the Addressee
 * that the request is meant for this receiver, then runs the request transformer, the facade and
 * the response transformer in that order. An application error at any of these steps becomes a
 * consumer fault built by the FaultInterceptor, with the first error's description as the fault
 * message. Predefined notifications such as not addressed, unknown company or unsupported
 * operation go through throwFault. Ping asks the Dorreno facade about planned maintenance for the
 * addressee's domain.
 */
package ch.telvaro.step.receiver.elm4.service;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DistributorRequestContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.EmptyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.PingConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.PingConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.PlannedMaintenanceType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerMessagesType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.SalaryDeclarationConsumerFaultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.RequestContextType;
import ch.telvaro.step.receiver.elm4.addressee.Addressee;
import ch.telvaro.step.receiver.elm4.interceptors.FaultInterceptor;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer;
import ch.telvaro.step.shared.Notification;
import ch.telvaro.step.shared.bi.DorrenoFacade;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.bi.integration.MessageType;
import ch.telvaro.step.shared.bi.integration.PingIntegrationResponse;
import ch.telvaro.step.shared.bi.integration.ProcessType;
import ch.telvaro.step.shared.elm.bi.SalaryDeclarationFacade;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.telvaro.step.shared.exception.NotFoundException;
import ch.telvaro.step.shared.util.XMLUtils;
import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerFault;
import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerPort;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.jaxws.context.WrappedMessageContext;

/**
 * CXF publishes this class under the given service name and namespace with the operations of
 * SalaryDeclarationConsumerPort.
 */
@WebService(serviceName = "SalaryDeclarationConsumerService",
        targetNamespace = "http://www.dorreno.ch/schema/sd/20130514/SalaryDeclarationConsumerService",
        endpointInterface = "ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerPort")
public class SalaryDeclarationConsumerServiceImpl implements SalaryDeclarationConsumerPort {

    private static final Log LOG = LogFactory.getLog(SalaryDeclarationConsumerServiceImpl.class);

    @Resource
    private DorrenoFacade dorrenoFacade;
    @Resource
    private SalaryDeclarationFacade salaryDeclarationFacade;
    /**
     * Injected per-call context; getRawRequest unwraps it to the CXF message to read exchange
     * properties.
     */
    @Resource
    private WebServiceContext context;
    /**
     * Used here only to build fault payloads, not as an interceptor.
     */
    @Resource
    private FaultInterceptor faultInterceptor;

    /**
     * These three are set through the setters below rather than injected, and they stay null until
     * those setters run, although every operation except the two sync ones uses them.
     */
    private RequestTransformer requestTransformer;
    private ResponseTransformer responseTransformer;
    private Addressee addressee;

    @Override
    public PingConsumerResponseType pingConsumer(PingConsumerType pingConsumerType) {
        LOG.debug("Operation PingConsumer invoked (ELMv4)");
        PingConsumerResponseType response = new PingConsumerResponseType();
        response.setTimestamp(XMLUtils.getXMLGregorianCalendar());
        // The addressee's domain string is converted to the internal DomainType by its value.
        PingIntegrationResponse integrationResponse =
                dorrenoFacade.pingIntegration(ProcessType.ELM, DomainType.fromValue(addressee.getDomain()));
        // Planned maintenance and NoPlannedMaintenance are alternatives; exactly one of them is
        // set on the response.
        if (integrationResponse.getMaintenance() != null) {
            PlannedMaintenanceType plannedMaintenance = new PlannedMaintenanceType();
            plannedMaintenance.setStart(integrationResponse.getMaintenance().getStart());
            plannedMaintenance.setEnd(integrationResponse.getMaintenance().getEnd());
            plannedMaintenance.setProducerMessages(new ProducerMessagesType());
            for (MessageType message : integrationResponse.getMaintenance().getMessages()) {
                ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.MessageType msg =
                        new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.MessageType();
                // Each message's language is translated by its string value from the internal enum
                // to the wire enum.
                msg.setLanguage(LanguageCodeType.fromValue(message.getLanguage().value()));
                msg.setValue(message.getValue());
                plannedMaintenance.getProducerMessages().getMessage().add(msg);
            }
            response.setPlannedMaintenance(plannedMaintenance);
        } else {
            // An empty element signals that no maintenance is planned.
            response.setNoPlannedMaintenance(new EmptyType());
        }
        return response;
    }

    @Override
    public DeclareSalaryConsumerResponseType declareSalaryConsumer(DeclareSalaryConsumerType declareSalaryConsumerType) throws SalaryDeclarationConsumerFault {
        LOG.debug("Operation DeclareSalaryConsumer invoked (ELMv4)");
        // This runs before the addressing check, so a failed authentication is reported as unknown
        // company even for a request not meant for this receiver.
        String soapRequest = getRawRequest(declareSalaryConsumerType);
        // A request not meant for this receiver is rejected with a NOT_ACCEPTED fault that carries
        // the not-addressed notification.
        if (!addressee.isAddressed(declareSalaryConsumerType)) {
            throw faultInterceptor.throwFault(Notification.ERROR_3001_NOT_ADDRESSED,
                    declareSalaryConsumerType.getDistributorRequestContext(),
                    declareSalaryConsumerType.getDeclareSalary().getRequestContext());
        }
        try {
            SalaryDeclarationIntegration salaryDeclarationDocument =
                    requestTransformer.transformSalaryDeclaration(declareSalaryConsumerType);
            // The raw SOAP text is passed to the facade along with the transformed document.
            SalaryDeclarationIntegrationResult resultDocument =
                    salaryDeclarationFacade.saveSalaryDeclaration(salaryDeclarationDocument, soapRequest);
            DeclareSalaryConsumerResponseType declareSalaryConsumerResponse =
                    responseTransformer.transformSalaryDeclarationResponse(
                            declareSalaryConsumerType, resultDocument);
            // This line is logged only after the response has been built, so a failed declaration
            // never reaches it.
            LOG.info("SalaryDeclaration (ELMv4) received: Domain=" + salaryDeclarationDocument.getDomain().value() +
                     ", DeclarationID=" + salaryDeclarationDocument.getDeclarationID() + ", ContractIdentity=" +
                    salaryDeclarationDocument.getContract().getContractIdentity() + ", CustomerIdentity=" +
                    salaryDeclarationDocument.getContract().getCustomerIdentity());
            return declareSalaryConsumerResponse;
        } catch (ApplicationException exception) {
            // Reading the first error works because createFault throws rather than returns when
            // the exception holds no errors.
            SalaryDeclarationConsumerFaultType faultType = faultInterceptor.createFault(declareSalaryConsumerType.getDistributorRequestContext(),
                    declareSalaryConsumerType.getDeclareSalary().getRequestContext(), exception);
            throw new SalaryDeclarationConsumerFault(faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).getDescription(),
                    faultType);
        }
    }

    @Override
    public GetResultFromDeclareSalaryConsumerResponseType getResultFromDeclareSalaryConsumer(GetResultFromDeclareSalaryConsumerType
                                                                                                     getResultFromDeclareSalaryConsumerType)
            throws SalaryDeclarationConsumerFault {
        LOG.debug("Operation GetResultFromDeclareSalaryConsumer invoked (ELMv4)");
        String soapRequest = getRawRequest(getResultFromDeclareSalaryConsumerType);
        if (!addressee.isAddressed(getResultFromDeclareSalaryConsumerType)) {
            throw faultInterceptor.throwFault(Notification.ERROR_3001_NOT_ADDRESSED,
                    getResultFromDeclareSalaryConsumerType.getDistributorRequestContext(),
                    getResultFromDeclareSalaryConsumerType.getGetResultFromDeclareSalary().getRequestContext());
        }
        // Each stage has its own try block, so the failure of each stage maps to its own fault.
        GetResultIntegrationType getResultIntegrationType;
        try {
            getResultIntegrationType = requestTransformer.transformGetResult(getResultFromDeclareSalaryConsumerType);
        } catch (ApplicationException exception) {
            SalaryDeclarationConsumerFaultType faultType = faultInterceptor.createFault(getResultFromDeclareSalaryConsumerType.getDistributorRequestContext(),
                    getResultFromDeclareSalaryConsumerType.getGetResultFromDeclareSalary().getRequestContext(), exception);
            throw new SalaryDeclarationConsumerFault(faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).getDescription(),
                    faultType);
        }
        GetResultIntegrationResult contributionsResult;
        try {
            contributionsResult = salaryDeclarationFacade.getResult(getResultIntegrationType, soapRequest);
        } catch (NotFoundException e) {
            throw faultInterceptor.throwFault(Notification.ERROR_3800_INVALID_CREDENTIALS,
                    getResultFromDeclareSalaryConsumerType.getDistributorRequestContext(),
                    getResultFromDeclareSalaryConsumerType.getGetResultFromDeclareSalary().getRequestContext());
        }
        GetResultFromDeclareSalaryConsumerResponseType getResultResponse;
        try {
            getResultResponse =
                    responseTransformer.transformGetResultResponse(getResultFromDeclareSalaryConsumerType,
                            contributionsResult);
        } catch (ApplicationException exception) {
            // A failure while building the response still yields a consumer fault, even though the
            // result has already been fetched.
            SalaryDeclarationConsumerFaultType faultType = faultInterceptor.createFault(getResultFromDeclareSalaryConsumerType.getDistributorRequestContext(),
                    getResultFromDeclareSalaryConsumerType.getGetResultFromDeclareSalary().getRequestContext(), exception);
            throw new SalaryDeclarationConsumerFault(faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).getDescription(),
                    faultType);
        }
        // The DeclarationID comes from the incoming distributor context; the other fields come
        // from the stored declaration returned by the facade.
        LOG.info("GetResultFromDeclareSalary (ELMv4) received: Domain=" + contributionsResult.getSalaryDeclarationIntegration().getDomain().value() +
                 ", DeclarationID=" + getResultFromDeclareSalaryConsumerType.getDistributorRequestContext().getDeclarationID() + ", ContractIdentity=" +
                contributionsResult.getSalaryDeclarationIntegration().getContract().getContractIdentity() + ", CustomerIdentity=" +
                contributionsResult.getSalaryDeclarationIntegration().getContract().getCustomerIdentity());
        return getResultResponse;
    }

    /**
     * Contract synchronisation is not offered. Both sync operations always fault with operation
     * not supported, without reading the raw request or checking the addressee.
     */
    @Override
    public GetResultFromDeclareSalaryConsumerResponseType getResultFromSynchronizeContractConsumer(GetResultFromDeclareSalaryConsumerType
                                                                                                           getResultFromDeclareSalaryConsumerType)
            throws SalaryDeclarationConsumerFault {
        throw faultInterceptor.throwFault(Notification.ERROR_3101_OPERATION_NOT_SUPPORTED,
                getResultFromDeclareSalaryConsumerType.getDistributorRequestContext(),
                getResultFromDeclareSalaryConsumerType.getGetResultFromDeclareSalary().getRequestContext());
    }

    @Override
    public DeclareSalaryConsumerResponseType synchronizeContractConsumer(DeclareSalaryConsumerType declareSalaryConsumerType) throws SalaryDeclarationConsumerFault {
        throw faultInterceptor.throwFault(Notification.ERROR_3101_OPERATION_NOT_SUPPORTED,
                declareSalaryConsumerType.getDistributorRequestContext(),
                declareSalaryConsumerType.getDeclareSalary().getRequestContext());
    }

    /**
     * Returns the raw SOAP request text kept on the CXF exchange under SOAPREQUEST, or "n/A" when
     * no WebServiceContext was injected. If another component left an authExceptionMsg on the
     * exchange, the request is refused with the unknown-company fault, whatever that message's
     * text.
     */
    private String getRawRequest(Object request) throws SalaryDeclarationConsumerFault {
        String soapRequest = "n/A";
        String authenticationException = null;
        if (context != null) {
            authenticationException = (String) ((WrappedMessageContext) context.getMessageContext()).getWrappedMessage().getExchange().get(
                    "authExceptionMsg");
            soapRequest = (String) ((WrappedMessageContext) context.getMessageContext()).getWrappedMessage().getExchange().get("SOAPREQUEST");
            LOG.debug("Document size in bytes: { " + soapRequest.length() + "}");
        }
        // Without a context the flag stays null, so this check can only fire inside a CXF call.
        if (null != authenticationException) {
            throw faultInterceptor.throwFault(Notification.ERROR_3002_COMPANY_UNKNOWN,
                    getDistributorRequestContext(request), getRequestContext(request));
        }
        return soapRequest;
    }

    /**
     * Only the two salary request types carry these contexts, and any other object raises a
     * RuntimeException. getRawRequest is only called with these two types.
     */
    private DistributorRequestContextType getDistributorRequestContext(Object request) {
        if (request instanceof DeclareSalaryConsumerType) {
            return ((DeclareSalaryConsumerType) request).getDistributorRequestContext();
        } else if (request instanceof GetResultFromDeclareSalaryConsumerType) {
            return ((GetResultFromDeclareSalaryConsumerType) request).getDistributorRequestContext();
        }
        throw new RuntimeException("Should not happen!!!");
    }

    /**
     * Works like getDistributorRequestContext, but for the inner request context that holds the
     * language, the IDs and the test case used in faults.
     */
    private RequestContextType getRequestContext(Object request) {
        if (request instanceof DeclareSalaryConsumerType) {
            return ((DeclareSalaryConsumerType) request).getDeclareSalary().getRequestContext();
        } else if (request instanceof GetResultFromDeclareSalaryConsumerType) {
            return ((GetResultFromDeclareSalaryConsumerType) request).getGetResultFromDeclareSalary().getRequestContext();
        }
        throw new RuntimeException("Should not happen!!!");
    }

    public void setRequestTransformer(RequestTransformer requestTransformer) {
        this.requestTransformer = requestTransformer;
    }

    public void setResponseTransformer(ResponseTransformer responseTransformer) {
        this.responseTransformer = responseTransformer;
    }

    /**
     * The addressee decides which requests this receiver accepts and supplies the domain that ping
     * reports on.
     */
    public void setAddressee(Addressee addressee) {
        this.addressee = addressee;
    }
}
