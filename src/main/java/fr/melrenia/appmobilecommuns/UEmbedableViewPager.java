package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * A ViewPager meant to sit inside a ListView or ScrollView. While the gesture detector claims a
 * move, the nearest such ancestor is told not to intercept.
 */
public class UEmbedableViewPager extends ViewPager
{
	private boolean m_bLockOnHorizontalAxis = false;
	private GestureDetector m_gestureDetector;
	
	public UEmbedableViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * setGestureDetector() must be called before any touch arrives, because the detector is used
	 * without a null check.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// let gesture detector handle gesture.
		boolean bHandled = m_gestureDetector.onTouchEvent(event);
		
		int nAction = event.getAction();
		
		switch (nAction)
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				m_bLockOnHorizontalAxis = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (false == m_bLockOnHorizontalAxis)
				{
					// if horizontal move normal handle it.
					// otherwise : should be vertical, tell parent not to intercept, so that view can be scrolled.
					m_bLockOnHorizontalAxis = bHandled;
				}
				break;
		}
		
		// Walk up to the nearest ListView or ScrollView ancestor. If there is none, no request is
		// made.
		ViewParent v = getParent();
		if (v != null)
		{
			if(!(v instanceof ListView) && !(v instanceof ScrollView))
			{
				do
				{
					v = v.getParent();
				}
				while (v != null && !(v instanceof ListView) && !(v instanceof ScrollView));
			}
		}
		
		// lock on horizontal axis.
		if (null != v)
		{
			// don't give parent a chance to handle event.
			v.requestDisallowInterceptTouchEvent(m_bLockOnHorizontalAxis);
		}
		
		return super.onTouchEvent(event);
	}
	
	public void setGestureDetector(GestureDetector gestureDetector)
	{
		m_gestureDetector = gestureDetector;
	}
}
