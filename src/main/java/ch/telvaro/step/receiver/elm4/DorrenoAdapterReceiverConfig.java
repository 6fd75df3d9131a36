/*
 * Builds and publishes the SOAP endpoints for the 20130514 salary-declaration consumer service,
 * one for the TAX addressee and one for the TAS addressee. Each endpoint bean exists only when its
 * property, elm4.tax.enabled or elm4.tas.enabled, reads "true". createElm4Endpoint wires one
 * addressee and one request/response transformer pair into a new service implementation. It then
 * adds the ELM4 security-in interceptor, the security-out interceptor inherited from
 * ReceiverElmConfig and the fault interceptor, and turns on schema validation against four XSDs.
 * The endpoint is published under a path taken from the addressee's domain.
 */
package ch.telvaro.step.receiver.elm4;

import ch.telvaro.step.receiver.elm.ReceiverElmConfig;
import ch.telvaro.step.receiver.elm4.addressee.Addressee;
import ch.telvaro.step.receiver.elm4.addressee.TasAddressee;
import ch.telvaro.step.receiver.elm4.addressee.TaxAddressee;
import ch.telvaro.step.receiver.elm4.interceptors.FaultInterceptor;
import ch.telvaro.step.receiver.elm4.service.SalaryDeclarationConsumerServiceImpl;
import ch.telvaro.step.receiver.elm4.transformer.RequestTransformer;
import ch.telvaro.step.receiver.elm4.transformer.ResponseTransformer;
import ch.telvaro.step.receiver.elm4.transformer.request.TasTransformer;
import ch.telvaro.step.receiver.elm4.transformer.request.TaxTransformer;
import ch.telvaro.step.receiver.elm4.transformer.response.TasResponseTransformer;
import ch.telvaro.step.receiver.elm4.transformer.response.TaxResponseTransformer;
import ch.telvaro.step.receiver.interceptors.SecurityInInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.ws.Endpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class DorrenoAdapterReceiverConfig extends ReceiverElmConfig {

	private static final Log LOG = LogFactory.getLog(DorrenoAdapterReceiverConfig.class);

	/**
	 * CXF bus that every endpoint built here is attached to.
	 */
	@Autowired
	private Bus bus;

	/**
	 * Added to the outbound fault chain of every endpoint this class builds.
	 */
	@Resource
	private FaultInterceptor faultInterceptor;

	@Resource
	private TaxAddressee elm4TaxAddressee;
	@Resource
	private TasAddressee elm4TasAddressee;

	@Resource
	private TaxTransformer elm4TaxTransformer;
	@Resource
	private TasTransformer elm4TasTransformer;

	@Resource
	private TaxResponseTransformer elm4TaxResponseTransformer;
	@Resource
	private TasResponseTransformer elm4TasResponseTransformer;

	/**
	 * The addressee decides which requests the endpoint accepts and supplies the domain for the
	 * publish path; the transformers are handed to the service implementation unchanged.
	 */
	private Endpoint createElm4Endpoint(Addressee addressee, RequestTransformer requestTransformer,
			ResponseTransformer responseTransformer) {

		// A new implementation is created per call and not registered as a bean, so each endpoint
		// keeps its own addressee and transformers.
		SalaryDeclarationConsumerServiceImpl implementor = new SalaryDeclarationConsumerServiceImpl();

		implementor.setAddressee(addressee);
		implementor.setRequestTransformer(requestTransformer);
		implementor.setResponseTransformer(responseTransformer);

		final EndpointImpl endpoint = new EndpointImpl(bus, implementor);

		// Inside a @Configuration class, calling the @Bean method returns the container's
		// singleton, so all endpoints share one SecurityInInterceptor.
		endpoint.getInInterceptors().add(securityInInterceptorElm4());

		endpoint.getOutInterceptors().add(securityOutInterceptor());

		endpoint.getOutFaultInterceptors().add(faultInterceptor);
		// Incoming and outgoing messages are validated against the schemas set below.
		endpoint.getProperties().put("schema-validation-enabled", Boolean.TRUE);
		endpoint.getProperties().put("set-jaxb-validation-event-handler", Boolean.FALSE);
		// Makes CXF return the actual WS-Security error to the client instead of a generic fault
		// code.
		endpoint.getProperties().put("ws-security.return.security.error", Boolean.TRUE);

		// These classpath resources are what schema validation checks messages against, so they
		// must match the generated 20130514 binding classes.
		List<String> schemaLocations = new ArrayList<String>();
		schemaLocations.add("classpath:20130514/SalaryDeclaration.xsd");
		schemaLocations.add("classpath:20130514/SalaryDeclarationContainer.xsd");
		schemaLocations.add("classpath:20130514/SalaryDeclarationConsumerContainer.xsd");
		schemaLocations.add("classpath:20130514/SalaryDeclarationConsumerServiceTypes.xsd");

		endpoint.setSchemaLocations(schemaLocations);
		LOG.info(
				"Loading Endpoint: Dorreno ELM 4 (20130514), Domain " + addressee.getDomain() + ", InstitutionId " + addressee.getInstitutionId());

		// The path uses the first three letters of the lower-cased domain; for a domain "ABCDE"
		// this is "/abc/SalaryDeclarationConsumerService". A domain shorter than three characters
		// makes substring throw, and two addressees whose domains share their first three letters
		// would get the same path.
		endpoint.publish("/" + addressee.getDomain().toLowerCase().substring(0, 3) + "/SalaryDeclarationConsumerService");

		return endpoint;
	}

	/**
	 * Registered only when Tax4Condition matches; otherwise no TAX endpoint is published.
	 */
	@Bean
	@Conditional(Tax4Condition.class)
	public Endpoint endpointTAX4() {
		return createElm4Endpoint(elm4TaxAddressee, elm4TaxTransformer, elm4TaxResponseTransformer);
	}

	@Bean
	@Conditional(Tas4Condition.class)
	public Endpoint endpointTAS4() {
		return createElm4Endpoint(elm4TasAddressee, elm4TasTransformer, elm4TasResponseTransformer);
	}

	/**
	 * Matches only when elm4.tax.enabled equals "true" ignoring case, for example "TRUE". If the
	 * property is missing, the default "false" applies, and any other value such as "yes" also
	 * yields false.
	 */
	static class Tax4Condition implements Condition {
		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			return Boolean.TRUE.toString().equalsIgnoreCase(context.getEnvironment().getProperty("elm4.tax.enabled", Boolean.FALSE.toString()));

		}

	}

	/**
	 * Same rule as Tax4Condition, applied to elm4.tas.enabled.
	 */
	static class Tas4Condition implements Condition {
		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			return Boolean.TRUE.toString().equalsIgnoreCase(context.getEnvironment().getProperty("elm4.tas.enabled", Boolean.FALSE.toString()));
		}

	}

	@Bean
	public SecurityInInterceptor securityInInterceptorElm4() {
		return new SecurityInInterceptor(securityInPropertiesElm4());
	}

	/**
	 * Builds a new map on every call, using the fields inherited from ReceiverElmConfig.
	 */
	public Map<String, Object> securityInPropertiesElm4() {
		Map<String, Object> securityInProperties = new HashMap<String, Object>();
		// The password callback is present in every branch.
		securityInProperties.put("passwordCallbackRef", passwordCallback);

		// Both property files must be non-empty to be used. If, say, only signaturePropFile is
		// set, the code falls back to the wssProperties map and ignores both files.
		if (!signaturePropFile.isEmpty() && !decryptionPropFile.isEmpty()) {
			securityInProperties.put("decryptionPropFile", decryptionPropFile);
			securityInProperties.put("signaturePropFile", signaturePropFile);
		} else {
			securityInProperties.putAll(wssProperties.getProperties());
		}

		return securityInProperties;
	}

}
