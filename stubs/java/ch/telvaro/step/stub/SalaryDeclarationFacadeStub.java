/*
 * Stand-in for the STEP core's salary declaration services, which cannot be had here. It keeps the
 * declarations in memory, issues credentials for them and computes the checker results and the
 * results from what was declared. The tax-at-source canton of the results is the setting
 * step.taxAtSource.canton.
 */
package ch.telvaro.step.stub;

import ch.telvaro.step.shared.IDGenerator;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.bi.integration.EmptyType;
import ch.telvaro.step.shared.bi.integration.NotificationType;
import ch.telvaro.step.shared.bi.integration.NotificationsType;
import ch.telvaro.step.shared.bi.integration.QualityLevelType;
import ch.telvaro.step.shared.elm.SalaryGroupName;
import ch.telvaro.step.shared.elm.bi.SalaryDeclarationFacade;
import ch.telvaro.step.shared.elm.bi.integration.CheckerResultType;
import ch.telvaro.step.shared.elm.bi.integration.CompletionAndResultType;
import ch.telvaro.step.shared.elm.bi.integration.CredentialsType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegration;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultPersonType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultStaffType;
import ch.telvaro.step.shared.elm.bi.integration.GroupType;
import ch.telvaro.step.shared.elm.bi.integration.PersonType;
import ch.telvaro.step.shared.elm.bi.integration.ProcessCheckerResultType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.SuccessType;
import ch.telvaro.step.shared.elm.bi.integration.TasSalaryType;
import ch.telvaro.step.shared.elm.bi.integration.TaxAtSourceResultType;
import ch.telvaro.step.shared.elm.bi.integration.TaxFinishedType;
import ch.telvaro.step.shared.elm.bi.integration.TaxResultType;
import ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.telvaro.step.shared.exception.NotFoundException;
import ch.telvaro.step.shared.util.XMLUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SalaryDeclarationFacadeStub implements SalaryDeclarationFacade {

    private static final Log LOG = LogFactory.getLog(SalaryDeclarationFacadeStub.class);

    /** The declaration is already stored. */
    private static final int DECLARATION_KNOWN = 1800;
    /** The declaration was stored. */
    private static final int DECLARATION_STORED = 1001;
    /** A person has no social insurance number. */
    private static final int SOCIAL_INSURANCE_NUMBER_MISSING = 1002;

    private static final int COMPLETION_DAYS = 30;

    private final SecureRandom random = new SecureRandom();

    private final List<StoredDeclaration> declarations = new ArrayList<StoredDeclaration>();

    @Value("${step.taxAtSource.canton:BE}")
    private String taxAtSourceCanton;

    @Override
    public synchronized SalaryDeclarationIntegrationResult saveSalaryDeclaration(SalaryDeclarationIntegration salaryDeclaration,
                                                                                 String soapRequest) {
        if (salaryDeclaration.getDuplicate() == null && salaryDeclaration.getSubstitutionMapping() == null) {
            for (StoredDeclaration stored : declarations) {
                if (stored.declaration.getDomain() == salaryDeclaration.getDomain()
                        && stored.declaration.getDeclarationID().equals(salaryDeclaration.getDeclarationID())) {
                    ApplicationException refusal = new ApplicationException("Declaration " + salaryDeclaration.getDeclarationID() + " is already stored");
                    refusal.getErrors().add(notification(DECLARATION_KNOWN, null));
                    throw refusal;
                }
            }
        }
        StoredDeclaration stored = new StoredDeclaration();
        stored.declaration = salaryDeclaration;
        stored.key = UUID.randomUUID().toString();
        stored.password = new BigInteger(80, random).toString(36);

        List<PersonType> persons = salaryDeclaration.getPersons().getPerson();
        SalaryDeclarationIntegrationResult result = new SalaryDeclarationIntegrationResult();
        result.setResponseID(IDGenerator.getInstance().getNextId("STEP-"));
        result.setContractCheckerResult(new CheckerResultType());
        result.getContractCheckerResult().setSuccess(new SuccessType());
        result.getContractCheckerResult().getSuccess().setInfo(new NotificationsType());
        result.getContractCheckerResult().getSuccess().getInfo().getNotification().add(notification(DECLARATION_STORED,
                "Declaration " + salaryDeclaration.getDeclarationID() + " stored with " + persons.size() + " persons."));

        NotificationsType warnings = new NotificationsType();
        for (PersonType person : persons) {
            if (!StringUtils.hasText(person.getSVNumber())) {
                warnings.getNotification().add(notification(SOCIAL_INSURANCE_NUMBER_MISSING,
                        person.getFirstname() + " " + person.getLastname() + " has no social insurance number."));
            }
        }
        result.setStaffCheckerResult(new CheckerResultType());
        result.getStaffCheckerResult().setSuccess(new SuccessType());
        result.getStaffCheckerResult().getSuccess().setWarning(warnings.getNotification().isEmpty() ? null : warnings);

        result.setProcessCheckerResult(new ProcessCheckerResultType());
        if (salaryDeclaration.getDomain() == DomainType.TAX) {
            result.getProcessCheckerResult().setTaxResult(taxResult(persons));
        } else if (!warnings.getNotification().isEmpty()) {
            CompletionAndResultType completionAndResult = new CompletionAndResultType();
            completionAndResult.setKey(stored.key);
            completionAndResult.setPassword(stored.password);
            completionAndResult.setExpiryDate(XMLUtils.getXMLGregorianCalendar(OffsetDateTime.now().plusDays(COMPLETION_DAYS).toString()));
            result.getProcessCheckerResult().setCompletionAndResult(completionAndResult);
        } else {
            CredentialsType credentials = new CredentialsType();
            credentials.setKey(stored.key);
            credentials.setPassword(stored.password);
            result.getProcessCheckerResult().setResult(credentials);
        }
        stored.result = result;
        declarations.add(stored);
        LOG.info("Credentials issued for declaration " + salaryDeclaration.getDeclarationID() + " (" + salaryDeclaration.getDomain().value()
                + "): key=" + stored.key + " password=" + stored.password);
        return result;
    }

    @Override
    public synchronized GetResultIntegrationResult getResult(GetResultIntegrationType getResult, String soapRequest) {
        for (StoredDeclaration stored : declarations) {
            if (stored.declaration.getDomain() == getResult.getDomain() && stored.key.equals(getResult.getKey())
                    && stored.password.equals(getResult.getPassword())) {
                GetResultIntegrationResult result = new GetResultIntegrationResult();
                result.setSalaryDeclarationIntegration(stored.declaration);
                result.setGetResultIntegration(new GetResultIntegration());
                if (stored.result.getProcessCheckerResult().getCompletionAndResult() != null) {
                    result.getGetResultIntegration().setCompletionMissing(new EmptyType());
                } else {
                    result.getGetResultIntegration().setGetResultStaff(staffResult(stored.declaration));
                }
                return result;
            }
        }
        throw new NotFoundException("No declaration of domain " + getResult.getDomain().value() + " under key " + getResult.getKey());
    }

    private TaxResultType taxResult(List<PersonType> persons) {
        long salaries = 0;
        long annuities = 0;
        for (PersonType person : persons) {
            for (TaxSalaryType salary : person.getSalaries().getTaxSalary()) {
                salaries += salary.getTaxSalary() != null ? 1 : 0;
                annuities += salary.getTaxAnnuity() != null ? 1 : 0;
            }
        }
        TaxResultType taxResult = new TaxResultType();
        taxResult.setFinished(new TaxFinishedType());
        taxResult.getFinished().setNumberOfTaxSalaryTags(BigInteger.valueOf(salaries));
        taxResult.getFinished().setNumberOfTaxAnnuityTags(BigInteger.valueOf(annuities));
        return taxResult;
    }

    /**
     * Tax at source persons are identified with their results of the declared month; a
     * declaration without persons, and a tax declaration, get the staff result alone.
     */
    private GetResultStaffType staffResult(SalaryDeclarationIntegration declaration) {
        GetResultStaffType staff = new GetResultStaffType();
        staff.setChangesConsideredUpTo(XMLUtils.getXMLGregorianCalendar(LocalDate.now().toString()));
        if (declaration.getDomain() == DomainType.TAS && !declaration.getPersons().getPerson().isEmpty()) {
            staff.setIdentified(new GetResultPersonType());
            XMLGregorianCalendar month = declaredMonth(declaration);
            for (PersonType person : declaration.getPersons().getPerson()) {
                GetResultPersonType.Person identified = new GetResultPersonType.Person();
                identified.setLastname(person.getLastname());
                identified.setFirstname(person.getFirstname());
                identified.setSex(person.getSex());
                identified.setDateOfBirth(person.getDateOfBirth());
                identified.setCivilStatus(person.getCivilStatus());
                identified.setSVNumber(person.getSVNumber());
                identified.setEmployeeNumber(person.getEmployeeNumber());
                for (TasSalaryType salary : person.getSalaries().getTasSalary()) {
                    TaxAtSourceResultType taxAtSource = new TaxAtSourceResultType();
                    taxAtSource.setCurrentMonth(month);
                    taxAtSource.setCurrentConfirmed(new EmptyType());
                    taxAtSource.setTaxAtSourceCanton(taxAtSourceCanton);
                    taxAtSource.setTaxAtSourceMunicipalityID(salary.getTaxAtSourceMunicipalityID());
                    identified.getTaxAtSourceResults().add(taxAtSource);
                }
                staff.getIdentified().getPerson().add(identified);
            }
        }
        return staff;
    }

    /**
     * The month of the declaration's month totals, whose group code is the group name and the
     * month separated by ';'.
     */
    private XMLGregorianCalendar declaredMonth(SalaryDeclarationIntegration declaration) {
        for (GroupType group : declaration.getContract().getProducts().getGroup()) {
            if (group.getCode().startsWith(SalaryGroupName.TAS_MONTH.getName() + ";")) {
                return XMLUtils.getXMLGregorianCalendar(group.getCode().split(";")[1]);
            }
        }
        throw new IllegalStateException("Declaration " + declaration.getDeclarationID() + " has no month totals");
    }

    private static NotificationType notification(int code, String description) {
        NotificationType notification = new NotificationType();
        notification.setQualityLevel(QualityLevelType.ACCEPTANCE);
        notification.setDescriptionCode(BigInteger.valueOf(code));
        notification.setDescription(description);
        return notification;
    }

    private static final class StoredDeclaration {
        private SalaryDeclarationIntegration declaration;
        private SalaryDeclarationIntegrationResult result;
        private String key;
        private String password;
    }
}
