/*
 * Converts incoming salary-declaration binding objects into the shared integration DTOs.
 * getContractDetails builds a ContractType whose only content is the company produced by
 * getCompanyType from the company description, while getPersons turns each staff entry into a
 * person DTO. Most text fields are copied only when they hold non-whitespace text, so blank source
 * values leave the target field unset. Enumerations move between the two models through their
 * string values. A static DatatypeFactory is created once, when the class loads.
 */
package ch.telvaro.step.receiver.elm4.transformer;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.AddressExtensionType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CompanyDescriptionType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CompanyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.ParticularsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.PersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.WorkplaceType;
import ch.telvaro.step.shared.bi.integration.AddressType;
import ch.telvaro.step.shared.bi.integration.CantonAddressType;
import ch.telvaro.step.shared.bi.integration.CivilStatusAndDateType;
import ch.telvaro.step.shared.bi.integration.CivilStatusType;
import ch.telvaro.step.shared.bi.integration.CompanyNameType;
import ch.telvaro.step.shared.bi.integration.SexType;
import ch.telvaro.step.shared.elm.bi.integration.BURREEType;
import ch.telvaro.step.shared.elm.bi.integration.ContractType;
import ch.telvaro.step.shared.elm.bi.integration.PersonsType;
import ch.telvaro.step.shared.exception.ApplicationException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.springframework.util.StringUtils;

public abstract class AbstractTransformer implements Transformer {
	private static DatatypeFactory datatypeFactory;

	static {
		// If the factory cannot be created, the checked exception is rethrown as an unchecked
		// ApplicationException; thrown from a static initializer, it makes class initialization
		// fail with an ExceptionInInitializerError.
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ApplicationException("Unexpected exception occured", e);
		}
	}

	/**
	 * Only the company is filled in. The company description must be non-null, because
	 * getCompanyType reads from it directly.
	 */
	public ContractType getContractDetails(CompanyType company) {
		ContractType result = new ContractType();
		result.setCompany(this.getCompanyType(company.getCompanyDescription()));
		return result;
	}

	/**
	 * The address and name objects are always attached, even when every source field is blank. The
	 * description's address and name must both be non-null.
	 */
	private ch.telvaro.step.shared.elm.bi.integration.CompanyType getCompanyType(
			CompanyDescriptionType companyDesc) {
		ch.telvaro.step.shared.elm.bi.integration.CompanyType result = new ch.telvaro.step.shared.elm.bi.integration.CompanyType();

		// Handle address
		AddressType address = new AddressType();
		result.setAddress(address);

		// hasText rejects null, empty and whitespace-only strings; for example, a city of "  "
		// leaves the target city null rather than blank.
		if (StringUtils.hasText(companyDesc.getAddress().getCity())) {
			address.setCity(companyDesc.getAddress().getCity());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getComplementaryLine())) {
			address.setComplementaryLine(companyDesc.getAddress().getComplementaryLine());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getCountry())) {
			address.setCountry(companyDesc.getAddress().getCountry());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getLocality())) {
			address.setLocality(companyDesc.getAddress().getLocality());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getPostbox())) {
			address.setPostbox(companyDesc.getAddress().getPostbox());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getStreet())) {
			address.setStreet(companyDesc.getAddress().getStreet());
		}
		if (StringUtils.hasText(companyDesc.getAddress().getZIPCode())) {
			address.setZIPCode(companyDesc.getAddress().getZIPCode());
		}

		// Handle Name
		CompanyNameType company = new CompanyNameType();
		result.setName(company);

		// Complementary name lines are appended in source order, and duplicates are kept.
		for (String complementary : companyDesc.getName().getComplementaryLine()) {
			company.getComplementaryLine().add(complementary);
		}

		// Unlike the guarded fields, the HRRC name is copied as is, including null or blank
		// values.
		company.setHRRCName(companyDesc.getName().getHRRCName());

		// Handle UIDBFS
		if (StringUtils.hasText(companyDesc.getUIDBFS()))
			result.setUIDBFS(companyDesc.getUIDBFS());

		// Handle UIDEHRA
		if (StringUtils.hasText(companyDesc.getUIDEHRA()))
			result.setUIDEHRA(companyDesc.getUIDEHRA());

		// Handle Workplaces
		// Every workplace gets an entry, even one with no number and no address, so the target
		// list is as long as the source list.
		for (WorkplaceType workplaceType : companyDesc.getWorkplace()) {
			BURREEType burDst = new BURREEType();
			result.getBURREE().add(burDst);

			// The workplace entry was already added to the list above, so a blank number still
			// leaves an entry with no number.
			if (StringUtils.hasText(workplaceType.getBURREENumber())) {
				burDst.setBURREENumber(workplaceType.getBURREENumber());
			}

			AddressExtensionType adrSrc = workplaceType.getAddressExtended();
			// Without an extended address, the workplace entry carries no address object at all.
			if (null != adrSrc) {
				AddressType adrDst = new AddressType();
				burDst.setAddress(adrDst);

				if (StringUtils.hasText(adrSrc.getCity())) {
					adrDst.setCity(adrSrc.getCity());
				}
				if (StringUtils.hasText(adrSrc.getComplementaryLine())) {
					adrDst.setComplementaryLine(adrSrc.getComplementaryLine());
				}
				if (StringUtils.hasText(adrSrc.getCountry())) {
					adrDst.setCountry(adrSrc.getCountry());
				}
				if (StringUtils.hasText(adrSrc.getLocality())) {
					adrDst.setLocality(adrSrc.getLocality());
				}
				if (StringUtils.hasText(adrSrc.getPostbox())) {
					adrDst.setPostbox(adrSrc.getPostbox());
				}
				if (StringUtils.hasText(adrSrc.getStreet())) {
					adrDst.setStreet(adrSrc.getStreet());
				}
				if (StringUtils.hasText(adrSrc.getZIPCode())) {
					adrDst.setZIPCode(adrSrc.getZIPCode());
				}

				// The canton is mapped through its string value, so each source canton value must
				// also be a valid value in CantonAddressType.
				if (adrSrc.getCanton() != null)
					adrDst.setCanton(CantonAddressType.fromValue(adrSrc.getCanton().value()));
				if (adrSrc.getMunicipalityID() != null)
					adrDst.setMunicipalityID(adrSrc.getMunicipalityID());

			}

		}

		return result;
	}

	/**
	 * Builds one person DTO per staff member, in source order. Each DTO is added to the list
	 * before it is filled in. The company's staff must be non-null.
	 */
	public PersonsType getPersons(CompanyType company) {
		PersonsType result = new PersonsType();

		for (PersonType person : company.getStaff().getPerson()) {
			ch.telvaro.step.shared.elm.bi.integration.PersonType dtoPerson = new ch.telvaro.step.shared.elm.bi.integration.PersonType();
			result.getPerson().add(dtoPerson);

			ParticularsType particulars = person.getParticulars();

			// Particulars and their social insurance identification must be present, because they
			// are dereferenced without a check.
			if (StringUtils.hasText(particulars.getSocialInsuranceIdentification().getSVASNumber())) {
				dtoPerson.setSVNumber(particulars.getSocialInsuranceIdentification().getSVASNumber());
			}

			if (null != particulars.getEmployeeNumber()) {
				dtoPerson.setEmployeeNumber(particulars.getEmployeeNumber());
			}

			dtoPerson.setLastname(particulars.getLastname());
			dtoPerson.setFirstname(particulars.getFirstname());
			// Sex and civil status are required: both are read and converted through their string
			// values without null checks.
			dtoPerson.setSex(SexType.fromValue(particulars.getSex().value()));
			dtoPerson.setDateOfBirth(particulars.getDateOfBirth());
			dtoPerson.setNationality(particulars.getNationality());

			CivilStatusAndDateType civilStatusAndDateType = new CivilStatusAndDateType();

			civilStatusAndDateType.setStatus(CivilStatusType.fromValue(particulars.getCivilStatus().getStatus()
					.value()));
			civilStatusAndDateType.setValidAsOf(particulars.getCivilStatus().getValidAsOf());

			dtoPerson.setCivilStatus(civilStatusAndDateType);

			// The work element must be present. The withdrawal date becomes the leaving date only
			// when one is set.
			if (person.getWork().getWithdrawalDate() != null) {
				dtoPerson.setLeavingDate(person.getWork().getWithdrawalDate());
			}

			if (person.getWork().getActivityRate() != null) {
				dtoPerson.setActivityRate(person.getWork().getActivityRate());
			}

			AddressType address = new AddressType();
			dtoPerson.setAddress(address);

			// City and ZIP code are copied unconditionally. Unlike the company address, the ZIP
			// code here is not checked with hasText, and no canton or municipality is carried
			// over.
			address.setCity(particulars.getAddress().getCity());
			address.setZIPCode(particulars.getAddress().getZIPCode());

			if (StringUtils.hasText(particulars.getAddress().getComplementaryLine())) {
				address.setComplementaryLine(particulars.getAddress().getComplementaryLine());
			}
			if (StringUtils.hasText(particulars.getAddress().getCountry())) {
				address.setCountry(particulars.getAddress().getCountry());
			}
			if (StringUtils.hasText(particulars.getAddress().getLocality())) {
				address.setLocality(particulars.getAddress().getLocality());
			}
			if (StringUtils.hasText(particulars.getAddress().getPostbox())) {
				address.setPostbox(particulars.getAddress().getPostbox());
			}
			if (StringUtils.hasText(particulars.getAddress().getStreet())) {
				// The street follows the same rule as the other optional lines: it is set only
				// when it has text.
				address.setStreet(particulars.getAddress().getStreet());
			}

		}

		return result;
	}

}
