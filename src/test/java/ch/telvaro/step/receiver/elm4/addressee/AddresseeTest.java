/*
 * Exercises the tax and tax-at-source addressees, both configured for canton BE. It checks whether
 * exactly one addressee of a job is marked as processed by the distributor, whether a customer
 * identification holds the identifiers each domain expects, and whether declarations and result
 * requests are addressed to them. Requests are loaded through Requests and then changed step by
 * step, so the assertions inside each test depend on their order.
 */
package ch.telvaro.step.receiver.elm4.addressee;

import static ch.telvaro.step.Requests.declaration;
import static ch.telvaro.step.Requests.getResult;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CantonAndEXType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.ParticularsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceCustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AddresseeTest {

    private final TaxAddressee tax = new TaxAddressee();
    private final TasAddressee tas = new TasAddressee();

    /**
     * Both addressees are enabled for BE before each test, so tests that change the id, the
     * enabled flag or acceptEx start from a known state.
     */
    @BeforeEach
    void receiveForBern() {
        tax.setId("BE");
        tax.setEnabled(true);
        tas.setId("BE");
        tas.setEnabled(true);
    }

    @Test
    void exactlyOneAddresseeMustBeProcessedByTheDistributor() {
        AddresseeType addressees = new AddresseeType();
        // An empty addressee structure has no processed entry, so the result is not unique.
        assertFalse(tax.isProcessedUnique(addressees));

        ControlsType taxControl = new ControlsType();
        taxControl.setProcessByDistributor(true);
        addressees.setTax(taxControl);
        // A BVG entry without the process flag and a null list entry are both ignored when
        // counting, leaving the tax control as the only processed addressee.
        addressees.getBVGLPP().add(new ControlsMultiType());
        addressees.getBVGLPP().add(null);
        assertTrue(tax.isProcessedUnique(addressees));

        ControlsMultiType taxAtSourceControl = new ControlsMultiType();
        taxAtSourceControl.setProcessByDistributor(true);
        // A second processed addressee, in the tax-at-source list, makes two, so the result is no
        // longer unique.
        addressees.getTaxAtSource().add(taxAtSourceControl);
        assertFalse(tax.isProcessedUnique(addressees));
    }

    @Test
    void taxNeedsNoIdentifierAndOtherDomainsExactlyOne() {
        // Tax accepts a missing identification, while tax at source needs exactly one identifier.
        assertTrue(tax.isIdentifierUnique(null));
        assertFalse(tas.isIdentifierUnique(null));

        CustomerIdentificationType identification = new CustomerIdentificationType();
        assertTrue(tax.isIdentifierUnique(identification));
        assertFalse(tas.isIdentifierUnique(identification));

        // With one AHV number present, tax rejects the identification because it must carry none,
        // while tas now has exactly one identifier.
        identification.getAHVAVS().add("AK-1");
        assertFalse(tax.isIdentifierUnique(identification));
        assertTrue(tas.isIdentifierUnique(identification));

        // The added tax-at-source identification makes two identifiers, so tas rejects it as well.
        identification.getTaxAtSource().add(new TaxAtSourceCustomerIdentificationType());
        assertFalse(tas.isIdentifierUnique(identification));
    }

    @Test
    void taxPersonsMustLiveInTheCantonOrAbroadWhereThatIsAccepted() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tax-declaration.xml");
        // The first person's particulars are changed in place, and isAddressed reads that same
        // object.
        ParticularsType particulars = declaration.getDeclareSalary().getSalaryDeclaration().getCompany().getStaff().getPerson().get(0).getParticulars();
        assertTrue(tax.isAddressed(declaration));

        // Residence abroad is refused until acceptEx is set. Another canton (ZH) is refused even
        // with acceptEx.
        particulars.setResidenceCanton(CantonAndEXType.EX);
        assertFalse(tax.isAddressed(declaration));
        tax.setAcceptEx(true);
        assertTrue(tax.isAddressed(declaration));

        particulars.setResidenceCanton(CantonAndEXType.ZH);
        assertFalse(tax.isAddressed(declaration));

        particulars.setResidenceCanton(CantonAndEXType.BE);
        // Even with residence back in BE, a disabled addressee refuses the declaration.
        tax.setEnabled(false);
        assertFalse(tax.isAddressed(declaration));
    }

    @Test
    void taxAtSourceIsAddressedByItsCantonAndItsProcessedAddressee() throws Exception {
        DeclareSalaryConsumerType declaration = declaration("tas-declaration.xml");
        // This declaration is addressed to tax at source only, so the tax addressee refuses it.
        assertTrue(tas.isAddressed(declaration));
        assertFalse(tax.isAddressed(declaration));

        tas.setId("ZH");
        assertFalse(tas.isAddressed(declaration));
        tas.setId("BE");

        // Canton BE still matches here, but the processed addressee is now tax and the
        // tax-at-source entry is not processed, so tas refuses.
        ControlsType taxControl = new ControlsType();
        taxControl.setProcessByDistributor(true);
        declaration.getDeclareSalary().getJob().getAddressees().setTax(taxControl);
        declaration.getDeclareSalary().getJob().getAddressees().getTaxAtSource().get(0).setProcessByDistributor(false);
        assertFalse(tas.isAddressed(declaration));
    }

    @Test
    void resultRequestsAreAddressedByTheCantonOfTheirDomain() throws Exception {
        // The domain of a result request follows from which identification slot getResult filled.
        // Canton BE comes from the request template.
        assertTrue(tax.isAddressed(getResult(false, "key", "password")));
        assertTrue(tas.isAddressed(getResult(true, "key", "password")));

        tax.setId("ZH");
        assertFalse(tax.isAddressed(getResult(false, "key", "password")));
        // Disabling an addressee refuses result requests too, not only declarations.
        tas.setEnabled(false);
        assertFalse(tas.isAddressed(getResult(true, "key", "password")));
    }
}
