/*
 * Holds a person's id, name and email, all set once in the constructor; there are only getters, so
 * nothing changes them after construction.
 */
package com.example.services;

/**
 * A person that the service lists.
 */
public class Person {

    private Long id;
    private String name;
    private String email;

    public Person(Long id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
