package fr.melrenia.appmobilecommuns;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener of a pager embedded in a list. onScroll answers true for a move more
 * horizontal than vertical, so the pager keeps the touch. Taps and flings are reported to the
 * IPageSelector with -1, the page currently shown.
 */
public class UInnerScrollDetector extends GestureDetector.SimpleOnGestureListener
{
	private IPageSelector m_pageSelector;
	
	public UInnerScrollDetector(IPageSelector pageSelector)
	{
		m_pageSelector = pageSelector;
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float fDistanceX, float fDistanceY)
	{
		return Math.abs(fDistanceX) > Math.abs(fDistanceY);
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (m_pageSelector != null)
		{
			m_pageSelector.onPageSingleTapped(-1);
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (m_pageSelector != null)
		{
			m_pageSelector.onPageDoubleTapped(-1);
		}
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float fVelocityX, float fVelocityY)
	{
		boolean bHorizontal = Math.abs(fVelocityX) > Math.abs(fVelocityY);
		if (bHorizontal && m_pageSelector != null)
		{
			m_pageSelector.onPageSwiped(-1);
		}
		return bHorizontal;
	}
}
