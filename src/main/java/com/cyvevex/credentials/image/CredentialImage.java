package com.cyvevex.credentials.image;

// The activation credentials read from a scanned image (see CredentialImageParser for its format)
public class CredentialImage {
	private final String registrationId;
	private final String authorizationCode;
	private final String activationPassword;
	private final String userId;

	public CredentialImage(String registrationId, String authorizationCode, String activationPassword, String userId) {
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
		this.userId = userId;
	}

	// Gets the registration identifier
	public String getRegistrationId() {
		return registrationId;
	}

	// Gets the authorization code
	public String getAuthorizationCode() {
		return authorizationCode;
	}

	// Gets the activation password
	public String getActivationPassword() {
		return activationPassword;
	}

	// Gets the user identifier
	public String getUserId() {
		return userId;
	}
}
