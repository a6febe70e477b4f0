/*
 * Plain holder for the saved SIP login, filled field by field. toString gives user@host:port via
 * outboundHost:outboundPort, followed by the code in brackets.
 */
package com.selsafen.account;

/* The subscriber's SIP account as the login saved it. */
public final class SipAccount
{
	public String userName;
	public String password;
	public String displayName;
	public String host;
	public int port;
	/**
	 * A null or empty outboundHost means Session sends straight to host:port.
	 */
	public String outboundHost;
	public int outboundPort;
	/** The operator code, as the balance request sends it. */
	public String code;

	@Override
	public String toString()
	{
		return this.userName + "@" + this.host + ":" + this.port + " via " + this.outboundHost + ":" + this.outboundPort + " (" + this.code + ")";
	}
}
