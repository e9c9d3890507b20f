package com.torteria.blokker.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Utility functions for account lookup.
 */
public class AccountUtils {
	/**
	 * True only when getAccount finds at least one account of this type, so a null context or type
	 * also gives false.
	 */
	public static boolean hasAccount(Context context, final String accountType) {
		return (getAccount(context, accountType) != null);
	}

	/**
	 * Retrieves the {@link android.accounts.Account} matching the provided arguments,  or
	 * null if no such account exists.
	 *
	 * @return The account, or null if not found
	 */
	public static Account getAccount(final Context context,
	                                 final String accountType) {
		// A null type or context means "no account" rather than an exception.
		if ((accountType == null) || (context == null)) {
			return null;
		}
		final Account[] allAccounts = AccountManager.get(context).getAccounts();

		// Find and return a matching account.
		for (final Account account : allAccounts) {
			// When several accounts share the type, the first one listed wins.
			if (accountType.equals(account.type)) {
				return account;
			}
		}
		return null;
	}
}
