/*
 * Starts the whole application on a random port with a fixed maintenance window and drives both
 * endpoints through real SOAP clients. Each test builds its clients with distributor, loads
 * request fixtures through the Requests helpers, and checks answers or fault codes. The tax result
 * test reads the result credentials from the captured console output, which is why the output
 * capture extension is registered; the tax-at-source tests take their credentials from the
 * declaration answer instead.
 */
package ch.telvaro.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ch.telvaro.step.Requests.declaration;
import static ch.telvaro.step.Requests.getResult;

import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerFault;
import ch.dorreno.schema.sd._20130514.salarydeclarationconsumerservice.SalaryDeclarationConsumerPort;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.EmptyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.SocialInsuranceIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.PingConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.PingConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.CredentialsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ResponseCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.SuccessResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceResultSuccessType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceSalaryResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxQuittanceType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Every job, called as a distributor calls it: over HTTP, timestamped, signed with the demo
 * distributor key and encrypted for the receiver.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "step.maintenance.start=2030-01-05T20:00:00Z", "step.maintenance.end=2030-01-05T23:00:00Z",
        "step.maintenance.message.fr=Maintenance du système"})
@ExtendWith(OutputCaptureExtension.class)
class DistributorJobsTest {

    // Filled once the server has started, and used to build each endpoint address.
    @LocalServerPort
    private int port;

    @Test
    void pingAnswersOnBothEndpointsWithTheMaintenanceWindow() {
        // The same ping must answer on both the tax and the tax-at-source path, each reporting the
        // window set in the test properties.
        for (String domain : new String[] {"tax", "tas"}) {
            PingConsumerResponseType response = distributor(domain, true).pingConsumer(new PingConsumerType());
            assertNotNull(response.getTimestamp());
            // Compared in the same UTC form as the step.maintenance.end property, so the window
            // end must come back unchanged.
            assertEquals("2030-01-05T23:00:00Z", response.getPlannedMaintenance().getEnd().toXMLFormat());
            // The producer message comes from the step.maintenance.message.fr property, so its
            // language is fr.
            assertEquals("fr", response.getPlannedMaintenance().getProducerMessages().getMessage().get(0).getLanguage().value());
            assertEquals("Maintenance du système", response.getPlannedMaintenance().getProducerMessages().getMessage().get(0).getValue());
        }
    }

    @Test
    void taxDeclarationIsAcceptedAndItsResultCountsTheTags(CapturedOutput output) throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tax-declaration.xml");
        DeclareSalaryConsumerResponseType response = distributor("tax", true).declareSalaryConsumer(declaration);
        // Expects acceptance with exactly one info notification in the declaration answer.
        assertEquals(ResponseCodeType.ACCEPTED, response.getJobState().getTax().getSuccess().getResponseState().getCode());
        assertEquals(1, response.getJobState().getTax().getSuccess().getResponseState().getInfo().getNotification().size());
        // Expects two of the fixture's tax salary entries to carry a tax salary and one a tax
        // annuity, already in the acceptance.
        assertEquals(2, response.getJobState().getTax().getSuccess().getProcessFinished().getNumberOfTaxSalaryTags());
        assertEquals(1, response.getJobState().getTax().getSuccess().getProcessFinished().getNumberOfTaxAnnuityTags());

        // The STEP core hands the tax credentials to the company outside this service: its log.
        Matcher credentials = Pattern.compile("declaration " + declaration.getDistributorRequestContext().getDeclarationID()
                + " \\(TAX\\): key=(\\S+) password=(\\S+)").matcher(output.getOut());
        // The first matching log line gives the key in group one and the password in group two;
        // each runs up to the next whitespace.
        credentials.find();
        // The false flag builds a tax request rather than a tax-at-source one, matching the tax
        // endpoint.
        GetResultFromDeclareSalaryConsumerType getResult = getResult(false, credentials.group(1), credentials.group(2));
        TaxQuittanceType quittance = distributor("tax", true).getResultFromDeclareSalaryConsumer(getResult)
                .getGetResultFromDeclareSalaryResponse().getSalaryResult().getTax().getSuccess().getProcessFinished();
        // The result's quittance must repeat the counts of the acceptance.
        assertEquals(2, quittance.getNumberOfTaxSalaryTags());
        assertEquals(1, quittance.getNumberOfTaxAnnuityTags());
    }

    @Test
    void taxAtSourceDeclarationGivesResultCredentialsAndIdentifiedPersons() throws Exception {
        // The helper also checks that the tax-at-source job state names the institution.
        SuccessResponseType success = declareTaxAtSource(declaration("tas-declaration.xml"));
        assertEquals(ResponseCodeType.ACCEPTED, success.getResponseState().getCode());

        // The result is fetched with the credentials from the declaration answer itself.
        TaxAtSourceResultSuccessType result = taxAtSourceResult(success.getResult().getCredentials()).getSuccess();
        assertEquals("Rossi", result.getStaff().getPerson().get(0).getLastname());
        // These values come from the fixture's first person and first tax-at-source salary.
        assertEquals(351, result.getStaff().getPerson().get(0).getTaxAtSourceSalaries().getTaxAtSourceSalary().get(0).getTaxAtSourceMunicipalityID());
        assertEquals("2024-03", result.getStaff().getPerson().get(0).getTaxAtSourceSalaries().getTaxAtSourceSalary().get(0).getCurrentMonth().toXMLFormat());
        assertEquals(1, result.getSummary().getNumberOfTaxAtSourceSalaryTags());
        assertEquals("BE", result.getInstitution().getCantonID().value());
    }

    @Test
    void taxAtSourceResultWithoutPersonsRebuildsTheTotals() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tas-declaration.xml");
        // With all persons removed, the result must still report the month, correction and year
        // totals.
        declaration.getDeclareSalary().getSalaryDeclaration().getCompany().getStaff().getPerson().clear();

        TaxAtSourceResultSuccessType result = taxAtSourceResult(declareTaxAtSource(declaration).getResult().getCredentials()).getSuccess();
        // No persons means no staff element, while the quittance without completion is still
        // filled.
        assertNull(result.getStaff());
        assertEquals("2024-03", result.getTaxAtSourceQuittanceWithoutCompletion().getTotalMonth().getCurrentMonth().toXMLFormat());
        // Amounts are compared as plain strings, so their scale of two decimals is part of the
        // expectation.
        assertEquals("600.00", result.getTaxAtSourceQuittanceWithoutCompletion().getTotalMonth().getTotalTaxAtSource().toPlainString());
        assertEquals("2024-01", result.getTaxAtSourceQuittanceWithoutCompletion().getCorrectionMonth().get(0).getMonth().toXMLFormat());
        assertEquals("1.00", result.getTaxAtSourceQuittanceWithoutCompletion().getCorrectionMonth().get(0).getTotalCommission().toPlainString());
        assertEquals("2024-12-31", result.getTaxAtSourceQuittanceWithoutCompletion().getTotalYear().getPeriod().getUntil().toXMLFormat());
        assertEquals("18100.00", result.getTaxAtSourceQuittanceWithoutCompletion().getTotalYear().getTotalTaxableEarning().toPlainString());
    }

    @Test
    void personWithoutSocialInsuranceNumberNeedsCompletion() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tas-declaration.xml");
        // An unknown social insurance number replaces the first person's number.
        SocialInsuranceIdentificationType unknown = new SocialInsuranceIdentificationType();
        unknown.setUnknown(new EmptyType());
        declaration.getDeclareSalary().getSalaryDeclaration().getCompany().getStaff().getPerson().get(0).getParticulars()
                .setSocialInsuranceIdentification(unknown);

        SuccessResponseType success = declareTaxAtSource(declaration);
        // Such a person turns the acceptance into a warning, with a completion expiry and
        // credentials under completion and result.
        assertEquals(ResponseCodeType.ACCEPTED_WITH_WARNING, success.getResponseState().getCode());
        assertNotNull(success.getCompletionAndResult().getCompletion().getExpiryDate());
        // Until the completion is released, the result must report the missing release rather than
        // success.
        assertNotNull(taxAtSourceResult(success.getCompletionAndResult().getCredentials()).getCompletionReleaseIsMissing());
    }

    @Test
    void refusalsAreConsumerFaults() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tax-declaration.xml");
        // Both contract synchronization operations are refused on either endpoint with code 3101.
        assertEquals(3101, faultCode(() -> distributor("tax", true).synchronizeContractConsumer(declaration)));
        assertEquals(3101, faultCode(() -> distributor("tas", true).getResultFromSynchronizeContractConsumer(getResult(true, "k", "p"))));
        // Credentials that were never issued give 3800.
        assertEquals(3800, faultCode(() -> distributor("tax", true).getResultFromDeclareSalaryConsumer(getResult(false, "k", "p"))));
        // An unsecured call to the tax endpoint is expected to give 3002.
        assertEquals(3002, faultCode(() -> distributor("tax", false).declareSalaryConsumer(declaration)));

        // The calls above were all refused, so this is the first accepted submission, and the
        // repeat below is a duplicate of it.
        distributor("tax", true).declareSalaryConsumer(declaration);
        SalaryDeclarationConsumerFault twice = assertThrows(SalaryDeclarationConsumerFault.class,
                () -> distributor("tax", true).declareSalaryConsumer(declaration));
        // The duplicate is a not-accepted fault whose first error code is 3800, with the fault
        // message asserted word for word.
        assertEquals(FaultCodeType.NOT_ACCEPTED, twice.getFaultInfo().getSalaryDeclarationFault().getFaultState().getCode());
        assertEquals(3800, twice.getFaultInfo().getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).getDescriptionCode().intValue());
        assertEquals("Die Anfrage wurde nicht angenommen.", twice.getMessage());

        // Changing the first person's residence canton makes the tax endpoint see the declaration
        // as not addressed to it.
        declaration.getDeclareSalary().getSalaryDeclaration().getCompany().getStaff().getPerson().get(0).getParticulars()
                .setResidenceCanton(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CantonAndEXType.ZH);
        // A fresh declaration ID keeps the duplicate check from answering first, so the 3001 comes
        // from the changed canton.
        declaration.getDistributorRequestContext().setDeclarationID(UUID.randomUUID().toString());
        assertEquals(3001, faultCode(() -> distributor("tax", true).declareSalaryConsumer(declaration)));

        DeclareSalaryConsumerType otherDomain = declaration("tax-declaration.xml");
        // The only addressee left is an AHV/AVS one that is processed by the distributor, so the
        // tax endpoint is not addressed and answers 3001.
        ControlsMultiType ahvavs = new ControlsMultiType();
        ahvavs.setProcessByDistributor(true);
        otherDomain.getDeclareSalary().getJob().getAddressees().setTax(null);
        otherDomain.getDeclareSalary().getJob().getAddressees().getAHVAVS().add(ahvavs);
        assertEquals(3001, faultCode(() -> distributor("tax", true).declareSalaryConsumer(otherDomain)));
    }

    @Test
    void otherFaultsLeaveAsServiceUnavailable() {
        // A tax-at-source result request at the tax endpoint has no tax identification.
        SOAPFaultException fault = assertThrows(SOAPFaultException.class,
                () -> distributor("tax", true).getResultFromDeclareSalaryConsumer(getResult(true, "k", "p")));
        // Faults outside the consumer fault type reach the client as a plain SOAP fault with the
        // message service unavailable.
        assertEquals("service unavailable", fault.getMessage());
    }

    // Declares at the tax-at-source endpoint, checks the institution reference and returns the
    // success part for the caller's own checks.
    private SuccessResponseType declareTaxAtSource(DeclareSalaryConsumerType declaration) throws Exception {
        DeclareSalaryConsumerResponseType response = distributor("tas", true).declareSalaryConsumer(declaration);
        assertEquals("BE-QST", response.getJobState().getTaxAtSource().getInstitutionIDRef());
        return response.getJobState().getTaxAtSource().getSuccess();
    }

    // The true flag builds a tax-at-source result request for the given credentials.
    private TaxAtSourceSalaryResultType taxAtSourceResult(CredentialsType credentials) throws Exception {
        return distributor("tas", true).getResultFromDeclareSalaryConsumer(getResult(true, credentials.getKey(), credentials.getPassword()))
                .getGetResultFromDeclareSalaryResponse().getSalaryResult().getTaxAtSource();
    }

    // Lets faultCode take lambdas whose calls declare checked exceptions.
    private interface Call {
        void run() throws Exception;
    }

    // Fails the test unless the call throws the consumer fault; otherwise returns the description
    // code of the fault's first error notification.
    private static int faultCode(Call call) {
        SalaryDeclarationConsumerFault fault = assertThrows(SalaryDeclarationConsumerFault.class, call::run);
        return fault.getFaultInfo().getSalaryDeclarationFault().getFaultState().getError().getNotification().get(0).getDescriptionCode().intValue();
    }

    /**
     * A client of the endpoint; a secured one applies the demo distributor's WS-Security.
     */
    private SalaryDeclarationConsumerPort distributor(String domain, boolean secured) {
        // A new proxy is built on each call, so interceptors added here never leak into other
        // clients.
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(SalaryDeclarationConsumerPort.class);
        // The domain is the first path segment, tax or tas, which selects the endpoint.
        factory.setAddress("http://localhost:" + port + "/" + domain + "/SalaryDeclarationConsumerService");
        SalaryDeclarationConsumerPort client = (SalaryDeclarationConsumerPort) factory.create();
        if (secured) {
            // Requests are timestamped, signed with the distributor key and encrypted for the
            // receiver's key, all from the same crypto properties file.
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("action", "Timestamp Signature Encrypt");
            properties.put("user", "distributor");
            properties.put("encryptionUser", "receiver");
            properties.put("signaturePropFile", "keys/distributor-crypto.properties");
            properties.put("encryptionPropFile", "keys/distributor-crypto.properties");
            properties.put("decryptionPropFile", "keys/distributor-crypto.properties");
            // Answers every callback with the demo password of the distributor key.
            properties.put("passwordCallbackRef", (javax.security.auth.callback.CallbackHandler) callbacks -> {
                for (Callback callback : callbacks) {
                    ((WSPasswordCallback) callback).setPassword("distributor-demo");
                }
            });
            ClientProxy.getClient(client).getOutInterceptors().add(new WSS4JOutInterceptor(properties));
            // The in interceptor with the same properties checks and decrypts the receiver's
            // secured answers; an unsecured client sends and reads plain SOAP.
            ClientProxy.getClient(client).getInInterceptors().add(new WSS4JInInterceptor(properties));
        }
        return client;
    }
}
