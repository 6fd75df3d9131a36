/*
 * Turns an integration-layer get-result outcome into the web-service reduced salary result for the
 * TAS domain. createResultType receives a prepared ReducedSalaryResultType and first rejects
 * results that carry error notifications. It then attaches a new tax-at-source result with any
 * non-empty info and warning lists, and fills at most one of three states: processing, success or
 * completion-release-missing. A success with identified staff converts each person through
 * createTASPerson, which builds each salary through createTASContribution, and adds a salary count
 * from createTASSummary. A success without identified staff is built from product group codes
 * instead, and the institution identification copied from the request is shared by the processing
 * and success states.
 */
package ch.telvaro.step.receiver.elm4.transformer.response;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.AwaitCorrectionFromCompanyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CantonAddressType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CategoryPredefinedType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CivilStatusAndDateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CivilStatusType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CorrectionResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.EmptyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.ReversalResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.SexType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.SocialInsuranceIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceCategoryType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceCustomerIdentificationConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceOldNewResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourcePersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourcePersonsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceSalariesConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceSummaryType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsCorrectionMonthType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsMonthType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TaxAtSourceTotalsPeriodType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.TimePeriodType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedSalaryResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceMinimalResultStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceProcessingType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceResultSuccessType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.TaxAtSourceSalaryResultType;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer;
import ch.telvaro.step.receiver.elm4.transformer.request.TasTransformer;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.elm.bi.integration.CategoryType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegration;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.GetResultPersonType;
import ch.telvaro.step.shared.elm.bi.integration.GroupType;
import ch.telvaro.step.shared.elm.bi.integration.PersonType;
import ch.telvaro.step.shared.elm.bi.integration.ProductsType;
import ch.telvaro.step.shared.elm.bi.integration.TaxAtSourceResultType;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.telvaro.step.shared.util.XMLUtils;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered under the explicit bean name "elm4TasResponseTransformer", so lookups by that name
 * find this class rather than other ResponseTransformer implementations.
 */
@Component("elm4TasResponseTransformer")
public class TasResponseTransformer extends AbstractResponseTransformer implements
		ResponseTransformer {
	@Resource
	private TasTransformer requestTransformer;

	/* (non-Javadoc)
	 * @see ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer#getDomain()
	 */
	@Override
	public DomainType getDomain() {
		// Fixed domain key that associates this transformer with TAS results.
		return DomainType.TAS;
	}

	/* (non-Javadoc)
	 * @see ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer#getRequestTransformer()
	 */
	@Override
	public RequestTransformer getRequestTransformer() {
		return requestTransformer;
	}

	/* (non-Javadoc)
	 * @see ch.telvaro.step.receiver.elm4.transformer.response.AbstractResponseTransformer#createResultType(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedSalaryResultType, ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType, ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult, ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeContextType, ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType, ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType)
	 */
	@Override
	void createResultType(ReducedSalaryResultType reducedSalaryResultType,
						  GetResultFromDeclareSalaryConsumerType request,
						  GetResultIntegrationResult contributionsResult,
						  AddresseeContextType addresseeContextType,
						  NotificationsType info, NotificationsType warning) throws ApplicationException {

		// An error element with an empty notification list does not count as an error; only one
		// holding at least one notification aborts. The check runs before anything is attached, so
		// a rejected result leaves reducedSalaryResultType untouched.
		if (contributionsResult.getGetResultIntegration().getError() != null &&
				contributionsResult.getGetResultIntegration().getError().getNotification().size() > 0) {
			throw new ApplicationException();
		}
		// Attached before the state branches, so even when none of the three states matches, the
		// caller still gets an (empty) tax-at-source result.
		TaxAtSourceSalaryResultType taxAtSourceReducedSalaryResultType = new TaxAtSourceSalaryResultType();
		reducedSalaryResultType.setTaxAtSource(taxAtSourceReducedSalaryResultType);

		// Empty lists are left unset so the element is omitted; info and warning themselves must
		// be non-null or this dereference fails.
		if (!info.getNotification().isEmpty()) {
			taxAtSourceReducedSalaryResultType.setInfo(info);
		}
		if (!warning.getNotification().isEmpty()) {
			taxAtSourceReducedSalaryResultType.setWarning(warning);
		}

		GetResultIntegration contributions = contributionsResult.getGetResultIntegration();
		// Built once and reused by both the processing and the success state; it copies cantonID,
		// comment, customerIdentity and payrollUnit from the request's institution, so every link
		// of that getter chain must be non-null.
		TaxAtSourceCustomerIdentificationConsumerType identificationMultiType = new TaxAtSourceCustomerIdentificationConsumerType();
		identificationMultiType
				.setCantonID(
						request.getGetResultFromDeclareSalary().getDomain().getTaxAtSourceIdentification().getInstitution().getCantonID()
				);
		identificationMultiType
				.setComment(
						request.getGetResultFromDeclareSalary().getDomain().getTaxAtSourceIdentification().getInstitution().getComment()
				);
		identificationMultiType
				.setCustomerIdentity(
						request.getGetResultFromDeclareSalary().getDomain().getTaxAtSourceIdentification().getInstitution().getCustomerIdentity()
				);
		identificationMultiType
				.setPayrollUnit(
						request.getGetResultFromDeclareSalary().getDomain().getTaxAtSourceIdentification().getInstitution().getPayrollUnit()

				);

		// Branch order sets priority: processing wins over staff results, and staff results win
		// over completion-missing, so only one state is ever set on the result.
		if (contributions.getProcessing() != null) {
			TaxAtSourceProcessingType processing = new TaxAtSourceProcessingType();
			// Expected availability is optional; when absent, the processing state carries only
			// the addressee context and the institution.
			if (contributions.getProcessing().getExpectedAvailability() != null) {
				processing.setExpectedAvailability(contributions.getProcessing()
						.getExpectedAvailability());
			}
			processing.setAddresseeContext(addresseeContextType);
			processing.setInstitution(identificationMultiType);
			taxAtSourceReducedSalaryResultType.setProcessing(processing);
		} else if (contributions.getGetResultStaff() != null) {
			TaxAtSourceResultSuccessType success = new TaxAtSourceResultSuccessType();
			// Identified staff yields a per-person success; without it, the success carries only
			// the quittance totals built from contract product groups.
			if (contributions.getGetResultStaff().getIdentified() != null) {
				TaxAtSourcePersonsType staff = new TaxAtSourcePersonsType();
				success.setStaff(staff);
				// Persons are converted in source order, so the output list keeps the integration
				// order.
				for (GetResultPersonType.Person p : contributions.getGetResultStaff().getIdentified().getPerson()) {
					staff.getPerson().add(createTASPerson(p));
				}

				success.setAddresseeContext(addresseeContextType);
				success.setInstitution(identificationMultiType);
				// Reads the same staff result through contributionsResult, giving the cut-off up
				// to which changes were taken into account.
				success.setChangesConsideredUpTo(
						contributionsResult.getGetResultIntegration().getGetResultStaff().getChangesConsideredUpTo()
				);
				// The summary counts salaries over the salary-declaration persons, not over the
				// identified persons just converted.
				success.setSummary(createTASSummary(contributionsResult));
				taxAtSourceReducedSalaryResultType.setSuccess(success);
			} else {
				// group codes carry their dates as ';'-separated parts after the prefix
				TaxAtSourceTotalsConsumerType quittanceWithoutCompletion = new TaxAtSourceTotalsConsumerType();
				// Totals come from the salary-declaration contract rather than from the staff
				// result, so getSalaryDeclarationIntegration and its contract must be present
				// here.
				ProductsType products = contributionsResult.getSalaryDeclarationIntegration().getContract().getProducts();
				// Groups are processed in list order: a later TotalMonth or TotalYear group
				// overwrites an earlier one, CorrectionMonth groups accumulate, and groups whose
				// code is null or has another prefix are skipped.
				for (GroupType group : products.getGroup()) {
					if (group.getCode() != null) {
						String groupCode = group.getCode();
						if (groupCode.startsWith("TotalMonth")) {
							TaxAtSourceTotalsMonthType totalMonth = new TaxAtSourceTotalsMonthType();
							// For a code "TotalMonth;X", split yields ["TotalMonth", "X"] and
							// index 1, "X", is parsed; a code with no ';' throws
							// ArrayIndexOutOfBoundsException.
							totalMonth.setCurrentMonth(XMLUtils.getXMLGregorianCalendar(groupCode.split(";")[1]));
							for (CategoryType categoryType : group.getCategory()) {
								// A switch on a null category code throws NullPointerException;
								// unknown codes are ignored, and a repeated code overwrites the
								// earlier amount. Every amount is read from getAmountFemale.
								switch (categoryType.getCode()) {
									case "TaxableEarnings":
										totalMonth.setTotalTaxableEarning(categoryType.getAmountFemale());
									break;
									case "Commission":
										totalMonth.setTotalCommission(categoryType.getAmountFemale());
									break;
									case "TaxAtSource":
										totalMonth.setTotalTaxAtSource(categoryType.getAmountFemale());
									break;
									default:
										break;
								}
							}
							quittanceWithoutCompletion.setTotalMonth(totalMonth);
						} else if (groupCode.startsWith("TotalYear")) {
							TaxAtSourceTotalsPeriodType totalYear = new TaxAtSourceTotalsPeriodType();
							// For "TotalYear;A;B", A becomes the period start and B its end, so
							// the code needs at least two ';' separators.
							String periodFrom = groupCode.split(";")[1];
							String periodTo = groupCode.split(";")[2];
							TimePeriodType period = new TimePeriodType();
							period.setFrom(XMLUtils.getXMLGregorianCalendar(periodFrom));
							period.setUntil(XMLUtils.getXMLGregorianCalendar(periodTo));
							totalYear.setPeriod(period);
							for (CategoryType categoryType : group.getCategory()) {
								switch (categoryType.getCode()) {
									case "TaxableEarnings":
										totalYear.setTotalTaxableEarning(categoryType.getAmountFemale());
										break;
									case "Commission":
										totalYear.setTotalCommission(categoryType.getAmountFemale());
										break;
									case "TaxAtSource":
										totalYear.setTotalTaxAtSource(categoryType.getAmountFemale());
										break;
									default:
										break;
								}
							}
							quittanceWithoutCompletion.setTotalYear(totalYear);
						} else if (groupCode.startsWith("CorrectionMonth")) {
							TaxAtSourceTotalsCorrectionMonthType correctionMonth = new TaxAtSourceTotalsCorrectionMonthType();
							// Correction months use their own category codes, each prefixed with
							// "Correction", so the plain total codes above are ignored here.
							correctionMonth.setMonth(XMLUtils.getXMLGregorianCalendar(groupCode.split(";")[1]));
							for (CategoryType categoryType : group.getCategory()) {
								switch (categoryType.getCode()) {
									case "CorrectionTaxableEarnings":
										correctionMonth.setTotalTaxableEarning(categoryType.getAmountFemale());
										break;
									case "CorrectionCommission":
										correctionMonth.setTotalCommission(categoryType.getAmountFemale());
										break;
									case "CorrectionTaxAtSource":
										correctionMonth.setTotalTaxAtSource(categoryType.getAmountFemale());
										break;
									default:
										break;
								}
							}
							// Appended rather than set, so several CorrectionMonth groups produce
							// several entries.
							quittanceWithoutCompletion.getCorrectionMonth().add(correctionMonth);
						}
					}
				}
				success.setTaxAtSourceQuittanceWithoutCompletion(quittanceWithoutCompletion);
			}

			// Runs for both success variants; for identified staff it repeats the values already
			// set inside that branch.
			success.setAddresseeContext(addresseeContextType);
			success.setInstitution(identificationMultiType);
			taxAtSourceReducedSalaryResultType.setSuccess(success);
		} else if (contributionsResult.getGetResultIntegration().getCompletionMissing() != null) {
			TaxAtSourceMinimalResultStateType completionReleaseIsMissing = new TaxAtSourceMinimalResultStateType();
			completionReleaseIsMissing.setAddresseeContext(addresseeContextType);
			taxAtSourceReducedSalaryResultType.setCompletionReleaseIsMissing(completionReleaseIsMissing);
		}
	}

	/**
	 * Maps one identified person, combining fields from the person itself and from its optional
	 * lobu person.
	 */
	private TaxAtSourcePersonType createTASPerson(GetResultPersonType.Person integrationPersonType) {
		TaxAtSourcePersonType dorrenoPersonType = new TaxAtSourcePersonType();
		dorrenoPersonType.setLastname(integrationPersonType.getLastname());
		dorrenoPersonType.setFirstname(integrationPersonType.getFirstname());
		CivilStatusAndDateType civilStatusAndDateType = new CivilStatusAndDateType();
		// A missing civil status, or one without a status value, maps to UNKNOWN with no validAsOf
		// date; otherwise the status is converted through its string value.
		if (integrationPersonType.getCivilStatus() != null && integrationPersonType.getCivilStatus().getStatus() != null) {
			civilStatusAndDateType.setStatus(
					CivilStatusType.fromValue(integrationPersonType.getCivilStatus().getStatus().value()));
			civilStatusAndDateType.setValidAsOf(integrationPersonType.getCivilStatus().getValidAsOf());
		} else {
			civilStatusAndDateType.setStatus(CivilStatusType.UNKNOWN);
		}
		dorrenoPersonType.setCivilStatus(civilStatusAndDateType);
		dorrenoPersonType.setDateOfBirth(integrationPersonType.getDateOfBirth());
		// The salaries container is always attached, even when the person has no results and it
		// stays empty.
		TaxAtSourceSalariesConsumerType tasContributions = new TaxAtSourceSalariesConsumerType();
		dorrenoPersonType.setTaxAtSourceSalaries(tasContributions);

		if (integrationPersonType.getTaxAtSourceResults() != null) {
			for (TaxAtSourceResultType taxAtSourceContributionType : integrationPersonType.getTaxAtSourceResults()) {
				tasContributions.getTaxAtSourceSalary()
						.add(createTASContribution(taxAtSourceContributionType));
			}
		}

		// Sex comes from the person first and falls back to the lobu person; if both are absent,
		// it remains unset.
		if (integrationPersonType.getSex() != null) {
			dorrenoPersonType.setSex(SexType.fromValue(integrationPersonType.getSex().value()));
		} else if (integrationPersonType.getLobuPerson() != null && integrationPersonType.getLobuPerson().getSex() != null) {
			dorrenoPersonType.setSex(SexType.fromValue(integrationPersonType.getLobuPerson().getSex().value()));
		}

		SocialInsuranceIdentificationType contributionsSocialInsuranceIdentification = new SocialInsuranceIdentificationType();
		// hasText treats null, empty and whitespace-only numbers alike, so each of them produces
		// the unknown marker instead of a number.
		if (StringUtils.hasText(integrationPersonType.getSVNumber())) {
			contributionsSocialInsuranceIdentification.setSVASNumber(integrationPersonType.getSVNumber());
		} else {
			contributionsSocialInsuranceIdentification.setUnknown(new EmptyType());
		}
		dorrenoPersonType.setSocialInsuranceIdentification(contributionsSocialInsuranceIdentification);

		// Priority is the reverse of sex: the lobu person's employee number wins, and the person's
		// own number is used only when the former has no text.
		if (integrationPersonType.getLobuPerson() != null && StringUtils.hasText(integrationPersonType.getLobuPerson().getEmployeeNumber())) {
			dorrenoPersonType.setEmployeeNumber(integrationPersonType.getLobuPerson().getEmployeeNumber());
		} else if (StringUtils.hasText(integrationPersonType.getEmployeeNumber())) {
			dorrenoPersonType.setEmployeeNumber(integrationPersonType.getEmployeeNumber());
		}

		dorrenoPersonType.setInfo(convertProducerNotificationsPersons(integrationPersonType.getInfo()));
		// A converted list with zero notifications is replaced by null so the element is omitted
		// from the output.
		if (null != dorrenoPersonType.getInfo() && dorrenoPersonType.getInfo().getNotification().size() == 0) {
			dorrenoPersonType.setInfo(null);
		}

		dorrenoPersonType.setWarning(convertProducerNotificationsPersons(integrationPersonType.getWarning()));
		// Same emptiness rule as for info.
		if (null != dorrenoPersonType.getWarning() && dorrenoPersonType.getWarning().getNotification().size() == 0) {
			dorrenoPersonType.setWarning(null);
		}

		return dorrenoPersonType;
	}

	/**
	 * Converts one tax-at-source result into its consumer form, including all of its corrections.
	 */
	private TaxAtSourceSalaryConsumerType createTASContribution(
			TaxAtSourceResultType integrationContributionType) {
		TaxAtSourceSalaryConsumerType dorrenoContributionType = new TaxAtSourceSalaryConsumerType();
		// Only the presence of currentConfirmed matters; any non-null value becomes an empty
		// marker element.
		if (integrationContributionType.getCurrentConfirmed() != null) {
			dorrenoContributionType.setCurrentConfirmed(new EmptyType());
		}
		dorrenoContributionType.setCurrentMonth(integrationContributionType.getCurrentMonth());
		// The canton is converted from its value, so the source value must match a
		// CantonAddressType constant.
		dorrenoContributionType.setTaxAtSourceCanton(
				CantonAddressType.fromValue(integrationContributionType.getTaxAtSourceCanton())
		);
		dorrenoContributionType
				.setTaxAtSourceMunicipalityID(integrationContributionType.getTaxAtSourceMunicipalityID());

		// Each source correction yields exactly one output correction, which stays empty when it
		// has neither an await-correction nor a reversal.
		for (TaxAtSourceResultType.Correction c : integrationContributionType.getCorrection()) {
			CorrectionResultType correctionResponseType = new CorrectionResultType();
			if (c.getAwaitCorrectionFromCompany() != null) {
				AwaitCorrectionFromCompanyType awaitCorrectionFromCompany = new AwaitCorrectionFromCompanyType();
				awaitCorrectionFromCompany
						.setValidAsOf(c.getAwaitCorrectionFromCompany().getValidAsOf());

				if (c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory() != null) {
					TaxAtSourceCategoryType taxAtSourceCategory = new TaxAtSourceCategoryType();
					// Only the first present alternative is copied, in the order open, predefined,
					// code; if none is present, an empty category is still attached.
					if (c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getCategoryOpen() != null) {
						taxAtSourceCategory
								.setCategoryOpen(
										c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getCategoryOpen()
								);
					} else if (c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getCategoryPredefined() != null) {
						taxAtSourceCategory
								.setCategoryPredefined(
										CategoryPredefinedType.fromValue(
												c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getCategoryPredefined()
										)
								);
					} else if (c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getTaxAtSourceCode() != null) {
						taxAtSourceCategory
								.setTaxAtSourceCode(
										c.getAwaitCorrectionFromCompany().getTaxAtSourceCategory().getTaxAtSourceCode()
								);
					}

					awaitCorrectionFromCompany.setTaxAtSourceCategory(taxAtSourceCategory);
					// The comment is copied only inside the category-present block and only when
					// it holds at least one notification; without a category, the comment is
					// dropped.
					if (c.getAwaitCorrectionFromCompany().getComment() != null &&
							c.getAwaitCorrectionFromCompany().getComment().getNotification().size() > 0) {
						awaitCorrectionFromCompany.setComment(
								convertConsumerComments(c.getAwaitCorrectionFromCompany().getComment())
						);
					}
				}
				correctionResponseType.setAwaitCorrectionFromCompany(awaitCorrectionFromCompany);
			}
			// Both old and new are dereferenced without checks, so a reversal must carry both.
			if (c.getReversal() != null) {
				ReversalResultType reversalResponseType = new ReversalResultType();
				reversalResponseType.setMonth(c.getReversal().getMonth());

				TaxAtSourceOldNewResultType old = new TaxAtSourceOldNewResultType();
				old.setAscertainedTaxableEarning(c.getReversal().getOld().getAscertainedTaxableEarning());
				old.setTaxableEarning(c.getReversal().getOld().getTaxableEarning());
				old.setTaxAtSource(c.getReversal().getOld().getTaxAtSource());
				reversalResponseType.setOld(old);

				TaxAtSourceOldNewResultType aNew = new TaxAtSourceOldNewResultType();
				aNew.setAscertainedTaxableEarning(c.getReversal().getNew().getAscertainedTaxableEarning());
				aNew.setTaxableEarning(c.getReversal().getNew().getTaxableEarning());
				aNew.setTaxAtSource(c.getReversal().getNew().getTaxAtSource());
				reversalResponseType.setNew(aNew);

				// Unlike the await-correction comment, this one is copied whenever it is non-null,
				// even if it holds no notifications.
				if (c.getReversal().getComment() != null) {
					reversalResponseType.setComment(
							convertConsumerComments(c.getReversal().getComment())
					);
				}
				correctionResponseType.setReversal(reversalResponseType);
			}
			dorrenoContributionType.getCorrection().add(correctionResponseType);
		}
		return dorrenoContributionType;
	}

	/**
	 * Counts tax-at-source salaries across all salary-declaration persons.
	 */
	private TaxAtSourceSummaryType createTASSummary(
			GetResultIntegrationResult contributionsResult) {
		TaxAtSourceSummaryType summaryType = new TaxAtSourceSummaryType();
		int salaryCount = 0;
		// No persons element gives a count of 0; persons with two, null and three salary lists add
		// up to 2 + 0 + 3 = 5.
		if (contributionsResult.getSalaryDeclarationIntegration().getPersons() != null) {
			for (PersonType personType : contributionsResult.getSalaryDeclarationIntegration().getPersons().getPerson()) {
				if (personType.getSalaries() != null) {
					salaryCount = salaryCount + personType.getSalaries().getTasSalary().size();
				}
			}
		}
		summaryType.setNumberOfTaxAtSourceSalaryTags(salaryCount);
		return summaryType;
	}
}
