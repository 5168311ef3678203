/*
 * Engagement flow layouts keyed by a size string, where a "_header" suffix marks the framed form;
 * GetTypeFromString parses such a string and falls back to FLOW_300x250_UNFRAMED.
 */
package com.veltevia.ads.enums;

import android.util.Log;

public enum EngagementFlowType {
	FLOW_640x480_FRAMED("640x480_header"),
	FLOW_640x480_UNFRAMED ("640x480"),
	FLOW_300x250_FRAMED ("300x250_header"),
	FLOW_300x250_UNFRAMED ("300x250"),
	FLOW_FULLSCREEN_FRAMED ("fullscreen_header"),
	FLOW_FULLSCREEN_UNFRAMED ("fullscreen"),
	FLOW_LARGEST_AVAILABLE_FRAMED ("largest_header"),
	FLOW_LARGEST_AVAILABLE_UNFRAMED ("largest");
	
	private String _value;
	
	public String getValue()
	{
		return _value;
	}

	EngagementFlowType(String value) {
		_value = value;
	}
	
	public static EngagementFlowType GetTypeFromString(String typeStr)
	{
		EngagementFlowType type = null;
		
		// Matching is exact and case-sensitive, so "300X250" matches nothing and takes the default
		// branch; a null argument throws NullPointerException.
		if(typeStr.equals(FLOW_300x250_FRAMED.getValue()))
			type = FLOW_300x250_FRAMED;
		else if (typeStr.equals(FLOW_300x250_UNFRAMED.getValue()))
			type = FLOW_300x250_UNFRAMED;
		else if (typeStr.equals(FLOW_640x480_FRAMED.getValue()))
			type = FLOW_640x480_FRAMED;
		else if (typeStr.equals(FLOW_640x480_UNFRAMED.getValue()))
			type = FLOW_640x480_UNFRAMED;
		else if (typeStr.equals(FLOW_640x480_UNFRAMED.getValue()))
			type = FLOW_640x480_UNFRAMED;
		else if (typeStr.equals(FLOW_FULLSCREEN_FRAMED.getValue()))
			type = FLOW_FULLSCREEN_FRAMED;
		else if (typeStr.equals(FLOW_FULLSCREEN_UNFRAMED.getValue()))
			type = FLOW_FULLSCREEN_UNFRAMED;
		else if (typeStr.equals(FLOW_LARGEST_AVAILABLE_FRAMED.getValue()))
			type = FLOW_LARGEST_AVAILABLE_FRAMED;
		else if (typeStr.equals(FLOW_LARGEST_AVAILABLE_UNFRAMED.getValue()))
			type = FLOW_LARGEST_AVAILABLE_UNFRAMED;
		else {
			// Unlike the canvas lookup, an unknown string never yields null here: it is logged and
			// the unframed 300x250 layout is returned, so callers always get a usable type.
			Log.e("VelteVia", "No Flow Type enum for string: " + typeStr + ". Using 300x250");
			type = FLOW_300x250_UNFRAMED;
		}
		
		return type;
	}
}
