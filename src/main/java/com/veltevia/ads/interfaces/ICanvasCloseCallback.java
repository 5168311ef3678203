package com.veltevia.ads.interfaces;

/**
 * Told when an engagement canvas closes; returning true unregisters the callback.
 */
public interface ICanvasCloseCallback {
	boolean onCanvasClose(boolean success, long viewTime);
}
