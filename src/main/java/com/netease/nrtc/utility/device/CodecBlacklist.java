package com.netease.nrtc.utility.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed model and manufacturer lists. The extra arrays and the OpenSL ES list are empty and match nothing.
 */
public final class CodecBlacklist {
	
	/**
	 * Double-brace initialization creates an anonymous HashMap subclass. The map itself stays
	 * mutable.
	 */
	public static final Map<String,String> BLACKLISTED_DECODERS = new HashMap<String, String>() {
		{
			put("vivo X5V", "audio/x-ms-wma");
		}
	};

	public static final String[] aecExcludedModels = {
		"D6503",
		"ONE A2005",
		"MotoG3",
		"Lenovo S860e"
	};
	
	/**
	 * "ONE A2005" and "Lenovo S860e" also appear in aecExcludedModels.
	 */
	public static final String[] nsExcludedModels = {
		"Nexus 10",
		"Nexus 9",
		"ONE A2005",
		"Lenovo S860e"
	};
	
	public static final String[] aecExtraModels = {

	};
	
	public static final String[] nsExtraModels = {

	};

	public static final String[] extraModelsC = {

	};

	public static final String[] OPENSLES_BLACKLIST = {

	};
	
	public static final String[] aecManufacturers = {
		"samsung"
	};
	
	public static final String[] nsManufacturers = {
		"samsung"
	};
	
	public static final String[] aecExtraManufacturers = {

	};
	
	public static final String[] nsExtraManufacturers = {

	};
	
	public static final String[] h264EncoderBlacklist = {
		"SAMSUNG-SGH-I337",
		"Nexus 7",
		"Nexus 4",
		"MI 2S"
	};
	
	public static final String[] h264DecoderBlacklist = {
		"HTC 802t"
	};
}
