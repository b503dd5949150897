// Stand-in for the outside floating-view library (com.imuxuan.floatingview), written from its callers in this app.
package com.imuxuan.floatingview;

/** Told when the floating view is removed or clicked. */
public interface MagnetViewListener {

	/**
	 * Never called by these stubs.
	 */
	void onRemove(FloatingMagnetView magnetView);

	void onClick(FloatingMagnetView magnetView);
}
