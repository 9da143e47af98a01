// Stand-in for the KH toolbox's KHValidator (net.knuckleheads.khtoolbox, a library no registry serves):
// a simple syntactic e-mail check.
package net.knuckleheads.khtoolbox.foundation;

import java.util.regex.Pattern;

public class KHValidator {

	// something@something.something, one '@', no white space
	private static final Pattern SIMPLE_EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	public static boolean isValidEmailAddressSimple(String email) {
		return email != null && SIMPLE_EMAIL.matcher(email).matches();
	}
}
