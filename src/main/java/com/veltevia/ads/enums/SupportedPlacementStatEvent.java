/*
 * Placement stat events with string codes; the first eight share codes with AdStatEvent, and
 * ENGAGEMENT_FLOW_TRIGGER adds "11000".
 */
package com.veltevia.ads.enums;

public enum SupportedPlacementStatEvent 
{	
	CLICKED("1"),
	VIEWED("8"),
	BOUGHT("0"),
	SOLD("5"),
	GIFTED("6"),
	RECEIVED("4"),
	CONSUMED("2"),
	INTERACT_GENERIC("3"),
	ENGAGEMENT_FLOW_TRIGGER("11000");
	
	private String _value;

	public String getValue()
	{
		return _value;
	}

	SupportedPlacementStatEvent(String value)
	{
		_value = value;
	}
	
	public static SupportedPlacementStatEvent fromString(String statValueString)
	{
		// Checks each code in turn with an exact match, so "4" gives RECEIVED; an unmatched code
		// returns null, and a null argument throws NullPointerException.
		return statValueString.equals(CLICKED._value) ? CLICKED :
			statValueString.equals(VIEWED._value) ? VIEWED :
			statValueString.equals(BOUGHT._value) ? BOUGHT :
			statValueString.equals(SOLD._value) ? SOLD :
			statValueString.equals(GIFTED._value) ? GIFTED :
			statValueString.equals(RECEIVED._value) ? RECEIVED :
			statValueString.equals(CONSUMED._value) ? CONSUMED :
			statValueString.equals(INTERACT_GENERIC._value) ? INTERACT_GENERIC :
			statValueString.equals(ENGAGEMENT_FLOW_TRIGGER._value) ? ENGAGEMENT_FLOW_TRIGGER :
				null;
	}
}
