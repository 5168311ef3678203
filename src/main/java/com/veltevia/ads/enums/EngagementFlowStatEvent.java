/*
 * Engagement canvas stat events with codes "10000" to "10006"; fromString turns a code back into
 * its constant.
 */
package com.veltevia.ads.enums;

public enum EngagementFlowStatEvent 
{
	CANVAS_VIEW("10000"),
	CANVAS_MUTED("10001"),
	CANVAS_PAUSED("10002"),
	CANVAS_CLICK_THROUGH("10003"),
	CANVAS_UNREACHABLE("10004"),
	CANVAS_SUCCESS("10005"),
	CANVAS_EXIT("10006");
	
	private String _value;

	public String getValue()
	{
		return _value;
	}

	EngagementFlowStatEvent(String value)
	{
		_value = value;
	}
	
	public static EngagementFlowStatEvent fromString(String statValueString)
	{
		// Checks each code in turn with an exact, case-sensitive match, so "10003" gives
		// CANVAS_CLICK_THROUGH; an unknown code such as "10007" gives null, and a null argument
		// throws NullPointerException.
		return statValueString.equals(CANVAS_VIEW._value) ? CANVAS_VIEW :
			statValueString.equals(CANVAS_MUTED._value) ? CANVAS_MUTED :
			statValueString.equals(CANVAS_PAUSED._value) ? CANVAS_PAUSED :
			statValueString.equals(CANVAS_CLICK_THROUGH._value) ? CANVAS_CLICK_THROUGH :
			statValueString.equals(CANVAS_UNREACHABLE._value) ? CANVAS_UNREACHABLE :
			statValueString.equals(CANVAS_SUCCESS._value) ? CANVAS_SUCCESS :
			statValueString.equals(CANVAS_EXIT._value) ? CANVAS_EXIT :
				null;
	}
}
