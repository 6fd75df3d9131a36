/*
 * Stand-in for the STEP core's general services, which cannot be had here. It reports the
 * maintenance window that the settings step.maintenance.start, step.maintenance.end and
 * step.maintenance.message.<language> give, and none where they give none.
 */
package ch.telvaro.step.stub;

import ch.telvaro.step.shared.bi.DorrenoFacade;
import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.bi.integration.LanguageCodeType;
import ch.telvaro.step.shared.bi.integration.MaintenanceType;
import ch.telvaro.step.shared.bi.integration.MessageType;
import ch.telvaro.step.shared.bi.integration.PingIntegrationResponse;
import ch.telvaro.step.shared.bi.integration.ProcessType;
import ch.telvaro.step.shared.util.XMLUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DorrenoFacadeStub implements DorrenoFacade {

    @Autowired
    private Environment environment;

    @Override
    public PingIntegrationResponse pingIntegration(ProcessType process, DomainType domain) {
        PingIntegrationResponse response = new PingIntegrationResponse();
        String start = environment.getProperty("step.maintenance.start");
        String end = environment.getProperty("step.maintenance.end");
        if (StringUtils.hasText(start) && StringUtils.hasText(end)) {
            MaintenanceType maintenance = new MaintenanceType();
            maintenance.setStart(XMLUtils.getXMLGregorianCalendar(start));
            maintenance.setEnd(XMLUtils.getXMLGregorianCalendar(end));
            for (LanguageCodeType language : LanguageCodeType.values()) {
                String text = environment.getProperty("step.maintenance.message." + language.value());
                if (StringUtils.hasText(text)) {
                    MessageType message = new MessageType();
                    message.setLanguage(language);
                    message.setValue(text);
                    maintenance.getMessages().add(message);
                }
            }
            response.setMaintenance(maintenance);
        }
        return response;
    }
}
