/*
 * Starts the Spring Boot context with scheduling enabled, so the service's fixed-rate polling
 * begins once its beans have initialised; the startup banner is switched off.
 */
package com.lanretro.referenceclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

//Main Application class
@SpringBootApplication
@EnableScheduling
public class ReferenceClientApplication {

	public static void main(String[] args) {
		SpringApplication app = new SpringApplication(ReferenceClientApplication.class);
		app.setShowBanner(false);
		app.run(args);
	}
}
