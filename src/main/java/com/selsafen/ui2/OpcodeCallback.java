/*
 * Three outcomes of an operator-code request: a reply, an invalid code, or a timeout.
 */
package com.selsafen.ui2;

import org.zoolu.b.f.e;

/* Receives the provisioning server's answer to an operator code. */
public interface OpcodeCallback
{
	void onOpcodeResponse(e reply);

	void onInvalidOpcode();

	void onConnectionTimeout();
}
