/*
 * Decides whether an incoming salary-declaration request, or a request for its result, is meant
 * for this institution. For a declaration, isAddressed runs a fixed series of uniqueness, customer
 * and domain checks and stops at the first one that fails, logging the matching notification and
 * returning false. Subclasses supply the customer, domain and addressee-set predicates and
 * getDomain, while the base class does the counting. The id and enabled flag are plain properties
 * set from outside. A result request is checked only for the enabled flag and domain
 * identification.
 */
package ch.telvaro.step.receiver.elm4.addressee;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ControlsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.DomainIdentificationType;
import ch.telvaro.step.shared.Notification;
import ch.telvaro.step.shared.bi.integration.DomainType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractInstitutionAddressee implements Addressee {

    protected static final Log LOG = LogFactory.getLog(AbstractInstitutionAddressee.class);

    /**
     * Also returned as the institution id by getInstitutionId.
     */
    private String id;
    /**
     * Defaults to false, so an addressee that is never enabled rejects every request before any
     * other check runs.
     */
    private boolean enabled;

    /**
     * The order matters: only the first failing check is logged, so a request that breaks several
     * rules shows only the earliest one. Any null along these getter chains ends in a
     * NullPointerException rather than false.
     */
    @Override
    public boolean isAddressed(DeclareSalaryConsumerType request) {
        if (!isEnabled()) {
            LOG.warn(Notification.ERROR_3800_DOMAIN_NOT_SUPPORTED.toString());
            return false;
        }

        // Identifier Tests
        if (!isIdentifierUnique(request.getDistributorRequestContext().getInstitutions())) {
            LOG.warn(Notification.ERROR_3800_DOMAIN_NOT_SUPPORTED.toString());
            return false;
        }

        // Exactly one domain across all addressee lists may be marked for processing by the
        // distributor.
        if (!isProcessedUnique(request.getDeclareSalary().getJob().getAddressees())) {
            LOG.warn(Notification.ERROR_3800_ADDRESSING_ERROR.toString());
            return false;
        }

        if (!isIdentifierUnique(request.getDeclareSalary().getSalaryDeclaration().getCompany().getInstitutions())) {
            LOG.warn(Notification.ERROR_3800_ADDRESSING_ERROR.toString());
            return false;
        }

        // isCustomerIdentified is applied twice, first to the distributor context institutions and
        // later to the company institutions.
        if (!isCustomerIdentified(request.getDistributorRequestContext().getInstitutions())) {
            LOG.warn(Notification.ERROR_3001_NOT_ADDRESSED.toString());
            return false;
        }

        // Domain Tests
        if (!isAddressed(request.getDeclareSalary().getJob().getAddressees())) {
            LOG.warn(Notification.ERROR_3001_NOT_ADDRESSED.toString());
            return false;
        }

        // Customer
        if (!isCustomerIdentified(request.getDeclareSalary().getSalaryDeclaration().getCompany().getInstitutions())) {
            LOG.warn(Notification.ERROR_3001_NOT_ADDRESSED.toString());
            return false;
        }

        return true;
    }

    /**
     * The result path checks only the enabled flag and the domain; the uniqueness and customer
     * checks are not applied here.
     */
    @Override
    public boolean isAddressed(GetResultFromDeclareSalaryConsumerType request) {
        if (!isEnabled()) {
            LOG.warn(Notification.ERROR_3800_ADDRESSING_ERROR.toString());
            return false;
        }

        // Domain Tests
        if (!isDomainIdentified(request.getGetResultFromDeclareSalary().getDomain())) {
            LOG.warn(Notification.ERROR_3001_NOT_ADDRESSED.toString());
            return false;
        }

        return true;
    }

    /**
     * Subclass rule for whether an institution identification names a customer this addressee
     * serves.
     */
    protected abstract boolean isCustomerIdentified(CustomerIdentificationType identification);

    /**
     * Subclass rule for whether a result request's domain identification points at this
     * institution.
     */
    protected abstract boolean isDomainIdentified(DomainIdentificationType domain);

    /**
     * Subclass rule for whether this addressee's own domain is marked as processed in the
     * addressee set.
     */
    protected abstract boolean isAddressed(AddresseeType addressee);

    /**
     * Adds up the flagged entries from all nine addressee lists and accepts only a total of
     * exactly one. For example, one flagged Tax entry plus one flagged AHVAVS entry gives 2 and
     * fails, and no flagged entry gives 0 and also fails.
     */
    public boolean isProcessedUnique(AddresseeType addressees) {
        int domains = 0;

        domains = domains + countProcessByDistributor(addressees.getAHVAVS());
        domains = domains + countProcessByDistributor(addressees.getStatistic());
        domains = domains + countProcessByDistributor(addressees.getBVGLPP());
        domains = domains + countProcessByDistributor(addressees.getFAKCAF());
        domains = domains + countProcessByDistributor(addressees.getKTGAMC());
        domains = domains + countProcessByDistributor(addressees.getTaxAtSource());
        domains = domains + countProcessByDistributor(addressees.getTax());
        domains = domains + countProcessByDistributor(addressees.getUVGLAA());
        domains = domains + countProcessByDistributor(addressees.getUVGZLAAC());

        if (domains == 1) {
            return true;
        }

        return false;
    }

    /**
     * A null list counts as 0. Elements are passed through their ControlsType view, which relies
     * on ControlsMultiType being a subtype.
     */
    private int countProcessByDistributor(List<ControlsMultiType> controls) {
        int count = 0;

        if (controls == null) {
            return count;
        }

        for (ControlsType control : controls) {
            count = count + countProcessByDistributor(control);
        }

        return count;
    }

    private int countProcessByDistributor(ControlsType control) {
        // A null element counts as 0, the same as an element that is not flagged.
        if (control != null && control.isProcessByDistributor()) {
            return 1;
        }

        return 0;
    }

    /**
     * The result depends on the domain. For TAX, a null identification or zero entries in the
     * seven counted lists passes. For any other domain, null fails and exactly one entry in total
     * is required. For example, a TAX request with one AHVAVS entry totals 1 and fails, while a
     * non-TAX request with one BVGLPP entry passes.
     */
    public boolean isIdentifierUnique(CustomerIdentificationType identification) {
        if (identification == null && getDomain().equals(DomainType.TAX.value())) {
            return true;
        } else if (identification == null) {
            return false;
        }

        int domains = 0;

        domains += identification.getAHVAVS().size();
        domains += identification.getBVGLPP().size();
        domains += identification.getFAKCAF().size();
        domains += identification.getUVGLAA().size();
        domains += identification.getUVGZLAAC().size();
        domains += identification.getKTGAMC().size();
        domains += identification.getTaxAtSource().size();

        if (getDomain().equals(DomainType.TAX.value()) && domains == 0) {
            return true;
        }

        if (!getDomain().equals(DomainType.TAX.value()) && domains == 1) {
            return true;
        }

        return false;
    }

    /**
     * Null-safe: a null control counts as not processed.
     */
    protected boolean isAddresseeSetProcessed(ControlsType control) {
        return control != null && control.isProcessByDistributor();
    }

    /**
     * Unlike the ControlsType overload, this one dereferences the control directly, so a null
     * argument throws.
     */
    protected boolean isAddresseeSetProcessed(ControlsMultiType control) {
        return control.isProcessByDistributor();
    }

    @Override
    public String getInstitutionId() {
        return getId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
