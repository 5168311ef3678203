package com.veltevia.ads.enums;

/**
 * Display aspect ratio that canvases pick their assets for.
 */
public enum AspectRatio {
	FOUR_THREE,
	THREE_TWO
}
