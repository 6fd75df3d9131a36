/*
 * Builds the tax domain's part of a result answer and hands out the tax request transformer as its
 * partner. The result hook first refuses a core result that carries error notifications. It then
 * attaches a new tax result to the reduced salary result, adds any info and warning notifications,
 * and picks at most one of three states from the core's result. The finished state carries a
 * quittance that counts tax salary and tax annuity entries over the declared persons.
 */
package ch.telvaro.step.receiver.elm4.transformer.response;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedSalaryResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceMinimalResultStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxProcessingType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxQuittanceType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxResultSuccessType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxSalaryResultType;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer;
import ch.telvaro.step.receiver.elm4.transformer.request.TaxTransformer;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegration;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.PersonType;
import ch.telvaro.step.shared.elm.bi.integration.TaxSalaryType;
import ch.telvaro.step.shared.exception.ApplicationException;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("elm4TaxResponseTransformer")
public class TaxResponseTransformer extends AbstractResponseTransformer implements
		ResponseTransformer {
	/**
	 * Injected by Spring and returned by getRequestTransformer, so callers of the
	 * ResponseTransformer interface reach the tax request side of the same domain.
	 */
	@Resource
	private TaxTransformer requestTransformer;

	@Override
	public DomainType getDomain() {
		return DomainType.TAX;
	}

	@Override
	public RequestTransformer getRequestTransformer() {
		return requestTransformer;
	}

	/**
	 * The tax result: still processing, finished with the tag counts of the declaration, or
	 * waiting for the completion release, checked in that order as for tax at source.
	 */
	@Override
	void createResultType(ReducedSalaryResultType reducedSalaryResultType,
						  GetResultFromDeclareSalaryConsumerType request,
						  GetResultIntegrationResult contributionsResult,
						  AddresseeContextType addresseeContextType,
						  NotificationsType info, NotificationsType warning) throws ApplicationException {

		// The core's answer to the lookup; its error, processing, staff and completion-missing
		// parts decide the outcome below.
		GetResultIntegration contributions = contributionsResult.getGetResultIntegration();
		// Both checks are needed: an error element with an empty notification list is not treated
		// as a failure, and a null error skips the size call entirely.
		if (contributions.getError() != null && contributions.getError().getNotification().size() > 0) {
			throw new ApplicationException();
		}
		// The tax result is attached to the caller's result before it is filled, so everything set
		// below lands in the object the caller already holds.
		TaxSalaryResultType taxReducedSalaryResultType = new TaxSalaryResultType();
		reducedSalaryResultType.setTax(taxReducedSalaryResultType);

		// Empty notification lists are left off rather than sent as empty elements; a result with
		// two warnings and no infos, for example, gets only a warning element.
		if (!info.getNotification().isEmpty()) {
			taxReducedSalaryResultType.setInfo(info);
		}
		if (!warning.getNotification().isEmpty()) {
			taxReducedSalaryResultType.setWarning(warning);
		}

		// Processing is checked before a finished staff result, and both before a missing
		// completion. When none of the three is set, the tax result carries only its
		// notifications.
		if (contributions.getProcessing() != null) {
			TaxProcessingType processing = new TaxProcessingType();
			processing.setExpectedAvailability(contributions.getProcessing().getExpectedAvailability());
			processing.setAddresseeContext(addresseeContextType);
			taxReducedSalaryResultType.setProcessing(processing);
		} else if (contributions.getGetResultStaff() != null) {
			TaxResultSuccessType success = new TaxResultSuccessType();
			success.setAddresseeContext(addresseeContextType);
			success.setProcessFinished(createTaxQuittance(contributionsResult));
			taxReducedSalaryResultType.setSuccess(success);
		} else if (contributions.getCompletionMissing() != null) {
			TaxAtSourceMinimalResultStateType completionReleaseIsMissing = new TaxAtSourceMinimalResultStateType();
			completionReleaseIsMissing.setAddresseeContext(addresseeContextType);
			taxReducedSalaryResultType.setCompletionReleaseIsMissing(completionReleaseIsMissing);
		}
	}

	/**
	 * Counts the tax salary and the tax annuity entries over all declared persons.
	 */
	private TaxQuittanceType createTaxQuittance(GetResultIntegrationResult contributionsResult) {
		// Both counts start at zero, so a declaration without persons or salaries yields a
		// quittance of zero and zero.
		long salaryCount = 0;
		long annuityCount = 0;
		// Persons, and each person's salaries, may be absent; a null container is skipped rather
		// than read.
		if (contributionsResult.getSalaryDeclarationIntegration().getPersons() != null) {
			for (PersonType personType : contributionsResult.getSalaryDeclarationIntegration().getPersons().getPerson()) {
				if (personType.getSalaries() != null) {
					for (TaxSalaryType salary : personType.getSalaries().getTaxSalary()) {
						// One entry can add to both counts. An entry with both a tax salary and a
						// tax annuity counts once in each, and an entry with neither counts in
						// none; three entries, two with a salary and one with an annuity, give two
						// and one.
						salaryCount += salary.getTaxSalary() != null ? 1 : 0;
						annuityCount += salary.getTaxAnnuity() != null ? 1 : 0;
					}
				}
			}
		}
		TaxQuittanceType quittance = new TaxQuittanceType();
		quittance.setNumberOfTaxSalaryTags(salaryCount);
		quittance.setNumberOfTaxAnnuityTags(annuityCount);
		return quittance;
	}
}
