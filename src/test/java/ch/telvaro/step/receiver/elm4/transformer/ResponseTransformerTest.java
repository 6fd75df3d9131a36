/*
 * Checks the tax and tax-at-source response transformers, which turn producer-side integration
 * results back into consumer responses. Each transformer gets a userAgent and the request
 * transformer of its own domain by reflection. Declaration responses are refused without checker
 * results or when they carry an error. Get-result responses are checked for processing, missing
 * completion, producer errors and identified persons that need fallbacks. result() supplies a
 * minimal result whose two integration objects exist but are empty.
 */
package ch.telvaro.step.receiver.elm4.transformer;

import static ch.telvaro.step.Requests.declaration;
import static ch.telvaro.step.Requests.getResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CivilStatusType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourcePersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedSalaryResultType;
import ch.telvaro.step.receiver.elm4.UserAgent;
import ch.telvaro.step.receiver.elm4.transformer.request.TasTransformer;
import ch.telvaro.step.receiver.elm4.transformer.request.TaxTransformer;
import ch.telvaro.step.receiver.elm4.transformer.response.TasResponseTransformer;
import ch.telvaro.step.receiver.elm4.transformer.response.TaxResponseTransformer;
import ch.telvaro.step.shared.bi.integration.NotificationType;
import ch.telvaro.step.shared.bi.integration.NotificationsType;
import ch.telvaro.step.shared.bi.integration.SexType;
import ch.telvaro.step.shared.elm.bi.integration.CheckerResultType;
import ch.telvaro.step.shared.elm.bi.integration.ErrorType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegration;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.GetResultPersonType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultStaffType;
import ch.telvaro.step.shared.elm.bi.integration.PersonType;
import ch.telvaro.step.shared.elm.bi.integration.ProcessingType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.telvaro.step.shared.util.XMLUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ResponseTransformerTest {

    private final TasResponseTransformer tas = new TasResponseTransformer();
    private final TaxResponseTransformer tax = new TaxResponseTransformer();

    @BeforeEach
    void setUp() {
        // Both transformers share the ResponseTransformer type, so one loop sets userAgent on
        // each.
        for (ResponseTransformer transformer : new ResponseTransformer[] {tas, tax}) {
            ReflectionTestUtils.setField(transformer, "userAgent", new UserAgent());
        }
        // Each transformer needs the request transformer of its own domain.
        ReflectionTestUtils.setField(tas, "requestTransformer", new TasTransformer());
        ReflectionTestUtils.setField(tax, "requestTransformer", new TaxTransformer());
    }

    @Test
    void declarationsWithoutCheckerResultsOrWithAnErrorAreRefused() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tas-declaration.xml");
        // A null result, a result without a staff checker result, and a checker result holding an
        // error all throw ApplicationException.
        assertThrows(ApplicationException.class, () -> tas.transformSalaryDeclarationResponse(declaration, null));
        SalaryDeclarationIntegrationResult result = new SalaryDeclarationIntegrationResult();
        assertThrows(ApplicationException.class, () -> tas.transformSalaryDeclarationResponse(declaration, result));
        result.setStaffCheckerResult(new CheckerResultType());
        result.getStaffCheckerResult().setError(new ErrorType());
        assertThrows(ApplicationException.class, () -> tas.transformSalaryDeclarationResponse(declaration, result));
    }

    @Test
    void processingAndMissingCompletionAreAnsweredForBothDomains() throws Exception {
        GetResultIntegrationResult result = result();
        // The expected availability passes through unchanged as the same XML timestamp. The
        // institution carries canton BE, as in the get-result request.
        result.getGetResultIntegration().setProcessing(new ProcessingType());
        result.getGetResultIntegration().getProcessing().setExpectedAvailability(XMLUtils.getXMLGregorianCalendar("2024-05-01T08:00:00Z"));
        ReducedSalaryResultType taxAtSource = tas.transformGetResultResponse(getResult(true, "key", "password"), result)
                .getGetResultFromDeclareSalaryResponse().getSalaryResult();
        assertEquals("2024-05-01T08:00:00Z", taxAtSource.getTaxAtSource().getProcessing().getExpectedAvailability().toXMLFormat());
        assertEquals("BE", taxAtSource.getTaxAtSource().getProcessing().getInstitution().getCantonID().value());
        // The same result is also answered on the tax side, where the processing part carries an
        // addressee context.
        assertNotNull(tax.transformGetResultResponse(getResult(false, "key", "password"), result)
                .getGetResultFromDeclareSalaryResponse().getSalaryResult().getTax().getProcessing().getAddresseeContext());

        // Processing is cleared before completionMissing is set, so each assertion sees only one
        // status.
        result.getGetResultIntegration().setProcessing(null);
        result.getGetResultIntegration().setCompletionMissing(new ch.telvaro.step.shared.bi.integration.EmptyType());
        assertNotNull(tax.transformGetResultResponse(getResult(false, "key", "password"), result)
                .getGetResultFromDeclareSalaryResponse().getSalaryResult().getTax().getCompletionReleaseIsMissing());
    }

    @Test
    void producerErrorsAbortTheResult() throws Exception {
        GetResultIntegrationResult result = result();
        // A single empty error notification is enough to make both domains throw.
        result.getGetResultIntegration().setError(new NotificationsType());
        result.getGetResultIntegration().getError().getNotification().add(new NotificationType());
        assertThrows(ApplicationException.class, () -> tas.transformGetResultResponse(getResult(true, "key", "password"), result));
        assertThrows(ApplicationException.class, () -> tax.transformGetResultResponse(getResult(false, "key", "password"), result));
    }

    @Test
    void identifiedPersonsGetFallbacksForWhatTheyLack() throws Exception {
        // The person has a last name and employee number E-1, plus a lobu person with sex F and
        // employee number L-1. It has an empty info list and no civil status or social insurance
        // number.
        GetResultPersonType.Person person = new GetResultPersonType.Person();
        person.setLastname("Rossi");
        person.setEmployeeNumber("E-1");
        person.setLobuPerson(new PersonType());
        person.getLobuPerson().setSex(SexType.F);
        person.getLobuPerson().setEmployeeNumber("L-1");
        person.setInfo(new NotificationsType());
        GetResultIntegrationResult result = result();
        result.getGetResultIntegration().setGetResultStaff(new GetResultStaffType());
        result.getGetResultIntegration().getGetResultStaff().setIdentified(new GetResultPersonType());
        result.getGetResultIntegration().getGetResultStaff().getIdentified().getPerson().add(person);

        TaxAtSourcePersonType answered = tas.transformGetResultResponse(getResult(true, "key", "password"), result)
                .getGetResultFromDeclareSalaryResponse().getSalaryResult().getTaxAtSource().getSuccess().getStaff().getPerson().get(0);
        // A missing civil status becomes UNKNOWN, and a missing insurance number becomes the
        // unknown marker. Sex comes from the lobu person, L-1 is chosen over E-1, and the empty
        // info list is left null.
        assertEquals(CivilStatusType.UNKNOWN, answered.getCivilStatus().getStatus());
        assertNotNull(answered.getSocialInsuranceIdentification().getUnknown());
        assertEquals("F", answered.getSex().value());
        assertEquals("L-1", answered.getEmployeeNumber());
        assertNull(answered.getInfo());
    }

    /**
     * Both integration objects are set, so the transformers can navigate them even though they are
     * otherwise empty.
     */
    private static GetResultIntegrationResult result() {
        GetResultIntegrationResult result = new GetResultIntegrationResult();
        result.setGetResultIntegration(new GetResultIntegration());
        result.setSalaryDeclarationIntegration(new SalaryDeclarationIntegration());
        return result;
    }
}
