/*
 * Immutable email and password pair; the constructor copies each string, so a null argument throws
 * NullPointerException.
 */
package com.syveto.anfomo.controller.user;

public final class CredentialWrapper {
	private final String _email;
	private final String _password;
	public CredentialWrapper(final String email, final String password){
		_email=new String(email);
		_password=new String(password);
	}
	public String getEmail() {return _email;}
	public String getPassword() {return _password;}
}
