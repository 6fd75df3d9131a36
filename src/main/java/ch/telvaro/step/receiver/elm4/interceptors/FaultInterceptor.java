/*
 * Builds the SOAP fault payloads for the ELMv4 salary declaration consumer service and also acts
 * as a CXF fault interceptor. The service calls createFault to map an ApplicationException's
 * errors, warnings and infos onto a fault state, or throwFault to wrap a single Notification into
 * a NOT_ACCEPTED fault. Both start from the skeleton built by the two-argument createFaultType,
 * which copies request IDs and the test-case marker and takes user agent and institution from the
 * injected UserAgent. On the fault path, handleMessage lets a consumer fault with a real message
 * pass and swaps every other cause for a generic receiver fault.
 */
package ch.telvaro.step.receiver.elm4.interceptors;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ConsumerResponseContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DistributorRequestContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.EmptyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.SalaryDeclarationConsumerFaultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.QualityLevelType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.RequestContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.SalaryDeclarationFaultType;
import ch.telvaro.step.receiver.elm4.UserAgent;
import ch.telvaro.step.receiver.interceptors.AbstractFaultInterceptor;
import ch.telvaro.step.shared.Notification;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerFault;

import java.math.BigInteger;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.phase.Phase;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Turns application errors into Dorreno consumer faults and, as a CXF interceptor, hides every
 * other fault behind a generic one.
 */
@Component("elm4FaultInterceptor")
public class FaultInterceptor extends AbstractFaultInterceptor {

    protected static final Log LOG = LogFactory.getLog(FaultInterceptor.class);

    /**
     * Source of the user agent and institution name written into every fault context by the
     * skeleton createFaultType, so it must be injected before any fault is built.
     */
    @Resource
    private UserAgent userAgent;

    /**
     * Passes the CXF phase USER_LOGICAL to the superclass, which fixes where in the interceptor
     * chain handleMessage runs.
     */
    public FaultInterceptor() {
        super(Phase.USER_LOGICAL);
    }

    /**
     * Replaces every fault except a regular SalaryDeclarationConsumerFault by a generic "service unavailable" fault.
     */
    @Override
    public void handleMessage(SoapMessage message) {
        // With no exception in the message there is nothing to rewrite, so the message passes
        // unchanged.
        Exception fault = message.getContent(Exception.class);
        if (fault == null) {
            return;
        }
        // An exception without a cause is also left as it is; only the cause decides between
        // keeping and replacing the fault.
        Throwable cause = fault.getCause();
        if (cause == null) {
            return;
        }
        // Logs only the first stack frame of the cause, or the cause itself when its stack trace
        // is empty.
        LOG.debug("ApplicationException: " + (cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : cause));
        // A consumer fault built by createFault or throwFault carries a real description and is
        // kept. The one with the message "service unavailable", thrown by createFault for an
        // exception without errors, falls to the else branch along with every other cause, for
        // example a RuntimeException from a transformer.
        if (cause instanceof SalaryDeclarationConsumerFault && !cause.getMessage().equals("service unavailable")) {
            LOG.info(fault.getMessage());
        } else {
            // The new SoapFault uses the receiver fault code of the message's SOAP version and
            // replaces the original exception together with all its details.
            message.setContent(Exception.class, new SoapFault("service unavailable", message.getVersion().getReceiver()));
        }
    }

    /**
     * The fault code comes from the quality level of the first error alone, so errors
     * [PLAUSIBILITY, VALIDITY] give NOT_PLAUSIBLE. Errors, warnings and infos are each converted
     * with createNotification in the request's language. An exception without errors is thrown
     * instead of returned, so every returned fault holds at least one error notification, and the
     * service relies on that when it reads the first error's description.
     */
    public SalaryDeclarationConsumerFaultType createFault(DistributorRequestContextType distributorContext,
                                                          RequestContextType context, ApplicationException exception) throws SalaryDeclarationConsumerFault {
        // With no errors there is nothing to describe, so the generic fault is thrown, which
        // handleMessage treats like any unexpected cause.
        if (exception.getErrors().size() == 0) {
            throw new SalaryDeclarationConsumerFault("service unavailable");
        }
        SalaryDeclarationConsumerFaultType faultType = createFaultType(distributorContext, context);
        switch (exception.getErrors().get(0).getQualityLevel()) {
            case VALIDITY:
                faultType.getSalaryDeclarationFault().getFaultState().setCode(FaultCodeType.NOT_VALID);
                break;
            case PLAUSIBILITY:
                faultType.getSalaryDeclarationFault().getFaultState().setCode(FaultCodeType.NOT_PLAUSIBLE);
                break;
            // Every other quality level maps to NOT_ACCEPTED.
            default:
                faultType.getSalaryDeclarationFault().getFaultState().setCode(FaultCodeType.NOT_ACCEPTED);
        }
        NotificationsType notifications = new NotificationsType();
        for (ch.telvaro.step.shared.bi.integration.NotificationType notification : exception.getErrors()) {
            notifications.getNotification().add(createNotification(notification, context.getLanguageCode()));
        }
        faultType.getSalaryDeclarationFault().getFaultState().setError(notifications.getNotification().size() > 0 ? notifications : null);
        notifications = new NotificationsType();
        for (ch.telvaro.step.shared.bi.integration.NotificationType notification : exception.getWarnings()) {
            notifications.getNotification().add(createNotification(notification, context.getLanguageCode()));
        }
        // An empty warning or info list is stored as null, so the element is left out rather than
        // sent empty. A fresh NotificationsType is used for each list so that the lists share no
        // entries.
        faultType.getSalaryDeclarationFault().getFaultState().setWarning(notifications.getNotification().size() > 0 ? notifications : null);
        notifications = new NotificationsType();
        for (ch.telvaro.step.shared.bi.integration.NotificationType notification : exception.getInfos()) {
            notifications.getNotification().add(createNotification(notification, context.getLanguageCode()));
        }
        faultType.getSalaryDeclarationFault().getFaultState().setInfo(notifications.getNotification().size() > 0 ? notifications : null);
        return faultType;
    }

    /**
     * Returns the consumer fault rather than throwing it, so callers write throw
     * faultInterceptor.throwFault(...). The fault message and the notification description are
     * built the same way, from the Dorreno ID, the step ID and the request language.
     */
    public SalaryDeclarationConsumerFault throwFault(Notification notification,
                                                     DistributorRequestContextType distributorContext,
                                                     RequestContextType context) {
        return new SalaryDeclarationConsumerFault(createDescription(notification.getDorrenoID(), notification.getStepID(),
                context.getLanguageCode().value()),
                createFaultType(notification, distributorContext, context));
    }

    /**
     * Builds a NOT_ACCEPTED fault with exactly one error notification at ACCEPTANCE level. Its
     * description code is the Dorreno ID of the given notification.
     */
    private SalaryDeclarationConsumerFaultType createFaultType(Notification notification,
                                                               DistributorRequestContextType distributorContext, RequestContextType context) {
        SalaryDeclarationConsumerFaultType faultType = createFaultType(distributorContext, context);
        faultType.getSalaryDeclarationFault().getFaultState().setCode(FaultCodeType.NOT_ACCEPTED);
        faultType.getSalaryDeclarationFault().getFaultState().setError(new NotificationsType());
        faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().add(
                new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType());
        faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).setDescription(createDescription(
                notification.getDorrenoID(), notification.getStepID(), context.getLanguageCode().value()));
        faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).setDescriptionCode(
                BigInteger.valueOf(notification.getDorrenoID()));
        faultType.getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).setQualityLevel(
                QualityLevelType.ACCEPTANCE);
        return faultType;
    }

    /**
     * The quality level is translated through its string value, so the internal and wire enums
     * have to agree on it. The code rewrite below changes the passed-in notification itself, so
     * the exception's own list is altered as well.
     */
    private ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType createNotification(
            ch.telvaro.step.shared.bi.integration.NotificationType stepNotification,
            LanguageCodeType language) {
        // error 1800 is reported to the distributor as error 3800
        if (stepNotification.getDescriptionCode().equals(BigInteger.valueOf(Notification.ERROR_1800.getDorrenoID()))) {
            // The code is rewritten on the incoming object before it is copied, so both the copied
            // code and any generated description below use 3800.
            stepNotification.setDescriptionCode(BigInteger.valueOf(Notification.ERROR_3800.getDorrenoID()));
        }
        ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType notification =
                new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType();
        notification.setQualityLevel(QualityLevelType.fromValue(stepNotification.getQualityLevel().value()));
        notification.setDescriptionCode(stepNotification.getDescriptionCode());
        // A description with text is kept as given. Otherwise one is built from the code and sub
        // code in the request language, which needs the code to fit an int.
        notification.setDescription(StringUtils.hasText(stepNotification.getDescription()) ? stepNotification.getDescription() :
                createDescription(Integer.valueOf(stepNotification.getDescriptionCode().toString()), stepNotification.getSubCode(),
                        language.value()));
        return notification;
    }

    /**
     * Builds the skeleton shared by both fault paths and leaves the fault state empty for the
     * caller to fill. Response IDs are "n/a" because no response was produced. The test case is
     * copied as it is into the fault context, while the consumer context only gets an empty marker
     * when the request has one.
     */
    private SalaryDeclarationConsumerFaultType createFaultType(DistributorRequestContextType distributorContext,
                                                               RequestContextType context) {
        SalaryDeclarationConsumerFaultType faultType = new SalaryDeclarationConsumerFaultType();
        faultType.setConsumerFaultContext(new ConsumerResponseContextType());
        faultType.getConsumerFaultContext().setDistributorRequestID(distributorContext.getDistributorRequestID());
        faultType.getConsumerFaultContext().setConsumerResponseID("n/a");
        faultType.getConsumerFaultContext().setTestCase(context.getTestCase() != null ? new EmptyType() : null);
        faultType.setSalaryDeclarationFault(new SalaryDeclarationFaultType());
        faultType.getSalaryDeclarationFault().setFaultContext(new FaultContextType());
        faultType.getSalaryDeclarationFault().getFaultContext().setUserAgent(userAgent.getUserAgent());
        faultType.getSalaryDeclarationFault().getFaultContext().setInstitutionName(userAgent.getInstitutionName());
        faultType.getSalaryDeclarationFault().getFaultContext().setTransmissionDate(context.getTransmissionDate());
        faultType.getSalaryDeclarationFault().getFaultContext().setRequestID(context.getRequestID());
        faultType.getSalaryDeclarationFault().getFaultContext().setResponseID("n/a");
        faultType.getSalaryDeclarationFault().getFaultContext().setTestCase(context.getTestCase());
        faultType.getSalaryDeclarationFault().setFaultState(new FaultStateType());
        return faultType;
    }
}
