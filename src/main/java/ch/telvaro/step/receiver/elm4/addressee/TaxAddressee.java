/*
 * Handles addressing for the TAX domain, with its id and enabled flag bound from elm4.tax.*
 * properties. After the base checks pass, a declaration is accepted only if every person's
 * residence canton matches the institution id, or is "EX" when acceptEx is set. Customer
 * identification always passes, and the domain counts as identified when the canton ID in the tax
 * identification equals the institution id.
 */
package ch.telvaro.step.receiver.elm4.addressee;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.PersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.DomainIdentificationType;
import ch.telvaro.step.shared.Notification;
import ch.telvaro.step.shared.bi.integration.DomainType;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component(value = "elm4TaxAddressee")
@ConfigurationProperties("elm4.tax")
public class TaxAddressee extends AbstractInstitutionAddressee {


    /**
     * Injected from tax.accept.ex with no default, so the property must resolve for the bean to be
     * created.
     */
    @Value("${tax.accept.ex}")
    private boolean acceptEx;

    /**
     * The person canton check runs only after all base checks have passed, so its warning appears
     * only for requests that are otherwise addressed correctly.
     */
    @Override
    public boolean isAddressed(DeclareSalaryConsumerType request) {
        if (!super.isAddressed(request)) {
            return false;
        }

        if (!isTaxAddressed(
                request.getDeclareSalary().getSalaryDeclaration().getCompany().getStaff().getPerson())) {
            LOG.warn(Notification.ERROR_3800_ADDRESSING_ERROR.toString());
            return false;
        }

        return true;
    }

/**
 * Always true, so both customer checks in the base class pass for TAX regardless of content.
 */
@Override
protected boolean isCustomerIdentified(CustomerIdentificationType identification) {
    return true;
}

    @Override
    protected boolean isDomainIdentified(DomainIdentificationType domain) {
        // This comparison is case-sensitive, unlike the case-insensitive canton comparison in
        // isTaxAddressed.
        return getInstitutionId().equals(domain.getTaxIdentification().getInstitution().getCantonID().value());
    }


@Override
protected boolean isAddressed(AddresseeType addressee) {
    // The TAX addressee is recognised when any entry in the Tax list is flagged for processing by
    // the distributor.
    return isAddresseeSetProcessed(addressee.getTax());
}

    @Override
    public String getDomain() {
        return DomainType.TAX.value();
    }

    /**
     * Stops at the first person who does not match and returns true for an empty list. For
     * example, with id "XY" and a person whose canton is "EX", the person passes when acceptEx is
     * true and is rejected when it is false; a canton of "xy" passes either way.
     */
    protected boolean isTaxAddressed(List<PersonType> persons) {
        for (PersonType person : persons) {
            if (isAcceptEx()) {
                if (!getInstitutionId().equalsIgnoreCase(person.getParticulars().getResidenceCanton().value()) && !"EX".equalsIgnoreCase(
                        person.getParticulars().getResidenceCanton().value())) {
                    LOG.warn("Person " + person.getParticulars().getLastname() + " " + person.getParticulars().getFirstname() +
                            " has residence canton set to " + person.getParticulars().getResidenceCanton().value());
                    return false;
                }
            }

            else {
                if (!getInstitutionId().equalsIgnoreCase(person.getParticulars().getResidenceCanton().value())) {
                    LOG.warn("Person " + person.getParticulars().getLastname() + " " + person.getParticulars().getFirstname() +
                            " has residence canton set to " + person.getParticulars().getResidenceCanton().value());
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isAcceptEx() {
        return acceptEx;
    }

    public void setAcceptEx(boolean acceptEx) {
        this.acceptEx = acceptEx;
    }
}
