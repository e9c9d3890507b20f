/*
 * Stand-in for the Play billing library's purchase record (not served by any registry). The
 * stand-in BillingProcessor never completes a purchase, so nothing fills it.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
