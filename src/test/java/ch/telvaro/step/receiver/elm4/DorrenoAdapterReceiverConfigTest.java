/*
 * Checks when the elm4 tax and tax-at-source endpoints are published, and how the config builds
 * the inbound security properties map. No Spring context is started. Each condition is evaluated
 * against a MockEnvironment returned by a mocked ConditionContext. The config's injected fields
 * are set by reflection before securityInPropertiesElm4 is called.
 */
package ch.telvaro.step.receiver.elm4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.telvaro.step.receiver.elm.WssProperties;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

class DorrenoAdapterReceiverConfigTest {

    @Test
    void anEndpointIsPublishedOnlyWhenItsEnabledSettingIsTrueInAnyCase() {
        // "TRUE" and "True" match, so the comparison ignores case, while a value such as "yes"
        // does not count as enabled.
        assertTrue(matches(new DorrenoAdapterReceiverConfig.Tax4Condition(), "elm4.tax.enabled", "TRUE"));
        assertFalse(matches(new DorrenoAdapterReceiverConfig.Tax4Condition(), "elm4.tax.enabled", "yes"));
        // The tax condition reads only its own key, so an enabled tas setting leaves it false.
        assertFalse(matches(new DorrenoAdapterReceiverConfig.Tax4Condition(), "elm4.tas.enabled", "true"));
        assertTrue(matches(new DorrenoAdapterReceiverConfig.Tas4Condition(), "elm4.tas.enabled", "True"));
    }

    @Test
    void explicitCryptoFilesApplyOnlyWhenBothAreSet() {
        DorrenoAdapterReceiverConfig config = new DorrenoAdapterReceiverConfig();
        WssProperties wssProperties = new WssProperties();
        wssProperties.getProperties().put("signaturePropFile", "shared.properties");
        // The field names must match the private fields of the config, because they are written by
        // reflection instead of by injection.
        ReflectionTestUtils.setField(config, "wssProperties", wssProperties);
        ReflectionTestUtils.setField(config, "signaturePropFile", "signature.properties");
        ReflectionTestUtils.setField(config, "decryptionPropFile", "decryption.properties");

        // With both explicit files set, they override the shared signaturePropFile, and a password
        // callback is added.
        Map<String, Object> properties = config.securityInPropertiesElm4();
        assertEquals("signature.properties", properties.get("signaturePropFile"));
        assertEquals("decryption.properties", properties.get("decryptionPropFile"));
        assertNotNull(properties.get("passwordCallbackRef"));

        // An empty decryption file drops the explicit pair. The signature file falls back to the
        // shared WSS value, and no decryption entry is written.
        ReflectionTestUtils.setField(config, "decryptionPropFile", "");
        properties = config.securityInPropertiesElm4();
        assertEquals("shared.properties", properties.get("signaturePropFile"));
        assertFalse(properties.containsKey("decryptionPropFile"));
    }

    private static boolean matches(Condition condition, String key, String value) {
        ConditionContext context = mock(ConditionContext.class);
        when(context.getEnvironment()).thenReturn(new MockEnvironment().withProperty(key, value));
        // The annotation metadata is passed as null, so these conditions have to decide from the
        // environment alone.
        return condition.matches(context, null);
    }
}
