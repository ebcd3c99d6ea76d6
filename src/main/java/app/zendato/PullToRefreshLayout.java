package app.zendato;

import android.content.Context;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout whose pull is decided by a {@link Gate}.
 *
 * The gate is notified on ACTION_DOWN. While the layout intercepts that ACTION_DOWN the
 * content is reported as not scrolled up, so the layout always records the start of the
 * gesture; later events ask the gate whether the content can still scroll up.
 */
class PullToRefreshLayout extends SwipeRefreshLayout {

	interface Gate {
		void onTouchDown();

		boolean canContentScrollUp();
	}

	private Gate gate;
	private boolean handlingDown = false;

	PullToRefreshLayout(Context context) {
		super(context);
		// The gate is only consulted outside ACTION_DOWN handling, and with no gate the content
		// never counts as scrolled.
		setOnChildScrollUpCallback((parent, child) -> !handlingDown && gate != null && gate.canContentScrollUp());
	}

	void setGate(Gate gate) {
		this.gate = gate;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return super.onInterceptTouchEvent(event);
		}
		// The gate is reset before the superclass sees the down event, so its answer timeout
		// counts from this touch.
		if (gate != null) gate.onTouchDown();
		handlingDown = true;
		try {
			return super.onInterceptTouchEvent(event);
		} finally {
			// Cleared in finally so the flag cannot stay set if the superclass throws.
			handlingDown = false;
		}
	}
}
