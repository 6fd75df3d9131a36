/*
 * Checks FaultInterceptor in two roles. createFault turns the notifications of an
 * ApplicationException into a consumer fault structure, and handleMessage replaces the exception
 * carried on an outgoing SOAP message. The fault code is chosen from the first error's quality
 * level. Error texts are given in the request's language, with a fallback built from the code when
 * no text is given. Without errors, createFault throws instead of returning. The interceptor is
 * created without a container, so its userAgent is injected by reflection.
 */
package ch.telvaro.step.receiver.elm4.interceptors;

import static ch.telvaro.step.Requests.declaration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerFault;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.SalaryDeclarationConsumerFaultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultStateType;
import ch.telvaro.step.receiver.elm4.UserAgent;
import ch.telvaro.step.shared.bi.integration.NotificationType;
import ch.telvaro.step.shared.bi.integration.QualityLevelType;
import ch.telvaro.step.shared.exception.ApplicationException;

import java.math.BigInteger;

import org.apache.cxf.binding.soap.Soap11;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class FaultInterceptorTest {

    private final FaultInterceptor interceptor = new FaultInterceptor();
    /**
     * The request is reloaded before each test, so its contexts can be passed to createFault
     * freshly every time.
     */
    private DeclareSalaryConsumerType request;

    @BeforeEach
    void setUp() throws Exception {
        // Set by reflection because no container wires the interceptor here.
        ReflectionTestUtils.setField(interceptor, "userAgent", new UserAgent());
        request = declaration("tax-declaration.xml");
    }

    @Test
    void theFirstErrorDecidesTheFaultCode() throws Exception {
        // Only the first error counts. VALIDITY followed by PLAUSIBILITY gives NOT_VALID, the
        // reverse order gives NOT_PLAUSIBLE, and a lone COMMENT error gives NOT_ACCEPTED.
        assertEquals(FaultCodeType.NOT_VALID, faultState(QualityLevelType.VALIDITY, QualityLevelType.PLAUSIBILITY).getCode());
        assertEquals(FaultCodeType.NOT_PLAUSIBLE, faultState(QualityLevelType.PLAUSIBILITY, QualityLevelType.VALIDITY).getCode());
        assertEquals(FaultCodeType.NOT_ACCEPTED, faultState(QualityLevelType.COMMENT).getCode());
    }

    @Test
    void notificationsAreDescribedInTheRequestLanguageAndEmptyListsLeftUnset() throws Exception {
        ApplicationException exception = new ApplicationException();
        // An acceptance error with code 1800 and no description, plus an info that brings its own
        // text.
        exception.getErrors().add(notification(QualityLevelType.ACCEPTANCE, 1800, null));
        exception.getInfos().add(notification(QualityLevelType.COMMENT, 4711, "Stored."));

        FaultStateType state = interceptor.createFault(request.getDistributorRequestContext(),
                request.getDeclareSalary().getRequestContext(), exception).getSalaryDeclarationFault().getFaultState();
        // The 1800 acceptance error is answered with code 3800 and a standard German text, chosen
        // by the language of the tax request.
        assertEquals(3800, state.getError().getNotification().get(0).getDescriptionCode().intValue());
        assertEquals("Die Anfrage wurde nicht angenommen.", state.getError().getNotification().get(0).getDescription());
        // No warnings were given, so the warning block stays null instead of holding an empty
        // list.
        assertNull(state.getWarning());
        // An info keeps its own text, and its quality level serialises as "Comment".
        assertEquals("Stored.", state.getInfo().getNotification().get(0).getDescription());
        assertEquals("Comment", state.getInfo().getNotification().get(0).getQualityLevel().value());

        // For code 4711 with no text, the description is built from the code as "Fehler 4711.".
        exception.getErrors().set(0, notification(QualityLevelType.ACCEPTANCE, 4711, null));
        assertEquals("Fehler 4711.", interceptor.createFault(request.getDistributorRequestContext(),
                request.getDeclareSalary().getRequestContext(), exception).getSalaryDeclarationFault().getFaultState()
                .getError().getNotification().get(0).getDescription());
    }

    @Test
    void withoutErrorsThereIsOnlyServiceUnavailable() {
        // Without any error there is no fault structure to build, so a consumer fault saying
        // "service unavailable" is thrown instead.
        SalaryDeclarationConsumerFault fault = assertThrows(SalaryDeclarationConsumerFault.class, () -> interceptor.createFault(
                request.getDistributorRequestContext(), request.getDeclareSalary().getRequestContext(), new ApplicationException()));
        assertEquals("service unavailable", fault.getMessage());
    }

    @Test
    void onlyConsumerFaultsWithNotificationsLeaveUnchanged() {
        // A consumer fault that carries fault info passes through as the very same instance.
        SalaryDeclarationConsumerFault consumerFault = new SalaryDeclarationConsumerFault("Die Anfrage wurde nicht angenommen.",
                new SalaryDeclarationConsumerFaultType());
        Fault passing = new Fault(consumerFault);
        assertSame(passing, shield(passing));
        // An exception with no cause is also left unchanged.
        IllegalStateException withoutCause = new IllegalStateException("no cause");
        assertSame(withoutCause, shield(withoutCause));

        // A consumer fault without fault info, or any other cause such as a NullPointerException,
        // is replaced by a new SoapFault. It has the message "service unavailable", the SOAP 1.1
        // Receiver code and no cause.
        for (Exception cause : new Exception[] {new SalaryDeclarationConsumerFault("service unavailable"), new NullPointerException()}) {
            SoapFault replaced = (SoapFault) shield(new Fault(cause));
            assertEquals("service unavailable", replaced.getMessage());
            assertEquals(Soap11.getInstance().getReceiver(), replaced.getFaultCode());
            assertNull(replaced.getCause());
        }
    }

    /**
     * Places the exception as the message's Exception content and runs the interceptor. It then
     * reads the content back, because the interceptor swaps the exception on the message in place.
     */
    private Exception shield(Exception fault) {
        SoapMessage message = new SoapMessage(new MessageImpl());
        message.setContent(Exception.class, fault);
        interceptor.handleMessage(message);
        return message.getContent(Exception.class);
    }

    /**
     * Adds one error per given level, in order, each with code 1234 and a description, so only the
     * order of the levels differs between calls.
     */
    private FaultStateType faultState(QualityLevelType... errorLevels) throws Exception {
        ApplicationException exception = new ApplicationException();
        for (QualityLevelType level : errorLevels) {
            exception.getErrors().add(notification(level, 1234, "Checked."));
        }
        SalaryDeclarationConsumerFaultType fault = interceptor.createFault(request.getDistributorRequestContext(),
                request.getDeclareSalary().getRequestContext(), exception);
        return fault.getSalaryDeclarationFault().getFaultState();
    }

    /**
     * Builds a notification with the given level, code and description; a null description leaves
     * the text to the interceptor.
     */
    private static NotificationType notification(QualityLevelType level, int code, String description) {
        NotificationType notification = new NotificationType();
        notification.setQualityLevel(level);
        notification.setDescriptionCode(BigInteger.valueOf(code));
        notification.setDescription(description);
        return notification;
    }
}
