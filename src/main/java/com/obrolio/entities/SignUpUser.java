/*
 * Holds the data for creating an account: username, password, privacy consent, an auth code and
 * the language. The language is wrapped as a one-entry map under the key "resourceId" instead of
 * being kept as a plain string.
 */
package com.obrolio.entities;

import java.util.HashMap;
import java.util.Map;

public class SignUpUser {

	private String username;
	private String password;
	private boolean privacyPolicyAccepted;
	private Map<String, String> language;
	private String authCode;
	
	public SignUpUser(String username, String password, boolean privacyPolicyAccepted, String language, String authCode) {
		super();
		this.username = username;
		this.password = password;
		this.privacyPolicyAccepted = privacyPolicyAccepted;
		// The field has no initializer, so this check always creates a fresh map here.
		if (this.language == null) {
			this.language = new HashMap<String, String>();
		}
		// A language of "en" is stored as {resourceId=en}; a null language still creates the
		// entry, with a null value.
		this.language.put("resourceId", language);
		this.authCode = authCode;
	}
	public String getAuthCode() {
		return authCode;
	}
	public Map<String, String> getLanguage() {
		return language;
	}
	public String getPassword() {
		return password;
	}
	public String getUsername() {
		return username;
	}
	public boolean isPrivacyPolicyAccepted() {
		return privacyPolicyAccepted;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	/**
	 * Replaces the whole map, so the resourceId entry built by the constructor is lost unless the
	 * new map has one.
	 */
	public void setLanguage(Map<String, String> language) {
		this.language = language;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPrivacyPolicyAccepted(boolean privacyPolicyAccepted) {
		this.privacyPolicyAccepted = privacyPolicyAccepted;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
