package com.veltevia.ads.interfaces;

import com.veltevia.ads.ui.EngagementCanvas;

/**
 * Told when a canvas handler has loaded its canvas, or failed to (canvas null).
 */
public interface ICanvasLoaderCallback {
	/**
	 * canvasID comes even when canvas is null, so the caller knows which load failed.
	 */
	void canvasLoaded(EngagementCanvas canvas, String canvasID);
}
