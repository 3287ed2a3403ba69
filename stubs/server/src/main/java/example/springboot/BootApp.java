/*
 * Example host application of the Spring Boot naming extension: the smallest Spring Boot 2.3 web
 * application, with the actuator's endpoints over JMX; its properties (application name, active profile) are
 * example/springboot/application.properties (spring.config.location points at it). It prints "listening on <port>"
 * once started and stops at the end of its standard input. No component scan: Spring 5.2 reads no Java 17 class
 * files. Not part of the product.
 */
package example.springboot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootConfiguration(proxyBeanMethods = false)
@EnableAutoConfiguration
public class BootApp {

	public static void main(String[] args) throws Exception {
		ConfigurableApplicationContext context = SpringApplication.run(BootApp.class, args);
		System.out.println("listening on " + context.getEnvironment().getProperty("local.server.port"));
		while (System.in.read() >= 0) {
			// runs until its standard input ends
		}
		System.exit(SpringApplication.exit(context));
	}
}
