/*
 * Maps a tax-at-source (TAS) salary declaration from the web-service binding types into the shared
 * integration model, and builds the get-result request and job state for that domain. Where the
 * base class offers a generic result, the override starts from it and adds TAS data.
 * getContractDetails, getComments, getJobState and getProducts read only the first entry of their
 * tax-at-source list and ignore any later ones. Monthly, correction and yearly totals become
 * product groups, and each person gains one TAS salary per source salary. Registered as the Spring
 * bean "elm4TasTransformer".
 */
package ch.telvaro.step.receiver.elm4.transformer.request;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CompanyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.PersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceCustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceSalaryType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsCorrectionMonthType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.JobStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedWorkingStateMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.StateSuccessBaseType;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.elm.SalaryCategoryName;
import ch.telvaro.step.shared.elm.SalaryGroupName;
import ch.telvaro.step.shared.elm.bi.integration.CategoryType;
import ch.telvaro.step.shared.elm.bi.integration.ContractType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.GroupType;
import ch.telvaro.step.shared.elm.bi.integration.PersonsType;
import ch.telvaro.step.shared.elm.bi.integration.ProductsType;
import ch.telvaro.step.shared.elm.bi.integration.SalariesType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.TasSalaryType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("elm4TasTransformer")
public class TasTransformer extends AbstractRequestTransformer implements RequestTransformer {

    @Override
    public DomainType getDomain() {
        // This value is also stamped onto the get-result request built in transformGetResult.
        return DomainType.TAS;
    }

    @Override
    public ContractType getContractDetails(CompanyType company) {

        // Starts from the generic contract details and overrides only the identity and payroll
        // fields that the TAS institution supplies.
        ContractType result = super.getContractDetails(company);

        // Assumes at least one tax-at-source entry; an empty list throws IndexOutOfBoundsException.
        TaxAtSourceCustomerIdentificationType identificationType = company
                .getInstitutions().getTaxAtSource().get(0);
        // hasText rejects null, empty and whitespace-only values. A usable identity becomes both
        // the customer and the contract identity. Otherwise the customer identity stays as the
        // superclass set it and the contract identity is forced to an empty string.
        if (StringUtils.hasText(identificationType.getCustomerIdentity())) {
            result.setCustomerIdentity(identificationType.getCustomerIdentity());
            result.setContractIdentity(identificationType.getCustomerIdentity());
        } else {
            result.setContractIdentity("");
        }

        // The payroll unit is overwritten only when present, so a blank source value keeps the
        // superclass value.
        if (StringUtils.hasText(identificationType.getPayrollUnit())) {
            result.setPayrollUnit(identificationType.getPayrollUnit());
        }

        return result;
    }

    @Override
    public GetResultIntegrationType transformGetResult(GetResultFromDeclareSalaryConsumerType getResultConsumer) {

        // Builds the request that fetches a pending result. The distributor request combines the
        // outer distributor context with the inner request context. The key and password come from
        // the tax-at-source identification in the request's domain block.
        GetResultIntegrationType getResult = new GetResultIntegrationType();
        getResult.setDistributorRequest(createDistributorRequest(
                getResultConsumer.getDistributorRequestContext(),
                getResultConsumer.getGetResultFromDeclareSalary().getRequestContext()));
        getResult.setDomain(getDomain());
        getResult.setKey(getResultConsumer.getGetResultFromDeclareSalary().getDomain().getTaxAtSourceIdentification()
                .getKey());
        getResult.setPassword(getResultConsumer.getGetResultFromDeclareSalary().getDomain()
                .getTaxAtSourceIdentification().getPassword());
        return getResult;
    }

    @Override
    public NotificationsType getComments(CustomerIdentificationType customerIdentificationType) {
        // Only the first tax-at-source entry's comment is returned, with the same non-empty-list
        // precondition as getContractDetails.
        return customerIdentificationType.getTaxAtSource().get(0).getComment();
    }

    @Override
    public JobStateType getJobState(CustomerIdentificationType customerIdentificationType,
                                    StateSuccessBaseType stateSuccessBaseType,
                                    SalaryDeclarationIntegrationResult salaryIntegrationResult) {

        JobStateType jobState = new JobStateType();

        // getJob from the base class builds the shared working state. The TAS institution
        // reference is added to it before it is wrapped as the taxAtSource part of the job state.
        ReducedWorkingStateMultiType workingStateMultiType = getJob(customerIdentificationType, stateSuccessBaseType,
                salaryIntegrationResult);

        workingStateMultiType.setInstitutionIDRef(customerIdentificationType
                .getTaxAtSource().get(0).getInstitutionID());

        jobState.setTaxAtSource(workingStateMultiType);

        return jobState;
    }

    @Override
    public ProductsType getProducts(CompanyType company) {

        // The result holds groups in a fixed order: the current month, then one group per
        // correction month in source order, then the year. Each group has three categories in the
        // order taxable earning, commission, tax at source.
        TaxAtSourceTotalsType totals = company.getSalaryTotals().getTaxAtSourceTotals().get(0);

        ProductsType productsType = new ProductsType();

        GroupType totalMonth = new GroupType();
        // Group codes join a group name and its period with semicolons; for example, a
        // current-month value M gives "<month name>;M".
        totalMonth.setCode(SalaryGroupName.TAS_MONTH.getName() + ";" + totals.getTotalMonth().getCurrentMonth());

        CategoryType taxableEarning = new CategoryType();
        taxableEarning.setCode(SalaryCategoryName.TAS_TAXEARNINGS.getName());
        // Every amount goes into the female field and the male field is zero. Here the zero has
        // scale 2 (0.00), while the correction and year categories use BigDecimal.ZERO with scale
        // 0.
        taxableEarning.setAmountFemale(totals.getTotalMonth().getTotalTaxableEarning());
        taxableEarning.setAmountMale(BigDecimal.ZERO.setScale(2));
        totalMonth.getCategory().add(taxableEarning);

        CategoryType commission = new CategoryType();
        commission.setCode(SalaryCategoryName.TAS_COMMISSION.getName());
        commission.setAmountFemale(totals.getTotalMonth().getTotalCommission());
        commission.setAmountMale(BigDecimal.ZERO.setScale(2));
        totalMonth.getCategory().add(commission);

        CategoryType taxAtSource = new CategoryType();
        taxAtSource.setCode(SalaryCategoryName.TAS_TAS.getName());
        taxAtSource.setAmountFemale(totals.getTotalMonth().getTotalTaxAtSource());
        taxAtSource.setAmountMale(BigDecimal.ZERO.setScale(2));
        totalMonth.getCategory().add(taxAtSource);

        productsType.getGroup().add(totalMonth);

        // With no correction months the loop adds nothing, and the result has just the month and
        // year groups.
        for (TaxAtSourceTotalsCorrectionMonthType correction : totals.getCorrectionMonth()) {
            GroupType correctionMonth = new GroupType();
            correctionMonth.setCode(SalaryGroupName.TAS_CORRECTION.getName() + ";" + correction.getMonth());

            // The category variables from the month group are reused, but each iteration assigns
            // fresh CategoryType objects, so groups already added are not altered.
            taxableEarning = new CategoryType();
            taxableEarning.setCode(SalaryCategoryName.TAS_CORRECTION_TAXEARNINGS.getName());
            taxableEarning.setAmountFemale(correction.getTotalTaxableEarning());
            taxableEarning.setAmountMale(BigDecimal.ZERO);
            correctionMonth.getCategory().add(taxableEarning);

            commission = new CategoryType();
            commission.setCode(SalaryCategoryName.TAS_CORRECTION_COMMISSION.getName());
            commission.setAmountFemale(correction.getTotalCommission());
            commission.setAmountMale(BigDecimal.ZERO);
            correctionMonth.getCategory().add(commission);

            taxAtSource = new CategoryType();
            taxAtSource.setCode(SalaryCategoryName.TAS_CORRECTION_TAS.getName());
            taxAtSource.setAmountFemale(correction.getTotalTaxAtSource());
            taxAtSource.setAmountMale(BigDecimal.ZERO);
            correctionMonth.getCategory().add(taxAtSource);

            productsType.getGroup().add(correctionMonth);
        }

        GroupType totalYear = new GroupType();
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared. Dates are
        // converted through GregorianCalendar and formatted in the JVM default time zone, which
        // gives a code like "<year name>;<from>;<until>" with both dates as yyyy-MM-dd.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String from = formatter.format(totals.getTotalYear().getPeriod().getFrom().toGregorianCalendar().getTime());
        String to = formatter.format(totals.getTotalYear().getPeriod().getUntil().toGregorianCalendar().getTime());
        totalYear.setCode(SalaryGroupName.TAS_YEAR.getName() + ";" + from + ";" + to);

        taxableEarning = new CategoryType();
        taxableEarning.setCode(SalaryCategoryName.TAS_TAXEARNINGS.getName());
        taxableEarning.setAmountFemale(totals.getTotalYear().getTotalTaxableEarning());
        taxableEarning.setAmountMale(BigDecimal.ZERO);
        totalYear.getCategory().add(taxableEarning);

        commission = new CategoryType();
        commission.setCode(SalaryCategoryName.TAS_COMMISSION.getName());
        commission.setAmountFemale(totals.getTotalYear().getTotalCommission());
        commission.setAmountMale(BigDecimal.ZERO);
        totalYear.getCategory().add(commission);

        taxAtSource = new CategoryType();
        taxAtSource.setCode(SalaryCategoryName.TAS_TAS.getName());
        taxAtSource.setAmountMale(BigDecimal.ZERO);
        taxAtSource.setAmountFemale(totals.getTotalYear().getTotalTaxAtSource());
        totalYear.getCategory().add(taxAtSource);

        productsType.getGroup().add(totalYear);

        return productsType;
    }

    @Override
    public PersonsType getPersons(CompanyType company) {
        // The superclass builds the persons, and the loop pairs them with the staff list by index.
        // It therefore relies on one destination person per source person, in the same order.
        PersonsType persons = super.getPersons(company);

        List<PersonType> personsList = company.getStaff().getPerson();
        for (int i = 0; i < personsList.size(); i++) {
            PersonType srcPerson = personsList.get(i);
            ch.telvaro.step.shared.elm.bi.integration.PersonType dstPerson = persons.getPerson().get(i);

            // A fresh container replaces any salaries already on the person.
            SalariesType salaries = new SalariesType();
            dstPerson.setSalaries(salaries);

            // One TasSalaryType is added per source salary, copying only the municipality ID; two
            // source salaries, for example, yield two entries.
            for (TaxAtSourceSalaryType srcSalary : srcPerson.getTaxAtSourceSalaries().getTaxAtSourceSalary()) {
                TasSalaryType dstSalary = new TasSalaryType();
                salaries.getTasSalary().add(dstSalary);
                dstSalary.setTaxAtSourceMunicipalityID(srcSalary.getTaxAtSourceMunicipalityID());
            }
        }
        return persons;
    }
}
