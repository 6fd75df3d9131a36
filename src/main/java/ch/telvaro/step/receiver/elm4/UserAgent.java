package ch.telvaro.step.receiver.elm4;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.UserAgentType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How the receiver names itself in its answers.
 */
@Component
public class UserAgent {

    /**
     * None of these values has a default, so a missing receiver.userAgent.* or
     * receiver.institutionName property stops startup.
     */
    @Value("${receiver.userAgent.producer}")
    private String producer;

    @Value("${receiver.userAgent.name}")
    private String name;

    @Value("${receiver.userAgent.version}")
    private String version;

    @Value("${receiver.institutionName}")
    private String institutionName;

    /**
     * A new user agent on every call, since callers complete the one they get.
     */
    public UserAgentType getUserAgent() {
        UserAgentType userAgent = new UserAgentType();
        userAgent.setProducer(producer);
        userAgent.setName(name);
        userAgent.setVersion(version);
        return userAgent;
    }

    /**
     * The institution name is not part of the user agent built above.
     */
    public String getInstitutionName() {
        return institutionName;
    }
}
