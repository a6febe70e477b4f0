/*
 * Holds one call-log row. The count is kept as text and the time in milliseconds.
 */
package com.selsafen.ui2.model;

/* One row of the call log: the number called, its contact name, how often, and when last. */
public class CallLogItem
{
	public String	number;
	public String	name;
	public String	count;
	public long		time;
}
