package fr.melrenia.appmobilecommuns;

import android.view.MotionEvent;
import android.view.View;

public class UPagerInScrollViewTouchHelper implements View.OnTouchListener {

	private ITouchDetector m_touchDetector = null;
	
	public UPagerInScrollViewTouchHelper() {
	}

	public UPagerInScrollViewTouchHelper(ITouchDetector touchDetector) {
		m_touchDetector = touchDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (m_touchDetector != null) {
				m_touchDetector.onTouchTap();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: // Action is interrupted
		case MotionEvent.ACTION_OUTSIDE: // Action is outside the bounds of the view
			if (m_touchDetector != null) {
				m_touchDetector.onTouchOut();
			}
			break;
		}
		return false; // Let other on touch manager manage...
	}

}
