/*
 * Holds one transfer's accounts, amount and date, all as strings.
 */
package com.selsafen.ui2.model;

/* One transfer as the server lists it. */
public class TransactionRecord
{
	public String	toAccount;
	public String	transferredDate;
	public String	amount;
	public String	fromAccount;
}
