package com.dornero.uvs.core.ftp;

/**
 * Holds the single accepted login name and password; each check is an exact, case-sensitive match,
 * and a null input fails.
 */
public class Credentials {
	private static String user = new String("ftpuser");
	private static String password = new String("PASSWORD_PLACEHOLDER");

	public static boolean isUser(String target){
		return user.equals(target);
	}

	public static boolean isPassword(String target){
		return password.equals(target);
	}
}
