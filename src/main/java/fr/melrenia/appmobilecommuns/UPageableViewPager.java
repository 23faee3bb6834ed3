/*
 * Lets a ViewPager's swiping be switched on or off at runtime. One flag, true from creation and
 * changed by setPagingEnabled, gates both touch callbacks; while it is false each returns false
 * without calling the parent, so no page scroll starts.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//**************************************************************************************************
/// Etend un ViewPager standard pour activer ou désactiver le paging
//**************************************************************************************************
public class UPageableViewPager extends ViewPager
{
//---------------------------------------------------------Variables membres

	private boolean m_bEnabled = true;
	
    public UPageableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (m_bEnabled)
            return super.onTouchEvent(event);
 
        return false;
    }
 
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
	{
        // Returning false here leaves the gesture to the child views, so they still get taps while
        // paging is off.
        if (m_bEnabled)
            return super.onInterceptTouchEvent(event);
 
        return false;
    }
 
    public void setPagingEnabled(boolean enabled) {
        m_bEnabled = enabled;
    }
}
