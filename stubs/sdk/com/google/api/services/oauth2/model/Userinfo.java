// Stand-in for Google's OAuth2 API Userinfo model (sign-in service, not rebuilt).
package com.google.api.services.oauth2.model;

public class Userinfo {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String gender;

    /**
     * Values are fixed here; the real model extends GenericJson and has setters.
     */
    public Userinfo(String id, String email, String givenName, String familyName, String gender) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGender() {
        return gender;
    }
}
