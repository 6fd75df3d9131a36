/*
 * Starts the Spring Boot application from the shared application.properties and then the receiver
 * and receiver-elm files on the classpath; when the same key appears in several of these files,
 * the file listed later takes precedence.
 */
package ch.telvaro.step;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@SpringBootApplication
@PropertySources({
		@PropertySource("classpath:application.properties"),
		@PropertySource("classpath:application-receiver.properties"),
		@PropertySource("classpath:application-receiver-elm.properties")
})
public class DorrenoAdapterReceiverApplication {

	public static void main(String[] args) {
		SpringApplication.run(DorrenoAdapterReceiverApplication.class, args);
	}

}
