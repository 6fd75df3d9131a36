package ch.telvaro.step.shared.bi;

import ch.telvaro.step.shared.bi.integration.DomainType;
import ch.telvaro.step.shared.bi.integration.PingIntegrationResponse;
import ch.telvaro.step.shared.bi.integration.ProcessType;

/**
 * The STEP core's general services.
 */
public interface DorrenoFacade {

    /**
     * Tells whether a maintenance of the given process and domain is planned.
     */
    PingIntegrationResponse pingIntegration(ProcessType process, DomainType domain);
}
