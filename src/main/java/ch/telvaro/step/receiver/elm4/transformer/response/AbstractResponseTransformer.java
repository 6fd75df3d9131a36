/*
 * Turns integration results from the contract and staff checkers into the web-service binding
 * objects that answer a salary declaration or a get-result request.
 * transformSalaryDeclarationResponse checks the integration result, then builds a consumer
 * response context and a job state; the job state comes from the subclass's RequestTransformer.
 * transformGetResultResponse builds the response skeleton and gathers notifications, then hands
 * the filling of the salary result to the subclass through createResultType. The two createFault
 * overloads build NOT_ACCEPTED faults the same way. All of these share the injected userAgent and
 * a set of converters that map shared integration notifications into the binding's notification
 * types.
 */
package ch.telvaro.step.receiver.elm4.transformer.response;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ConsumerResponseContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.JobStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerNotificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerNotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerResponseNotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.SalaryDeclarationConsumerFaultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AddresseeContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.EmptyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.FaultStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.QualityLevelType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedSalaryResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ResponseCodeType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ResponseStateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.SalaryDeclarationFaultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.SalaryResultConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.StateSuccessBaseType;
import ch.telvaro.step.receiver.elm4.UserAgent;
import ch.telvaro.step.receiver.elm4.transformer.AbstractTransformer;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.shared.bi.integration.NotificationType;
import ch.telvaro.step.shared.elm.bi.integration.ErrorType;
import ch.telvaro.step.shared.elm.bi.integration.GetResultIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.elm.bi.integration.SuccessType;
import ch.telvaro.step.shared.exception.ApplicationException;
import ch.telvaro.step.shared.util.ResponseIDGenerator;
import ch.telvaro.step.shared.util.XMLUtils;

import java.math.BigDecimal;

import javax.annotation.Resource;

/**
 * Subclasses must supply getRequestTransformer and createResultType. createResultType is
 * package-private, so any concrete subclass has to live in this package.
 */
public abstract class AbstractResponseTransformer extends AbstractTransformer {

	/**
	 * Injected by the container and read by every fault and addressee context built here, for the
	 * institution name and the user-agent element.
	 */
	@Resource
	private UserAgent userAgent;
	
	/**
	 * Supplies the transformer that builds the final JobStateType. Both getJobState and
	 * createSuccessResponse delegate to it, so it must not return null.
	 */
	public abstract RequestTransformer getRequestTransformer();
	
	/**
	 * Passes the call straight through, so the job state looks the same whether it is built for a
	 * request or for a response.
	 */
	@Override
	public JobStateType getJobState(CustomerIdentificationType customerIdentification, StateSuccessBaseType stateSuccessBaseType, SalaryDeclarationIntegrationResult salaryIntegrationResult) {
		return getRequestTransformer().getJobState(customerIdentification, stateSuccessBaseType, salaryIntegrationResult);
	}
	
	/**
	 * The checks run in order, and each ends in an ApplicationException: a null result, a result
	 * with neither checker result, and then any checker ErrorType. Only a result that passes all
	 * three becomes a response carrying a consumer context and a success job state.
	 */
	public DeclareSalaryConsumerResponseType transformSalaryDeclarationResponse(DeclareSalaryConsumerType declareSalaryConsumer, SalaryDeclarationIntegrationResult integrationResult) throws ApplicationException {
		if (null == integrationResult) {
			throw new ApplicationException("Could not create response nor fault without an integrationResult.");
		}
		// Without at least one checker result there would be no notifications to report and no
		// basis for a success state, so this is treated as a precondition failure.
		if (!hasResult(integrationResult)) {
			throw new ApplicationException("Could not create response nor fault without an contractCheckerResult nor an staffCheckerResult."); 
		}
		// This exception carries no message. The caller gets no fault object from this method;
		// createFault has to be called separately to describe the errors.
		if (hasError(integrationResult)) {
			throw new ApplicationException();
		} else {
			DeclareSalaryConsumerResponseType result = new DeclareSalaryConsumerResponseType();
			result.setConsumerResponseContext(createConsumerResponseContext(declareSalaryConsumer, integrationResult));
			result.setJobState(createSuccessResponse(declareSalaryConsumer, integrationResult));
			return result;
		}
	}

	/**
	 * True as soon as either checker result is present, even if that result holds neither a
	 * success nor an error part.
	 */
	private boolean hasResult(SalaryDeclarationIntegrationResult integrationResult) {
		return integrationResult.getContractCheckerResult() != null || integrationResult.getStaffCheckerResult() != null;
	}

	/**
	 * Returns true if either present checker result has a non-null ErrorType. For example, if the
	 * contract result has no error but the staff result has one, the first check leaves false and
	 * the second sets true. A contract error short-circuits the staff check.
	 */
	private boolean hasError(SalaryDeclarationIntegrationResult integrationResult) {
		boolean hasError = false;
		if (integrationResult.getContractCheckerResult() != null) {
			hasError = integrationResult.getContractCheckerResult().getError() != null;
		}
		if (!hasError && integrationResult.getStaffCheckerResult() != null) {
			hasError = integrationResult.getStaffCheckerResult().getError() != null;
		}
		return hasError;
	}

	/**
	 * Builds a NOT_ACCEPTED fault for a salary declaration. The response ID comes from the
	 * integration result, so the fault context and the consumer fault context carry the same ID.
	 */
	protected SalaryDeclarationConsumerFaultType createFault(DeclareSalaryConsumerType request, SalaryDeclarationIntegrationResult integrationResult) {
		SalaryDeclarationConsumerFaultType fault = new SalaryDeclarationConsumerFaultType();
		fault.setConsumerFaultContext(createConsumerResponseContext(request, integrationResult));
		SalaryDeclarationFaultType salaryDeclarationFaultType = new SalaryDeclarationFaultType();
		fault.setSalaryDeclarationFault(salaryDeclarationFaultType);
		FaultContextType faultContextType = new FaultContextType();
		salaryDeclarationFaultType.setFaultContext(faultContextType);
		faultContextType.setInstitutionName(userAgent.getInstitutionName());
		// The request ID is read from the inner declare-salary request context. The distributor
		// request ID goes only into the consumer context, so the two IDs must not be confused.
		faultContextType.setRequestID(request.getDeclareSalary().getRequestContext().getRequestID());
		faultContextType.setResponseID(integrationResult.getResponseID());
		// Only the presence of a test case is forwarded, as an empty marker element. Any content
		// of the distributor's test case is not copied into the fault context.
		if (request.getDistributorRequestContext().getTestCase() != null) {
			faultContextType.setTestCase(new EmptyType());
		}
		faultContextType.setTransmissionDate(XMLUtils.getXMLGregorianCalendar());
		faultContextType.setUserAgent(userAgent.getUserAgent());
		// BigDecimal.valueOf(4).setScale(1) gives 4.0, so the version is written with one decimal
		// place rather than as the integer 4. This call changes the user-agent object that
		// userAgent returned.
		faultContextType.getUserAgent().setELMSalaryStandardVersion(BigDecimal.valueOf(4).setScale(1));
		FaultStateType faultStateType = new FaultStateType();
		salaryDeclarationFaultType.setFaultState(faultStateType);
		faultStateType.setCode(FaultCodeType.NOT_ACCEPTED);
		// Three buckets are filled in a fixed order: contract checker first, then staff checker,
		// then the producer comments from the request. The order of the notifications in the fault
		// follows this sequence.
		NotificationsType info = new NotificationsType();
		NotificationsType warning = new NotificationsType();
		NotificationsType error = new NotificationsType();
		if (integrationResult.getContractCheckerResult() != null) {
			populateSuccessNotifications(integrationResult.getContractCheckerResult().getSuccess(), info, warning);
			// The error bucket is passed here, so error-level checker notifications end up in the
			// fault. The success path passes null instead and drops them.
			populateErrorNotifications(integrationResult.getContractCheckerResult().getError(), info, warning, error);
		}
		if (integrationResult.getStaffCheckerResult() != null) {
			populateSuccessNotifications(integrationResult.getStaffCheckerResult().getSuccess(), info, warning);
			populateErrorNotifications(integrationResult.getStaffCheckerResult().getError(), info, warning, error);
		}
		// add notifications from request (producer comments)
		ProducerResponseNotificationsType requestNotifications = request.getDistributorRequestContext().getProducerResponseNotifications();
		if (requestNotifications != null) {
			// convertProducerNotificationsConsumer returns an empty list for a null input, so a
			// missing info or warning part adds nothing and does not throw.
			info.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getInfo()).getNotification());
			warning.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getWarning()).getNotification());
		}
		// An empty bucket is left unset rather than set as an empty element, so the fault state
		// only contains the levels that have entries.
		if (!info.getNotification().isEmpty()) {
			faultStateType.setInfo(info);
		}
		if (!warning.getNotification().isEmpty()) {
			faultStateType.setWarning(warning);
		}
		if (!error.getNotification().isEmpty()) {
			faultStateType.setError(error);
		}
		return fault;
	}

	/**
	 * Builds a NOT_ACCEPTED fault for a get-result request. There is no stored response ID in this
	 * case, so the consumer context generates a new one and the fault context reuses it.
	 */
	protected SalaryDeclarationConsumerFaultType createFault(GetResultFromDeclareSalaryConsumerType request, GetResultIntegrationResult integrationResult) {
		SalaryDeclarationConsumerFaultType fault = new SalaryDeclarationConsumerFaultType();
		fault.setConsumerFaultContext(createConsumerResponseContext(request));
		SalaryDeclarationFaultType salaryDeclarationFaultType = new SalaryDeclarationFaultType();
		fault.setSalaryDeclarationFault(salaryDeclarationFaultType);
		FaultContextType faultContextType = new FaultContextType();
		salaryDeclarationFaultType.setFaultContext(faultContextType);
		faultContextType.setInstitutionName(userAgent.getInstitutionName());
		faultContextType.setRequestID(request.getGetResultFromDeclareSalary().getRequestContext().getRequestID());
		// This reads the ID that createConsumerResponseContext generated a few lines above. The
		// consumer fault context must therefore be set before this line, or the lookup fails.
		faultContextType.setResponseID(fault.getConsumerFaultContext().getConsumerResponseID());
		if (request.getDistributorRequestContext().getTestCase() != null) {
			faultContextType.setTestCase(new EmptyType());
		}
		faultContextType.setTransmissionDate(XMLUtils.getXMLGregorianCalendar());
		faultContextType.setUserAgent(userAgent.getUserAgent());
		faultContextType.getUserAgent().setELMSalaryStandardVersion(BigDecimal.valueOf(4).setScale(1));
		FaultStateType faultStateType = new FaultStateType();
		salaryDeclarationFaultType.setFaultState(faultStateType);
		faultStateType.setCode(FaultCodeType.NOT_ACCEPTED);
		// Each converter call returns a new, non-null list even when the integration part is
		// missing, so the addAll calls below are safe. getGetResultIntegration() itself must not
		// be null.
		NotificationsType info = convertProducerNotificationsContainer(integrationResult.getGetResultIntegration().getInfo());
		NotificationsType warning = convertProducerNotificationsContainer(integrationResult.getGetResultIntegration().getWarning());
		NotificationsType error = convertProducerNotificationsContainer(integrationResult.getGetResultIntegration().getError());
		// add notifications from request (producer comments)
		ProducerResponseNotificationsType requestNotifications = request.getDistributorRequestContext().getProducerResponseNotifications();
		if (requestNotifications != null) {
			info.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getInfo()).getNotification());
			warning.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getWarning()).getNotification());
		}
		if (!info.getNotification().isEmpty()) {
			faultStateType.setInfo(info);
		}
		if (!warning.getNotification().isEmpty()) {
			faultStateType.setWarning(warning);
		}
		if (!error.getNotification().isEmpty()) {
			faultStateType.setError(error);
		}
		return fault;
	}

	/**
	 * Does nothing for a null SuccessType. A success part has only info and warning levels, so it
	 * never touches an error bucket.
	 */
	private void populateSuccessNotifications(SuccessType successType, NotificationsType info, NotificationsType warning) {
		if (successType != null) {
			if (successType.getInfo() != null) {
				info.getNotification().addAll(convertProducerNotificationsContainer(successType.getInfo()).getNotification());
			}
			if (successType.getWarning() != null) {
				warning.getNotification().addAll(convertProducerNotificationsContainer(successType.getWarning()).getNotification());
			}
		}
	}

	/**
	 * Copies each present level of the ErrorType into the matching bucket. When the error bucket
	 * is null, error-level entries are skipped while info and warning are still copied.
	 */
	private void populateErrorNotifications(ErrorType errorType, NotificationsType info, NotificationsType warning, NotificationsType error) {
		if (errorType != null) {
			if (errorType.getInfo() != null) {
				info.getNotification().addAll(convertProducerNotificationsContainer(errorType.getInfo()).getNotification());
			}
			if (errorType.getWarning() != null) {
				warning.getNotification().addAll(convertProducerNotificationsContainer(errorType.getWarning()).getNotification());
			}
			// The null check on the error bucket lets the success path reuse this method without
			// creating an error list.
			if (error != null && errorType.getError() != null) {
				error.getNotification().addAll(convertProducerNotificationsContainer(errorType.getError()).getNotification());
			}
		}
	}

	/**
	 * Implementations fill reducedSalaryResult from the integration result and addressee context.
	 * info and warning hold the notifications gathered so far but are not attached anywhere yet,
	 * so the implementation decides where they go and may throw ApplicationException.
	 */
	abstract void createResultType(ReducedSalaryResultType reducedSalaryResult, GetResultFromDeclareSalaryConsumerType request, GetResultIntegrationResult contributionsResult, AddresseeContextType addresseeContext, NotificationsType info,
			NotificationsType warning) throws ApplicationException;

	/**
	 * Only a null contributionsResult is rejected here. Unlike the salary declaration path, no
	 * error check is made before building the response, and the content of the result is left to
	 * createResultType.
	 */
	public GetResultFromDeclareSalaryConsumerResponseType transformGetResultResponse(GetResultFromDeclareSalaryConsumerType request, GetResultIntegrationResult contributionsResult) throws ApplicationException {
		if (null == contributionsResult) {
			throw new ApplicationException("Could not create response nor fault without an contributionsResult.");
		}

		GetResultFromDeclareSalaryConsumerResponseType response = new GetResultFromDeclareSalaryConsumerResponseType();
		// A fresh response ID is generated here. The same ID is then reused for the addressee
		// context below, so both parts of the response agree.
		response.setConsumerResponseContext(createConsumerResponseContext(request));

		SalaryResultConsumerType salaryResultType = new SalaryResultConsumerType();
		response.setGetResultFromDeclareSalaryResponse(salaryResultType);
		// The reduced result is attached to the response before it is filled. Because
		// createResultType fills this same object, the response returned below already carries its
		// content.
		ReducedSalaryResultType reducedSalaryResultType = new ReducedSalaryResultType();
		salaryResultType.setSalaryResult(reducedSalaryResultType);
		NotificationsType info = new NotificationsType();
		NotificationsType warning = new NotificationsType();
		// Integration info and warning are added first and producer comments after, which sets the
		// order of the notifications in each list.
		if (contributionsResult.getGetResultIntegration().getInfo() != null) {
			info.getNotification().addAll(convertProducerNotificationsContainer(contributionsResult.getGetResultIntegration().getInfo()).getNotification());
		}
		if (contributionsResult.getGetResultIntegration().getWarning() != null) {
			warning.getNotification().addAll(convertProducerNotificationsContainer(contributionsResult.getGetResultIntegration().getWarning()).getNotification());
		}
		// add notifications from request (producer comments)
		ProducerResponseNotificationsType requestNotifications = request.getDistributorRequestContext().getProducerResponseNotifications();
		if (requestNotifications != null) {
			info.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getInfo()).getNotification());
			warning.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getWarning()).getNotification());
		}
		// The addressee context reads the ID back from the consumer response context, so
		// createConsumerResponseContext must have run first.
		AddresseeContextType addresseeContextType = createAddresseeContext(request, response.getConsumerResponseContext().getConsumerResponseID());
		
		createResultType(reducedSalaryResultType, request, contributionsResult, addresseeContextType, info, warning);
		return response;
	}

	/**
	 * For a salary declaration, the consumer response ID comes from the integration result rather
	 * than from the generator. The distributor request ID and the test case are copied unchanged
	 * from the distributor context.
	 */
	private ConsumerResponseContextType createConsumerResponseContext(DeclareSalaryConsumerType declareSalaryConsumer, SalaryDeclarationIntegrationResult integrationResult) {
		ConsumerResponseContextType consumerResponseContextType = new ConsumerResponseContextType();
		consumerResponseContextType.setConsumerResponseID(integrationResult.getResponseID());
		consumerResponseContextType.setDistributorRequestID(declareSalaryConsumer.getDistributorRequestContext().getDistributorRequestID());
		consumerResponseContextType.setTestCase(declareSalaryConsumer.getDistributorRequestContext().getTestCase());
		return consumerResponseContextType;
	}

	/**
	 * Every call takes a new ID from the ResponseIDGenerator singleton, so two calls for the same
	 * request yield two different consumer response IDs.
	 */
	private ConsumerResponseContextType createConsumerResponseContext(GetResultFromDeclareSalaryConsumerType getContributionsConsumer) {
		ConsumerResponseContextType consumerResponseContextType = new ConsumerResponseContextType();
		consumerResponseContextType.setConsumerResponseID(ResponseIDGenerator.getInstance().getNextId());
		consumerResponseContextType.setDistributorRequestID(getContributionsConsumer.getDistributorRequestContext().getDistributorRequestID());
		consumerResponseContextType.setTestCase(getContributionsConsumer.getDistributorRequestContext().getTestCase());
		return consumerResponseContextType;
	}
	
	/**
	 * Fills the addressee with the user agent, institution, current transmission date and the
	 * given response ID. The request ID and the test case come from the inner get-result request
	 * context, not from the distributor context.
	 */
	private AddresseeContextType createAddresseeContext(GetResultFromDeclareSalaryConsumerType getContributionsConsumer, String responseID) {
		AddresseeContextType addressee = new AddresseeContextType();
		addressee.setUserAgent(userAgent.getUserAgent());
		// Same 4.0 version stamp as in the faults, applied to the object that userAgent returned.
		addressee.getUserAgent().setELMSalaryStandardVersion(BigDecimal.valueOf(4).setScale(1));
		addressee.setInstitutionName(userAgent.getInstitutionName());
		addressee.setTransmissionDate(XMLUtils.getXMLGregorianCalendar());
		addressee.setResponseID(responseID);
		addressee.setRequestID(getContributionsConsumer.getGetResultFromDeclareSalary().getRequestContext().getRequestID());
		addressee.setTestCase(getContributionsConsumer.getGetResultFromDeclareSalary().getRequestContext().getTestCase());
		return addressee;
	}
	
	/**
	 * Builds the success state for a declaration that passed hasError, then lets the request
	 * transformer wrap it into a job state. The addressee's request ID and test case come from the
	 * inner declare-salary context, and its response ID from the integration result.
	 */
	private JobStateType createSuccessResponse(DeclareSalaryConsumerType declareSalaryConsumer, SalaryDeclarationIntegrationResult integrationResult) {
		// ### AddresseeContext ###
		StateSuccessBaseType successResponseType = new StateSuccessBaseType();
		AddresseeContextType addressee = new AddresseeContextType();
		successResponseType.setAddresseeContext(addressee);
		addressee.setUserAgent(userAgent.getUserAgent());
		addressee.getUserAgent().setELMSalaryStandardVersion(BigDecimal.valueOf(4).setScale(1));
		addressee.setInstitutionName(userAgent.getInstitutionName());
		addressee.setRequestID(declareSalaryConsumer.getDeclareSalary().getRequestContext().getRequestID());
		addressee.setResponseID(integrationResult.getResponseID());
		addressee.setTestCase(declareSalaryConsumer.getDeclareSalary().getRequestContext().getTestCase());
		addressee.setTransmissionDate(XMLUtils.getXMLGregorianCalendar());

		// ### ResponseState ###
		ResponseStateType responseState = new ResponseStateType();
		successResponseType.setResponseState(responseState);
		NotificationsType info = new NotificationsType();
		NotificationsType warning = new NotificationsType();
		if (integrationResult.getContractCheckerResult() != null) {
			populateSuccessNotifications(integrationResult.getContractCheckerResult().getSuccess(), info, warning);
			// The error bucket is null, so any error-level notification is discarded. This method
			// is only reached after hasError found no ErrorType, so in that case these calls add
			// nothing.
			populateErrorNotifications(integrationResult.getContractCheckerResult().getError(), info, warning, null);
		}
		if (integrationResult.getStaffCheckerResult() != null) {
			populateSuccessNotifications(integrationResult.getStaffCheckerResult().getSuccess(), info, warning);
			populateErrorNotifications(integrationResult.getStaffCheckerResult().getError(), info, warning, null);
		}
		// add notifications from request (producer comments)
		ProducerResponseNotificationsType requestNotifications = declareSalaryConsumer.getDistributorRequestContext().getProducerResponseNotifications();
		// Producer comments are appended after the checker notifications, the same way as in the
		// fault builders.
		if (requestNotifications != null) {
			info.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getInfo()).getNotification());
			warning.getNotification().addAll(convertProducerNotificationsConsumer(requestNotifications.getWarning()).getNotification());
		}
		if (!info.getNotification().isEmpty()) {
			responseState.setInfo(info);
		}
		if (!warning.getNotification().isEmpty()) {
			responseState.setWarning(warning);
		}
		// The code depends only on warnings. For example, two info entries and no warnings give
		// ACCEPTED, while a single warning from any source, producer comments included, gives
		// ACCEPTED_WITH_WARNING.
		responseState.setCode(warning.getNotification().isEmpty() ? ResponseCodeType.ACCEPTED : ResponseCodeType.ACCEPTED_WITH_WARNING);
		// The distributor context's institutions are passed as the customer identification
		// argument of getJobState.
		return getRequestTransformer().getJobState(declareSalaryConsumer.getDistributorRequestContext().getInstitutions(), successResponseType, integrationResult);
	}

	/**
	 * Maps shared integration notifications to container-binding notifications and returns an
	 * empty, non-null list for null input. Every entry gets quality level ACCEPTANCE, whatever its
	 * source.
	 */
	protected NotificationsType convertProducerNotificationsContainer(ch.telvaro.step.shared.bi.integration.NotificationsType notifications) {
		NotificationsType result = new NotificationsType();
		if (notifications != null) {
			for (NotificationType notification : notifications.getNotification()) {
				ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType notificationTypeLohnstandard = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType();
				result.getNotification().add(notificationTypeLohnstandard);
				// A null description becomes an empty string, so the binding element is always
				// filled. The description code is copied as it is, null included.
				notificationTypeLohnstandard.setDescription(notification.getDescription() != null ? notification.getDescription() : "");
				notificationTypeLohnstandard.setDescriptionCode(notification.getDescriptionCode());
				notificationTypeLohnstandard.setQualityLevel(QualityLevelType.ACCEPTANCE);
			}
		}
		return result;
	}
	
	/**
	 * Same mapping as convertProducerNotificationsContainer, but into the salary-declaration
	 * binding types used for person-level notifications, again always with ACCEPTANCE.
	 */
	protected ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType convertProducerNotificationsPersons(ch.telvaro.step.shared.bi.integration.NotificationsType notifications) {
		ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType result = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType();
		if (notifications != null) {
			for (NotificationType notification : notifications.getNotification()) {
				ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationType notificationTypeLohnstandard = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationType();
				result.getNotification().add(notificationTypeLohnstandard);
				notificationTypeLohnstandard.setDescription(notification.getDescription() != null ? notification.getDescription() : "");
				notificationTypeLohnstandard.setDescriptionCode(notification.getDescriptionCode());
				notificationTypeLohnstandard.setQualityLevel(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.QualityLevelType.ACCEPTANCE);
			}
		}
		return result;
	}

	/**
	 * Same as convertProducerNotificationsPersons except that the quality level is COMMENT. This
	 * is the only thing that marks these entries as comments rather than acceptance notifications.
	 */
	protected ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType convertConsumerComments(ch.telvaro.step.shared.bi.integration.NotificationsType notifications) {
		ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType result = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType();
		if (notifications != null) {
			for (NotificationType notification : notifications.getNotification()) {
				ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationType notificationTypeLohnstandard = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationType();
				result.getNotification().add(notificationTypeLohnstandard);
				notificationTypeLohnstandard.setDescription(notification.getDescription() != null ? notification.getDescription() : "");
				notificationTypeLohnstandard.setDescriptionCode(notification.getDescriptionCode());
				notificationTypeLohnstandard.setQualityLevel(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.QualityLevelType.COMMENT);
			}
		}
		return result;
	}

	/**
	 * Converts producer notifications sent with the request into container-binding notifications.
	 * Unlike the other converters, it keeps the producer's own quality level.
	 */
	protected NotificationsType convertProducerNotificationsConsumer(ProducerNotificationsType notifications) {
		NotificationsType result = new NotificationsType(); 
		if (notifications != null) {
			for (ProducerNotificationType notification : notifications.getNotification()) {
				ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType notificationTypeLohnstandard = new ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.NotificationType();
				notificationTypeLohnstandard.setDescription(notification.getDescription() != null ? notification.getDescription() : "");
				notificationTypeLohnstandard.setDescriptionCode(notification.getDescriptionCode());
				// The quality level is carried over by its string value, so the producer enum and
				// the container enum must share the same values. getQualityLevel() must be
				// non-null for each notification.
				notificationTypeLohnstandard.setQualityLevel(QualityLevelType.fromValue(notification.getQualityLevel().value()));
				result.getNotification().add(notificationTypeLohnstandard);
			}
		}
		return result;
	}
}
