/*
 * Loads the request documents stored under /requests on the test classpath and unmarshals them
 * with JAXB into the bound consumer types. Every call reads and unmarshals the file anew, so a
 * test may change the returned object without affecting later calls. declaration gives each copy a
 * fresh DeclarationID. getResult writes the credentials into the template and, for tax at source,
 * moves the identification into the other domain slot.
 */
package ch.telvaro.step;

import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.DeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationconsumercontainer._20130514.GetResultFromDeclareSalaryConsumerType;
import ch.telvaro.lohnstandard.receiver.webservice.binding.salarydeclarationcontainer._20130514.IdentificationType;

import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * The request documents of src/test/resources/requests, as a distributor sends them.
 */
public final class Requests {

    private Requests() {
    }

    /**
     * A declaration with a DeclarationID of its own.
     */
    public static DeclareSalaryConsumerType declaration(String file) throws JAXBException {
        DeclareSalaryConsumerType declaration = read(file, DeclareSalaryConsumerType.class);
        // A random UUID keeps two declarations read from the same file from sharing an ID.
        declaration.getDistributorRequestContext().setDeclarationID(UUID.randomUUID().toString());
        return declaration;
    }

    /**
     * A result request of the tax or the tax-at-source domain for canton BE.
     */
    public static GetResultFromDeclareSalaryConsumerType getResult(boolean taxAtSource, String key, String password) throws JAXBException {
        GetResultFromDeclareSalaryConsumerType getResult = read("get-result.xml", GetResultFromDeclareSalaryConsumerType.class);
        // The identification is read from the tax slot of the template, so get-result.xml must
        // carry one there for both domains.
        IdentificationType identification = getResult.getGetResultFromDeclareSalary().getDomain().getTaxIdentification();
        identification.setKey(key);
        identification.setPassword(password);
        if (taxAtSource) {
            // For tax at source the same object is moved rather than copied, and the tax slot is
            // cleared so only one domain identifies the request.
            getResult.getGetResultFromDeclareSalary().getDomain().setTaxIdentification(null);
            getResult.getGetResultFromDeclareSalary().getDomain().setTaxAtSourceIdentification(identification);
        }
        return getResult;
    }

    /**
     * A new JAXBContext is built on every call, and the file name is resolved below /requests/.
     * Unmarshalling against a declared type binds the root regardless of its element name, and
     * getValue unwraps the resulting JAXBElement.
     */
    private static <T> T read(String file, Class<T> type) throws JAXBException {
        return JAXBContext.newInstance(type).createUnmarshaller()
                .unmarshal(new StreamSource(Requests.class.getResourceAsStream("/requests/" + file)), type).getValue();
    }
}
