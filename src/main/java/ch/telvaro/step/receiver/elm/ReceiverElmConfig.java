package ch.telvaro.step.receiver.elm;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * WS-Security of the receiver's ELM endpoints: the receiver's key password, the explicit crypto
 * property files of inbound security and the shared WSS properties.
 */
public abstract class ReceiverElmConfig {

    /**
     * Defaults to an empty string when the property is unset, so startup does not fail without it.
     */
    @Value("${elm.wss.signaturePropFile:}")
    protected String signaturePropFile;

    @Value("${elm.wss.decryptionPropFile:}")
    protected String decryptionPropFile;

    @Autowired
    protected WssProperties wssProperties;

    /**
     * No default: startup fails when elm.wss.keyPassword is missing.
     */
    @Value("${elm.wss.keyPassword}")
    private String keyPassword;

    /**
     * Gives WSS4J the password of the receiver's own key, to decrypt requests and sign responses.
     */
    protected final CallbackHandler passwordCallback = callbacks -> {
        // Every callback gets the same password, whatever identifier or usage WSS4J asks for.
        for (Callback callback : callbacks) {
            ((WSPasswordCallback) callback).setPassword(keyPassword);
        }
    };

    /**
     * Secures responses as the shared WSS properties say.
     */
    public WSS4JOutInterceptor securityOutInterceptor() {
        // Copied so that adding the callback below leaves the shared WssProperties map unchanged.
        // Each call builds a new interceptor.
        Map<String, Object> securityOutProperties = new HashMap<String, Object>(wssProperties.getProperties());
        securityOutProperties.put("passwordCallbackRef", passwordCallback);
        return new WSS4JOutInterceptor(securityOutProperties);
    }
}
