package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The SSO server's answer to a sign-up or login request: {"loginStatus": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginStatusWrapper {

    @JsonProperty("loginStatus")
    public LoginStatus loginStatus;
}
