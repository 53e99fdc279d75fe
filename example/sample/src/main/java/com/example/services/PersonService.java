/*
 * Builds a new list of the same two people on each call; List.of makes that list unmodifiable.
 */
package com.example.services;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Lists the people of the application.
 */
@Service
public class PersonService {

    public List<Person> list() {
        return List.of(new Person(1L, "Ada", "ada@example.com"), new Person(2L, "Alan", "alan@example.com"));
    }
}
