package ch.telvaro.step.receiver.elm4.addressee;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.DomainIdentificationType;
import ch.telvaro.step.shared.bi.integration.DomainType;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The institution id and other settings are bound from the elm4.tas.* properties.
 */
@Component(value = "elm4TasAddressee")
@ConfigurationProperties("elm4.tas")
public class TasAddressee extends AbstractInstitutionAddressee {

    /**
     * The identification's single entry must be a tax-at-source one for this institution's canton.
     */
    @Override
    protected boolean isCustomerIdentified(CustomerIdentificationType identification) {
        // Exactly one tax-at-source entry is required. A second entry fails the check even if both
        // name this canton, and an empty list fails as well.
        return identification.getTaxAtSource().size() == 1
                && getInstitutionId().equals(identification.getTaxAtSource().get(0).getCantonID().value());
    }

    @Override
    protected boolean isDomainIdentified(DomainIdentificationType domain) {
        // Matches when this institution's id equals the canton id in the request's tax-at-source
        // identification.
        return getInstitutionId().equals(domain.getTaxAtSourceIdentification().getInstitution().getCantonID().value());
    }

    /**
     * Addressed when one of the tax-at-source addressees is processed by the distributor.
     */
    @Override
    protected boolean isAddressed(AddresseeType addressee) {
        // One processed tax-at-source addressee is enough. An empty list means the request is not
        // addressed here.
        for (ControlsMultiType control : addressee.getTaxAtSource()) {
            if (isAddresseeSetProcessed(control)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDomain() {
        // The domain code, which is distinct from the institution id.
        return DomainType.TAS.value();
    }
}
