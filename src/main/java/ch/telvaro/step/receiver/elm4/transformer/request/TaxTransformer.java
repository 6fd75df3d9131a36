/*
 * Maps an ordinary tax salary declaration into the shared integration model for the TAX domain, as
 * the Spring bean "elm4TaxTransformer". Unlike the tax-at-source mapping, it supplies no products
 * or comments and gives each contract a fresh random identity. Per person it records only which
 * tax salary and tax annuity entries exist. The job state it builds always carries the canton held
 * in cantonId, plus the salary and annuity tag counts from the process checker result, which
 * default to zero.
 */
package ch.telvaro.step.receiver.elm4.transformer.request;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CantonAndEXType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CompanyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.PersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAnnuityType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxSalaryType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.JobStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.StateSuccessBaseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxQuittanceType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxStateSuccessType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxWorkingStateConsumerType;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.bi.integration.EmptyType;
import ch.telvaro.step.shared.elm.bi.integration.ContractType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationType;
import ch.telvaro.step.shared.elm.bi.integration.PersonsType;
import ch.telvaro.step.shared.elm.bi.integration.ProductsType;
import ch.telvaro.step.shared.elm.bi.integration.SalariesType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component("elm4TaxTransformer")
public class TaxTransformer extends AbstractRequestTransformer implements RequestTransformer {

    /**
     * Set to BE at construction and not reassigned anywhere in this class, so every job state
     * reports that canton.
     */
    private CantonAndEXType cantonId = CantonAndEXType.BE;

    @Override
    public DomainType getDomain() {
        return DomainType.TAX;
    }

    @Override
    public ContractType getContractDetails(CompanyType company) {

        ContractType result = super.getContractDetails(company);
        // A new UUID per call serves as both the customer and the contract identity, so two calls
        // for the same company give different identities.
        String uuid = UUID.randomUUID().toString();
        result.setCustomerIdentity(uuid);
        result.setContractIdentity(uuid);

        return result;
    }

    @Override
    public ProductsType getProducts(CompanyType company) {
        //No products for tax
        return null;
    }

    @Override
    public GetResultIntegrationType transformGetResult(GetResultFromDeclareSalaryConsumerType getResultConsumer) {

        // Same shape as the tax-at-source get-result request, except that the key and password are
        // read from the tax identification in the domain block.
        GetResultIntegrationType getResult = new GetResultIntegrationType();
        getResult.setDistributorRequest(createDistributorRequest(
                getResultConsumer.getDistributorRequestContext(),
                getResultConsumer.getGetResultFromDeclareSalary().getRequestContext()));
        getResult.setDomain(getDomain());
        getResult.setKey(getResultConsumer.getGetResultFromDeclareSalary().getDomain().getTaxIdentification()
                .getKey());
        getResult.setPassword(getResultConsumer.getGetResultFromDeclareSalary().getDomain().getTaxIdentification()
                .getPassword());
        return getResult;
    }

    @Override
    public NotificationsType getComments(CustomerIdentificationType customerIdentificationType) {
        //Tax has no comments
        return null;
    }

    @Override
    public JobStateType getJobState(CustomerIdentificationType customerIdentificationType,
                                    StateSuccessBaseType stateSuccessBaseType,
                                    SalaryDeclarationIntegrationResult salaryIntegrationResult) {

        JobStateType jobState = new JobStateType();

        TaxWorkingStateConsumerType taxWorkingStateConsumerType = new TaxWorkingStateConsumerType();
        taxWorkingStateConsumerType.setCanton(cantonId);

        TaxStateSuccessType taxStateSuccessType=new TaxStateSuccessType();

        TaxQuittanceType taxQuittanceType = new TaxQuittanceType();
        // Both counts default to zero and are replaced only when the tax result and its finished
        // part both exist. The int values from intValue() widen to the long the setters take.
        taxQuittanceType.setNumberOfTaxSalaryTags(0L);
        taxQuittanceType.setNumberOfTaxAnnuityTags(0L);
        if (salaryIntegrationResult.getProcessCheckerResult().getTaxResult() != null &&
                salaryIntegrationResult.getProcessCheckerResult().getTaxResult().getFinished() != null) {
            taxQuittanceType.setNumberOfTaxSalaryTags(salaryIntegrationResult.getProcessCheckerResult().getTaxResult()
                    .getFinished().getNumberOfTaxSalaryTags().intValue());
            taxQuittanceType.setNumberOfTaxAnnuityTags(salaryIntegrationResult.getProcessCheckerResult().getTaxResult()
                    .getFinished().getNumberOfTaxAnnuityTags().intValue());
        }

        taxStateSuccessType.setProcessFinished(taxQuittanceType);

        // The success object is attached before its addressee context and response state are
        // copied in. This works because the same reference is filled afterwards.
        taxWorkingStateConsumerType.setSuccess(taxStateSuccessType);
        taxStateSuccessType.setAddresseeContext(stateSuccessBaseType.getAddresseeContext());
        taxStateSuccessType.setResponseState(stateSuccessBaseType.getResponseState());

        jobState.setTax(taxWorkingStateConsumerType);

        return jobState;
    }

    @Override
    public PersonsType getPersons(CompanyType company) {
        // Persons come from the superclass and are paired with the staff list by index, which
        // assumes both lists have the same size and order.
        PersonsType persons = super.getPersons(company);

        List<PersonType> personsList = company.getStaff().getPerson();
        for (int i = 0; i < personsList.size(); i++) {
            PersonType srcPerson = personsList.get(i);
            ch.telvaro.step.shared.elm.bi.integration.PersonType dstPerson = persons.getPerson().get(i);

            // A fresh container replaces any salaries already on the person.
            SalariesType salaries = new SalariesType();
            dstPerson.setSalaries(salaries);

            // Salary entries come first, then annuities, all in one taxSalary list. Each entry
            // holds only an EmptyType marker for its kind: two salaries and one annuity give three
            // entries, the first two marked taxSalary and the last taxAnnuity. No source field
            // values are copied.
            for (TaxSalaryType salary : srcPerson.getTaxSalaries().getTaxSalary()) {
                ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType dstSalary =
                        new ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType();
                salaries.getTaxSalary().add(dstSalary);
                dstSalary.setTaxSalary(new EmptyType());
            }

            for (TaxAnnuityType salary : srcPerson.getTaxSalaries().getTaxAnnuity()) {
                ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType dstSalary =
                        new ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType();
                salaries.getTaxSalary().add(dstSalary);
                dstSalary.setTaxAnnuity(new EmptyType());
            }
        }
        return persons;
    }
}
