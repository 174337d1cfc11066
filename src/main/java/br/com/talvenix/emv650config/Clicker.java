package br.com.talvenix.emv650config;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for hold-to-repeat buttons: a press calls onClicker at once, then again every
 * REPEAT_MS while the button is held, until it is released or the touch is cancelled.
 */
public class Clicker implements View.OnTouchListener {

	public interface OnClickerListener {
		void onClicker(View view);
	}

	static final int REPEAT_MS = 100;

	private final OnClickerListener listener;
	private final Handler handler = new Handler();
	private View heldView = null;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			listener.onClicker(heldView);
			handler.postDelayed(this, REPEAT_MS);
		}
	};

	public Clicker(OnClickerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacks(repeater);
			heldView = view;
			view.setPressed(true);
			listener.onClicker(view);
			handler.postDelayed(repeater, REPEAT_MS);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(repeater);
			view.setPressed(false);
			return true;
		default:
			return false;
		}
	}
}
