/*
 * Static fields shared by the screens and the SIP engine: server locations, preference key names,
 * runtime flags, and the gains that startMedia works out from the volume preferences at the start
 * of each call.
 */
package com.selsafen.ui2;

import android.content.Intent;

/*
 * The app's settings and the state that its screens and the SIP engine share.
 * The addresses point at this machine, where the operator's softswitch runs.
 */
public final class AppPrefs
{
	public static String baseUrl = "http://127.0.0.1:8090/";
	public static String provisioningHost = "127.0.0.1";
	public static int provisioningPort = 5070;
	public static String opcodePrefix = "opc";

	// the keys StartActivity writes the provisioned servers under
	public static String serverHostKey = "user_host";
	public static String serverPortKey = "userName_port";
	public static String outboundHostKey = "outbound_host";
	public static String outboundPortKey = "outbound_port";

	// keys read as numbers or booleans: none of them holds a string
	public static String opcodeDelayKey = "opcode_delay";
	public static String serviceDelayKey = "service_delay";
	public static String balanceUrlEnabledKey = "balance_url_enabled";
	public static String switchTypeKey = "switch_type_enabled";

	public static String micBoostKey = "mic_vol_boost";
	public static String speakerBoostKey = "spk_vol_boost";
	public static String micVolumeKey = "mic_volume";
	public static String speakerVolumeKey = "spk_volume";

	public static Intent sipServiceIntent;
	public static boolean switchType;
	public static boolean balanceUrlEnabled;
	/** Seconds between the tries of a provisioning request. */
	public static double opcodeDelay = 1.1;
	/**
	 * Seconds that onStartCommand waits before registering again after a transport failure.
	 */
	public static double serviceDelay = 1.1;
	public static String opcodeValue;
	public static boolean callInProgress;
	public static boolean reloadConfig;
	public static String balance = "";

	/**
	 * Read from the preferences by startMedia at the start of each call.
	 */
	public static boolean micBoostEnabled;
	public static boolean speakerBoostEnabled;
	/**
	 * These defaults match what a volume preference of 100 gives, 100/1000 + 1.0 = 1.1; startMedia
	 * overwrites them.
	 */
	public static double micGain = 1.1;
	public static double speakerGain = 1.1;
}
