/*
 * Deprecated ad stat events, each carrying a numeric code as a string; convertToNewType maps each
 * one to the SupportedPlacementStatEvent constant with the same suffix, which carries the same
 * code.
 */
package com.veltevia.ads.enums;

@Deprecated
public enum AdStatEvent {
	
	AD_CLICKED("1"),
	AD_VIEWED("8"),
	AD_BOUGHT("0"),
	AD_SOLD("5"),
	AD_GIFTED("6"),
	AD_RECEIVED("4"),
	AD_CONSUMED("2"),
	AD_INTERACT_GENERIC("3");

	private String _value;

	public String getValue()
	{
		return _value;
	}

	AdStatEvent(String value)
	{
		_value = value;
	}
	public SupportedPlacementStatEvent convertToNewType()
	{
		// Compares by identity down the chain; every constant declared here has a branch, so null
		// comes back only for a constant added without one.
		return this == AD_CLICKED ? SupportedPlacementStatEvent.CLICKED
				: this == AD_VIEWED ? SupportedPlacementStatEvent.VIEWED
						: this == AD_BOUGHT ? SupportedPlacementStatEvent.BOUGHT
								: this == AD_SOLD ? SupportedPlacementStatEvent.SOLD
										: this == AD_GIFTED ? SupportedPlacementStatEvent.GIFTED
												: this == AD_RECEIVED ? SupportedPlacementStatEvent.RECEIVED
														: this == AD_CONSUMED ? SupportedPlacementStatEvent.CONSUMED
																: this == AD_INTERACT_GENERIC ? SupportedPlacementStatEvent.INTERACT_GENERIC
																		: null;
	}
}
