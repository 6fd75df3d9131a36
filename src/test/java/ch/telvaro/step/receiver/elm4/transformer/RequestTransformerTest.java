/*
 * Checks how TaxTransformer fills a SalaryDeclarationIntegration from a consumer declaration. The
 * original version is derived from the minor version in versionMappingFrom. The contact person
 * gets fallbacks for the name, the phone number and a blank email.
 */
package ch.telvaro.step.receiver.elm4.transformer;

import static ch.telvaro.step.Requests.declaration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.ContactPersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.VersionMappingFromType;
import ch.telvaro.step.receiver.elm4.transformer.request.TaxTransformer;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class RequestTransformerTest {

    private final TaxTransformer transformer = new TaxTransformer();

    @Test
    void onlyMinorVersionsFourAndFiveMapToTheirRelease() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tax-declaration.xml");
        // As loaded, the declaration maps to the 20130514 release.
        assertEquals("20130514", transformer.transformSalaryDeclaration(declaration).getDistributorRequest().getOriginalVersion());

        // "4.00" yields UNKNOWN although it equals 4.0 numerically, so the mapping depends on the
        // decimal's scale as well as its value.
        String[][] mappings = {{"4.0", "20130514"}, {"5.0", "20200220"}, {"4.00", "UNKNOWN"}};
        for (String[] mapping : mappings) {
            VersionMappingFromType versionMapping = new VersionMappingFromType();
            versionMapping.setSalaryDeclarationMinorVersion(new BigDecimal(mapping[0]));
            // The same declaration is reused, and each pass replaces its version mapping before
            // transforming again.
            declaration.getDistributorRequestContext().setVersionMappingFrom(versionMapping);
            assertEquals(mapping[1], transformer.transformSalaryDeclaration(declaration).getDistributorRequest().getOriginalVersion());
        }
    }

    @Test
    void contactNameFallsBackToTheEmailThenToNotAvailable() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tax-declaration.xml");
        ContactPersonType contact = new ContactPersonType();
        // With only an email set, the name falls back to that email and the phone number to "n/a".
        contact.setEmailAddress("hr@demo.ch");
        declaration.getDeclareSalary().getSalaryDeclaration().getGeneralSalaryDeclarationDescription().setContactPerson(contact);

        SalaryDeclarationIntegration integration = transformer.transformSalaryDeclaration(declaration);
        assertEquals("hr@demo.ch", integration.getContactPerson().getName());
        assertEquals("n/a", integration.getContactPerson().getPhoneNumber());

        // A blank email counts as absent. The name becomes "n/a" and the email is left null.
        contact.setEmailAddress(" ");
        integration = transformer.transformSalaryDeclaration(declaration);
        assertEquals("n/a", integration.getContactPerson().getName());
        assertNull(integration.getContactPerson().getEmailAddress());
    }
}
