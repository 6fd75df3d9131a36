package ch.telvaro.step.receiver.interceptors;

import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.staxutils.StaxUtils;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;

/**
 * Checks the WS-Security of requests. A request that fails the check is not refused here: the
 * failure's message is left on the exchange under "authExceptionMsg" for the service to answer.
 * The request as received is left under "SOAPREQUEST".
 */
public class SecurityInInterceptor extends WSS4JInInterceptor {

    private static final Log LOG = LogFactory.getLog(SecurityInInterceptor.class);

    public SecurityInInterceptor(Map<String, Object> properties) {
        super(properties);
        // Requests must be timestamped, signed and encrypted unless the properties say otherwise.
        if (getOption("action") == null) {
            // Set after super(properties), so an action given in the properties is kept.
            setProperty("action", "Timestamp Signature Encrypt");
        }
    }

    @Override
    public void handleMessage(SoapMessage message) {
        // GET requests, such as a WSDL query, have no envelope to check.
        if (isGET(message)) {
            return;
        }
        // Builds the SAAJ message when no earlier interceptor has, so the request can be read
        // below.
        if (message.getContent(SOAPMessage.class) == null) {
            SAAJInInterceptor.INSTANCE.handleMessage(message);
        }
        // Stored before the check, which decrypts the document in place, so this holds the request
        // as it arrived.
        message.getExchange().put("SOAPREQUEST", StaxUtils.toString(message.getContent(SOAPMessage.class).getSOAPPart()));
        try {
            super.handleMessage(message);
        } catch (Fault fault) {
            LOG.warn("WS-Security check failed: " + fault.getMessage());
            // String.valueOf turns a null message into "null", so the key is always set once a
            // check has failed.
            message.getExchange().put("authExceptionMsg", String.valueOf(fault.getMessage()));
        }
    }
}
