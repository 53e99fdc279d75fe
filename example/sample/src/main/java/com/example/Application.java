/*
 * Starts the sample as a Spring Boot application by passing this class and the command-line
 * arguments to SpringApplication.run.
 */
package com.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The sample's Spring Boot application class.
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
