package com.veltevia.ads.enums;

/**
 * Kind of a queued stat entry; stored by name in the stats archive.
 */
public enum StatType {
	/**
	 * Stored by name, so renaming a constant breaks reading entries archived under the old name.
	 */
	UNDEFINED,
	AD_OBJECT_STAT,
	ENGAGEMENT_CANVAS_STAT,
	AD_OBJECT_LOAD_STAT,
	ENGAGEMENT_FLOW_LOAD_STAT,
	APPLICATION_RUN_STAT
}
