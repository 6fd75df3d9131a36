/*
 * Turns an incoming salary-declaration consumer request from the 20130514 web-service binding into
 * the internal SalaryDeclarationIntegration document, and builds the success part of a reply from
 * a process-checker result. transformSalaryDeclaration first calls getSalaryDeclarationDocument,
 * which fills contract, persons, domain, period, IDs, substitution, duplicate, test flag, general
 * comment and contact. It then sets the distributor request, version and operation, copies the
 * company-level comments and stamps a contract identity. Subclasses supply products and comments
 * through two abstract hooks, and createDistributorRequest maps both request contexts into one
 * DistributorRequestType. getJob works in the response direction and shares no state with the
 * request path.
 */
package ch.telvaro.step.receiver.elm4.transformer.request;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CompanyType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.ContactPersonType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.CustomerIdentificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.NotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclaration._20130514.SalaryDeclarationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DistributorRequestContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DuplicateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerNotificationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerNotificationsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.SubstitutionMappingType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.VersionMappingFromType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.X509CertificateType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.CompletionAndResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.CredentialsType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ReducedWorkingStateMultiType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.RequestContextType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.ResultType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.StateSuccessBaseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.SuccessResponseType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.UserAgentType;
import ch.telvaro.step.receiver.elm4.transformer.AbstractTransformer;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.shared.IDGenerator;
import ch.telvaro.step.shared.bi.integration.ConsumerNotificationType;
import ch.telvaro.step.shared.bi.integration.ConsumerNotificationsType;
import ch.telvaro.step.shared.bi.integration.DistributorRequestType;
import ch.telvaro.step.shared.bi.integration.EmptyType;
import ch.telvaro.step.shared.bi.integration.LanguageCodeType;
import ch.telvaro.step.shared.bi.integration.OperationType;
import ch.telvaro.step.shared.bi.integration.ProducerResponseNotificationsType;
import ch.telvaro.step.shared.bi.integration.ProducerSecurityTokensType;
import ch.telvaro.step.shared.bi.integration.ProducerUserAgentType;
import ch.telvaro.step.shared.bi.integration.QualityLevelType;
import ch.telvaro.step.shared.bi.integration.DorrenoVersion;
import ch.telvaro.step.shared.bi.integration.UsageType;
import ch.telvaro.step.shared.elm.bi.integration.ContractType;
import ch.telvaro.step.shared.elm.bi.integration.ProductsType;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegration;
import ch.telvaro.step.shared.elm.bi.integration.SalaryDeclarationIntegrationResult;
import ch.telvaro.step.shared.util.XMLUtils;

import java.math.BigDecimal;

import org.springframework.util.StringUtils;

public abstract class AbstractRequestTransformer extends AbstractTransformer implements RequestTransformer {

    /**
     * Hook for subclasses: its result is attached to the contract by getContractDetails, so each
     * contract built here carries whatever products the subclass returns, null included.
     */
    public abstract ProductsType getProducts(CompanyType company);

    /**
     * Hook for subclasses, called with the company's institutions. A null result or one with no
     * notifications leaves the document's comments unset.
     */
    public abstract NotificationsType getComments(CustomerIdentificationType customerIdentification);

    @Override
    public ContractType getContractDetails(CompanyType company) {
        // The inherited contract is used as is and only gets products added, so the superclass
        // must return a non-null ContractType for this call to work.
        ContractType result = super.getContractDetails(company);
        result.setProducts(getProducts(company));
        return result;
    }

    /**
     * Builds the full document, then sets the distributor request, version and operation again.
     * The distributor request built here replaces the one from getSalaryDeclarationDocument, so
     * the consumer response ID and receiving date in the result come from this second
     * createDistributorRequest call. The whole chain
     * getDeclareSalary().getSalaryDeclaration().getCompany() and the general description must be
     * non-null, or a NullPointerException follows.
     */
    @Override
    public SalaryDeclarationIntegration transformSalaryDeclaration(DeclareSalaryConsumerType declareSalaryConsumerType) {
        // get main parts of salary declaration document
        SalaryDeclarationIntegration salaryDeclarationDocument = getSalaryDeclarationDocument(declareSalaryConsumerType);

        // create and fill DistributorRequest part of request document
        salaryDeclarationDocument.setDistributorRequest(createDistributorRequest(declareSalaryConsumerType.getDistributorRequestContext(), declareSalaryConsumerType.getDeclareSalary().getRequestContext()));
        // Setting the creation date must follow setDistributorRequest, because it writes into the
        // new object; set earlier, it would be lost when the request is replaced.
        salaryDeclarationDocument.getDistributorRequest().setCreationDate(declareSalaryConsumerType.getDeclareSalary().getSalaryDeclaration().getGeneralSalaryDeclarationDescription().getCreationDate());
        salaryDeclarationDocument.setVersion(DorrenoVersion.ELM_20130514);
        salaryDeclarationDocument.setOperation(OperationType.DECLARE_SALARY);

        NotificationsType comments = getComments(declareSalaryConsumerType.getDeclareSalary().getSalaryDeclaration().getCompany().getInstitutions());
        // The container is created only when there is at least one notification. An empty list
        // therefore leaves comments null instead of producing an empty element.
        if(comments != null && comments.getNotification().size() > 0) {
            salaryDeclarationDocument.setComments(new ch.telvaro.step.shared.bi.integration.NotificationsType());
            for(NotificationType noti : comments.getNotification()) {
                ch.telvaro.step.shared.bi.integration.NotificationType notificationType = new ch.telvaro.step.shared.bi.integration.NotificationType();
                notificationType.setDescriptionCode(noti.getDescriptionCode());
                notificationType.setDescription(noti.getDescription());
                // Quality level is converted by its textual value, because the binding enum and
                // the integration enum are distinct types. A notification with a null quality
                // level fails here with a NullPointerException.
                notificationType.setQualityLevel(QualityLevelType.fromValue(noti.getQualityLevel().value()));
                salaryDeclarationDocument.getComments().getNotification().add(notificationType);
            }
        }

        //fill in a pseudo Contract Identity
        salaryDeclarationDocument.getContract().setContractIdentity("ContractIdentity");
        // At this point the contract identity has been overwritten with the fixed text set just
        // above, whatever getContractDetails produced.
        return salaryDeclarationDocument;
    }

    /**
     * Assembles the main body of the document from the request. The distributor request, version
     * and operation set here are all set again by transformSalaryDeclaration. The method reads
     * both getDistributorRequestContext() and getDeclareSalary().getRequestContext() without null
     * checks.
     */
    private SalaryDeclarationIntegration getSalaryDeclarationDocument(DeclareSalaryConsumerType request) {
        SalaryDeclarationIntegration salaryDeclaration = new SalaryDeclarationIntegration();
        salaryDeclaration.setDistributorRequest(createDistributorRequest(request.getDistributorRequestContext(), request.getDeclareSalary().getRequestContext()));
        salaryDeclaration.setVersion(DorrenoVersion.ELM_20130514);
        salaryDeclaration.setOperation(OperationType.DECLARE_SALARY);

        SalaryDeclarationType salaryDeclarationType = request.getDeclareSalary().getSalaryDeclaration();
        RequestContextType requestContextType = request.getDeclareSalary().getRequestContext();

        // This calls the overriding getContractDetails of this class, so the contract already
        // holds the subclass's products.
        ContractType contractType = getContractDetails(salaryDeclarationType.getCompany());
        salaryDeclaration.setContract(contractType);
        // Persons and domain come from inherited methods. Only the company is passed on for
        // persons.
        salaryDeclaration.setPersons(getPersons(salaryDeclarationType.getCompany()));
        salaryDeclaration.setDomain(getDomain());
        salaryDeclaration.setAccountingPeriod(salaryDeclarationType.getGeneralSalaryDeclarationDescription().getAccountingPeriod());
        // The declaration ID comes from the distributor context, not from the salary declaration
        // itself.
        salaryDeclaration.setDeclarationID(request.getDistributorRequestContext().getDeclarationID());
        addSubstitution(request.getDistributorRequestContext().getSubstitutionMapping(), salaryDeclaration);
        addDuplicate(request.getDistributorRequestContext().getDuplicate(), salaryDeclaration);

        // Only the presence of a test case matters. Its content is not copied; any non-null value
        // becomes an EmptyType marker.
        if(requestContextType.getTestCase() != null) {
            salaryDeclaration.setTestCase(new EmptyType());
        }

        // Same mapping as the company comments, applied to the general description's comment. A
        // null comment or an empty notification list leaves generalComment unset.
        if(salaryDeclarationType.getGeneralSalaryDeclarationDescription().getComment() != null
        && salaryDeclarationType.getGeneralSalaryDeclarationDescription().getComment().getNotification().size() > 0) {
            salaryDeclaration.setGeneralComment(new ch.telvaro.step.shared.bi.integration.NotificationsType());
            for(NotificationType noti : salaryDeclarationType.getGeneralSalaryDeclarationDescription().getComment().getNotification()) {
                ch.telvaro.step.shared.bi.integration.NotificationType notificationType = new ch.telvaro.step.shared.bi.integration.NotificationType();
                notificationType.setDescriptionCode(noti.getDescriptionCode());
                notificationType.setDescription(noti.getDescription());
                notificationType.setQualityLevel(QualityLevelType.fromValue(noti.getQualityLevel().value()));
                salaryDeclaration.getGeneralComment().getNotification().add(notificationType);
            }
        }

        // A missing contact person leaves the document's contact unset. See addContact for how
        // blank fields are filled.
        addContact(salaryDeclarationType.getGeneralSalaryDeclarationDescription().getContactPerson(), salaryDeclaration);

        // Sets the same creation date again on the request built in this method. The caller
        // overwrites this request later.
        salaryDeclaration.getDistributorRequest().setCreationDate(request.getDeclareSalary().getSalaryDeclaration().getGeneralSalaryDeclarationDescription().getCreationDate());
        return salaryDeclaration;
    }

    /**
     * Copies both predecessor IDs into a new integration object. A null mapping leaves
     * substitutionMapping unset.
     */
    private void addSubstitution(SubstitutionMappingType substitutionMapping, SalaryDeclarationIntegration result) {
        if(substitutionMapping != null) {
            ch.telvaro.step.shared.elm.bi.integration.SubstitutionMappingType sm = new ch.telvaro.step.shared.elm.bi.integration.SubstitutionMappingType();
            result.setSubstitutionMapping(sm);
            sm.setMappedPredecessorConsumerResponseID(substitutionMapping.getMappedPredecessorConsumerResponseID());
            sm.setMappedPredecessorDistributorRequestID(substitutionMapping.getMappedPredecessorDistributorRequestID());
        }
    }

    /**
     * Copies only the last distributor request ID. A null duplicate leaves the document's
     * duplicate unset.
     */
    private void addDuplicate(DuplicateType duplicateMapping, SalaryDeclarationIntegration result) {
        if(duplicateMapping != null) {
            ch.telvaro.step.shared.elm.bi.integration.DuplicateType dm = new ch.telvaro.step.shared.elm.bi.integration.DuplicateType();
            result.setDuplicate(dm);
            dm.setLastDistributorRequestID(duplicateMapping.getLastDistributorRequestID());
        }
    }

    private void addContact(ContactPersonType contact, SalaryDeclarationIntegration result) {
        if(contact != null) {
            ch.telvaro.step.shared.elm.bi.integration.ContactPersonType contactType = new ch.telvaro.step.shared.elm.bi.integration.ContactPersonType();
            result.setContactPerson(contactType);
            if(StringUtils.hasText(contact.getEmailAddress()))
                contactType.setEmailAddress(contact.getEmailAddress());

            if(StringUtils.hasText(contact.getName()))
                contactType.setName(contact.getName());
            else {
                if(StringUtils.hasText(contact.getEmailAddress())) {
                    contactType.setName(contact.getEmailAddress());
                } else {
                    contactType.setName("n/a");
                }
            }

            if(StringUtils.hasText(contact.getPhoneNumber())) {
                contactType.setPhoneNumber(contact.getPhoneNumber());
            } else {
                contactType.setPhoneNumber("n/a");
            }
        }
    }

    /**
     * Fill class distributorRequest with data of request
     * @param distributorRequestContext
     * @param requestContext
     */
    protected DistributorRequestType createDistributorRequest(DistributorRequestContextType distributorRequestContext, RequestContextType requestContext) {
        // Each argument is dereferenced, as are the user agent, the producer security tokens and
        // the language code, so none of them may be null. Producer response and consumer
        // notifications may be null and then stay null.
        DistributorRequestType integrationType = new DistributorRequestType();
        integrationType.setDistributorRequestID(distributorRequestContext.getDistributorRequestID());
        integrationType.setProducerRequestID(requestContext.getRequestID());
        // Each call draws a new ID, so two calls for one request give two different consumer
        // response IDs.
        integrationType.setConsumerResponseID(createConsumerResponseID());
        integrationType.setProducerUserAgent(createProducerUserAgent(requestContext.getUserAgent()));
        integrationType.setProducerSecurityTokens(createProducerSecurityTokens(distributorRequestContext.getProducerSecurityTokens()));
        // Language code is converted by its textual value between the two distinct enum types.
        integrationType.setLanguageCode(LanguageCodeType.fromValue(requestContext.getLanguageCode().value()));

        // Transmission date is copied from the distributor context. Receiving date is taken from
        // XMLUtils at the time of this call.
        integrationType.setTransmissionDate(distributorRequestContext.getTransmissionDate());
        integrationType.setReceivingDate(XMLUtils.getXMLGregorianCalendar());

        integrationType.setProducerResponseNotifications(createProducerResponseNotifications(distributorRequestContext.getProducerResponseNotifications()));
        integrationType.setConsumerNotifications(createConsumerNotifications(distributorRequestContext.getConsumerNotifications()));

        // The original version is derived from the minor version's String.valueOf. Example:
        // BigDecimal 5.0 prints as "5.0" and maps to 20200220, and 4.0 maps to 20130514. Because
        // BigDecimal keeps its scale, 5.00 prints "5.00" and a plain 5 prints "5", so both become
        // UNKNOWN. A null minor version prints "null" and also gives UNKNOWN.
        VersionMappingFromType versionMappingFrom = distributorRequestContext.getVersionMappingFrom();
        if(null != versionMappingFrom) {
            BigDecimal salaryDeclarationMinorVersion = versionMappingFrom.getSalaryDeclarationMinorVersion();
            integrationType.setOriginalVersion(String.valueOf(salaryDeclarationMinorVersion));
            if ("5.0".equals(String.valueOf(salaryDeclarationMinorVersion))) {
                integrationType.setOriginalVersion("20200220");
            } else if ("4.0".equals(String.valueOf(salaryDeclarationMinorVersion))) {
                integrationType.setOriginalVersion("20130514");
            } else {
                integrationType.setOriginalVersion("UNKNOWN");
            }
        }
        else {
            // With no version mapping in the context, the request is taken to be in the 20130514
            // format this binding reads.
            integrationType.setOriginalVersion("20130514");
        }
        return integrationType;
    }

    /**
     * Copies producer, name and version field by field. A null user agent throws a
     * NullPointerException.
     */
    private ProducerUserAgentType createProducerUserAgent(UserAgentType userAgent) {
        ProducerUserAgentType producerUserAgent = new ProducerUserAgentType();

        producerUserAgent.setProducer(userAgent.getProducer());
        producerUserAgent.setName(userAgent.getName());
        producerUserAgent.setVersion(userAgent.getVersion());

        return producerUserAgent;
    }

    /**
     * IDs come from the shared IDGenerator singleton with the prefix "STEP-".
     */
    private String createConsumerResponseID() {
        return IDGenerator.getInstance().getNextId("STEP-");
    }

    /**
     * Timestamps are added to the new token list in one step. Each certificate becomes a new
     * integration object whose usage is matched by enum constant name. Enum.valueOf throws
     * IllegalArgumentException when the integration UsageType has no constant of that name.
     */
    private ProducerSecurityTokensType createProducerSecurityTokens(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerSecurityTokensType producerSecurityTokens) {
        ProducerSecurityTokensType producerSecurityTokensType = new ProducerSecurityTokensType();
        producerSecurityTokensType.getTimestamp().addAll(producerSecurityTokens.getTimestamp());

        for (X509CertificateType x509 : producerSecurityTokens.getX509Certificate()) {
            ch.telvaro.step.shared.bi.integration.X509CertificateType certificateType = new ch.telvaro.step.shared.bi.integration.X509CertificateType();
            certificateType.setUsage(UsageType.valueOf(x509.getUsage().name()));
            certificateType.setDistinguishedNameOwner(x509.getDistinguishedNameOwner());
            certificateType.setDistinguishedNameIssuer(x509.getDistinguishedNameIssuer());
            // Secured elements are added to the new certificate's own list, not assigned as a
            // list.
            certificateType.getSecuredElement().addAll(x509.getSecuredElement());
            producerSecurityTokensType.getX509Certificate().add(certificateType);
        }
        return  producerSecurityTokensType;
    }

    /**
     * A null container gives null. Info and warning are each mapped only when present, so either
     * can stay unset.
     */
    private ConsumerNotificationsType createConsumerNotifications(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ConsumerNotificationsType consumerNotifications) {
        if(consumerNotifications != null) {
            ConsumerNotificationsType consumerNotificationsType = new ConsumerNotificationsType();
            if(consumerNotifications.getInfo() != null) {
                consumerNotificationsType.setInfo(createConsumerNotification(consumerNotifications.getInfo()));
            }
            if(consumerNotifications.getWarning() != null) {
                consumerNotificationsType.setWarning(createConsumerNotification(consumerNotifications.getWarning()));
            }
            return consumerNotificationsType;
        }
        return null;
    }

    /**
     * Every notification gets quality level ACCEPTANCE, whatever the source entry holds.
     * Description code and description are copied as they are.
     */
    private ConsumerNotificationType createConsumerNotification(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ConsumerNotificationType notis) {
        ConsumerNotificationType internalNotis = new ConsumerNotificationType();
        for(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.NotificationType nt : notis.getNotification()) {
            ch.telvaro.step.shared.bi.integration.NotificationType notificationType = new ch.telvaro.step.shared.bi.integration.NotificationType();
            notificationType.setQualityLevel(QualityLevelType.ACCEPTANCE);
            notificationType.setDescriptionCode(nt.getDescriptionCode());
            notificationType.setDescription(nt.getDescription());
            internalNotis.getNotification().add(notificationType);
        }
        return internalNotis;
    }

    /**
     * Follows the same pattern as createConsumerNotifications: null in gives null out, and info
     * and warning are mapped independently.
     */
    private ProducerResponseNotificationsType createProducerResponseNotifications(ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.ProducerResponseNotificationsType producerResponseNotifications) {
        if(producerResponseNotifications != null) {
            ProducerResponseNotificationsType producerNotis = new ProducerResponseNotificationsType();
            if(producerResponseNotifications.getInfo() != null) {
                producerNotis.setInfo(createProducerResponseNotification(producerResponseNotifications.getInfo()));
            }
            if(producerResponseNotifications.getWarning() != null) {
                producerNotis.setWarning(createProducerResponseNotification(producerResponseNotifications.getWarning()));
            }
            return producerNotis;
        }
        return null;
    }

    /**
     * Unlike consumer notifications, each producer notification keeps its own quality level,
     * converted by textual value. A null quality level throws a NullPointerException.
     */
    private ch.telvaro.step.shared.bi.integration.NotificationsType createProducerResponseNotification(ProducerNotificationsType notis) {
        ch.telvaro.step.shared.bi.integration.NotificationsType internalNotis = new ch.telvaro.step.shared.bi.integration.NotificationsType();
        for(ProducerNotificationType nt : notis.getNotification()) {
            ch.telvaro.step.shared.bi.integration.NotificationType notificationType = new ch.telvaro.step.shared.bi.integration.NotificationType();
            notificationType.setQualityLevel(QualityLevelType.fromValue(nt.getQualityLevel().value()));
            notificationType.setDescriptionCode(nt.getDescriptionCode());
            notificationType.setDescription(nt.getDescription());
            internalNotis.getNotification().add(notificationType);
        }
        return internalNotis;
    }

    /**
     * Builds a success response that copies addressee context and response state from
     * stateSuccessBaseType. salaryIntegrationResult.getProcessCheckerResult() must be non-null.
     */
    protected ReducedWorkingStateMultiType getJob(CustomerIdentificationType customerIdentificationType, StateSuccessBaseType stateSuccessBaseType, SalaryDeclarationIntegrationResult salaryIntegrationResult) {
        ReducedWorkingStateMultiType workingStateMultiType = new ReducedWorkingStateMultiType();
        SuccessResponseType successType = new SuccessResponseType();
        successType.setAddresseeContext(stateSuccessBaseType.getAddresseeContext());
        successType.setResponseState(stateSuccessBaseType.getResponseState());

        // A completion-and-result takes precedence. The plain result is used only when it is
        // absent, so the success never carries both. If both are null, the success has neither and
        // holds only context and state.
        if(salaryIntegrationResult.getProcessCheckerResult().getCompletionAndResult() != null) {
            CredentialsType credentials = new CredentialsType();
            credentials.setKey(salaryIntegrationResult.getProcessCheckerResult().getCompletionAndResult().getKey());
            credentials.setPassword(salaryIntegrationResult.getProcessCheckerResult().getCompletionAndResult().getPassword());

            CompletionAndResultType completionAndResult = new CompletionAndResultType();
            AccessInformationType accessInfo = new AccessInformationType();
            // The expiry date is copied only in the completion branch. The plain result branch
            // carries credentials alone.
            accessInfo.setExpiryDate(salaryIntegrationResult.getProcessCheckerResult().getCompletionAndResult().getExpiryDate());
            //TODO add a meaningful url here
            accessInfo.setUrl("completionURL");
            completionAndResult.setCompletion(accessInfo);
            completionAndResult.setCredentials(credentials);

            successType.setCompletionAndResult(completionAndResult);
        } else if(salaryIntegrationResult.getProcessCheckerResult().getResult() != null) {
            CredentialsType credentials = new CredentialsType();
            credentials.setKey(salaryIntegrationResult.getProcessCheckerResult().getResult().getKey());
            credentials.setPassword(salaryIntegrationResult.getProcessCheckerResult().getResult().getPassword());

            ResultType resultType = new ResultType();
            resultType.setCredentials(credentials);

            successType.setResult(resultType);
        }

        // The success is always set, so the returned working state never lacks one, even when
        // neither completion nor result was present.
        workingStateMultiType.setSuccess(successType);
        return workingStateMultiType;
    }
}
