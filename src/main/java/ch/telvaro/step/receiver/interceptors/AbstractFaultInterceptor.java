package ch.telvaro.step.receiver.interceptors;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;

/**
 * Base of the fault interceptors: describes notifications in the request's language from the
 * notifications texts.
 */
public abstract class AbstractFaultInterceptor extends AbstractSoapInterceptor {

    protected AbstractFaultInterceptor(String phase) {
        super(phase);
    }

    /**
     * The text of the code and sub code; of the code alone where the sub code has none, and a
     * general text naming the code where the code has none either.
     */
    protected String createDescription(int code, Integer subCode, String language) {
        // Looks up the "notifications" bundle for the language and falls back to the default
        // locale and then the base bundle, as ResourceBundle does. If no bundle exists,
        // MissingResourceException is thrown.
        ResourceBundle texts = ResourceBundle.getBundle("notifications", new Locale(language));
        // The key has the form "code.subCode", e.g. "3800.2". A null sub code goes straight to the
        // code alone.
        if (subCode != null && texts.containsKey(code + "." + subCode)) {
            return texts.getString(code + "." + subCode);
        }
        if (texts.containsKey(String.valueOf(code))) {
            return texts.getString(String.valueOf(code));
        }
        // The "other" text gets the code as {0}. If that key is missing, getString throws
        // MissingResourceException.
        return MessageFormat.format(texts.getString("other"), String.valueOf(code));
    }
}
