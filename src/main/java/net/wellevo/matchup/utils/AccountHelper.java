/*
 * Finds the first device account whose name matches the platform email pattern and returns that
 * name, or null when none match. Also generates six-digit numeric passwords.
 */
package net.wellevo.matchup.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public class AccountHelper {

	public static String getEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context); 
		Account account = getAccount(accountManager);
		return account == null ? null : account.name;
	}
	
	public static String getRandomPassword() {
		int min = 100000;
		// nextInt(900000) yields 0 to 899999, so the result spans 100000 to 999999 and always has
		// six digits.
		int pass = min + new SecureRandom().nextInt(900000);
		return String.valueOf(pass);
	}
	
	private static Account getAccount(AccountManager accountManager) { 
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = accountManager.getAccounts(); 

		for (Account account : accounts) { 
			if (emailPattern.matcher(account.name).matches()) { 
				return account; 
			} 
		} 
		return null; 
	} 

}
