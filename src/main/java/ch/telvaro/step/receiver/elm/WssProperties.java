package ch.telvaro.step.receiver.elm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The shared WS-Security settings (wss.properties[...]), given to WSS4J as they are.
 */
@Component
@ConfigurationProperties("wss")
public class WssProperties {

    /**
     * Spring fills this from wss.properties.*. The keys reach WSS4J unchanged, so they must be
     * WSS4J option names.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * Returns the live map, not a copy. Callers that add entries copy it first.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
