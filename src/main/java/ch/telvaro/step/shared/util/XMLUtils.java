/*
 * Holds one DatatypeFactory, created when the class loads, for both calendar builders. If the
 * platform offers no factory, the IllegalStateException aborts class initialization, so the first
 * use of the class fails.
 */
package ch.telvaro.step.shared.util;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class XMLUtils {

    private static final DatatypeFactory DATATYPE_FACTORY;

    static {
        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private XMLUtils() {
    }

    /**
     * The current time.
     */
    public static XMLGregorianCalendar getXMLGregorianCalendar() {
        // The calendar uses the JVM's default time zone, whose offset the result carries.
        return DATATYPE_FACTORY.newXMLGregorianCalendar(new GregorianCalendar());
    }

    /**
     * Parses an XML Schema date or time in its lexical form, e.g. 2024-03 or 2024-12-31.
     */
    public static XMLGregorianCalendar getXMLGregorianCalendar(String lexicalRepresentation) {
        // Text that is not a valid lexical form, such as 2024-13, makes the factory throw
        // IllegalArgumentException.
        return DATATYPE_FACTORY.newXMLGregorianCalendar(lexicalRepresentation);
    }
}
