/*
 * Measures and draws a row of circles, one for each page of the bound ViewPager's adapter, filling
 * the one at the pager's current item and outlining every one. setViewPager makes the view the
 * pager's own page-change listener, so onPageSelected redraws it and each callback is then handed
 * on to the listener given to setOnPageChangeListener. Size and positions all come from one radius
 * fixed in the constructor, and getCount drives both onMeasure and onDraw, so the view collapses
 * to its padding when there is nothing to show.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of the bound ViewPager, the current one filled. It listens to the pager itself,
 * so a setCurrentItem on the pager moves the dot too. A pager without adapter draws nothing.
 */
public class UCirclePageIndicator extends View implements IPageIndicator
{
	private ViewPager m_viewPager = null;
	private OnPageChangeListener m_listener = null;
	/**
	 * Paints the current page's dot; drawn before the outline.
	 */
	private final Paint m_paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Outlines every dot, the current one included.
	 */
	private final Paint m_paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Radius in pixels; the spacing and the height are multiples of it.
	 */
	private float m_fRadius;
	
	public UCirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float fDensity = getResources().getDisplayMetrics().density;
		// Four density-independent pixels: at density 2 the radius is 8 px, the spacing 24 px and
		// the content height 32 px.
		m_fRadius = 4 * fDensity;
		m_paintFill.setStyle(Paint.Style.FILL);
		m_paintFill.setColor(0xFFFFFFFF);
		m_paintStroke.setStyle(Paint.Style.STROKE);
		// The outline is one density-independent pixel wide.
		m_paintStroke.setStrokeWidth(fDensity);
		m_paintStroke.setColor(0xFFBBBBBB);
	}
	
	public void setFillColor(int nColor)
	{
		m_paintFill.setColor(nColor);
		invalidate();
	}
	
	public void setStrokeColor(int nColor)
	{
		m_paintStroke.setColor(nColor);
		invalidate();
	}
	
	@Override
	public void setViewPager(ViewPager view)
	{
		// Removed first so that binding the same pager again does not add the listener twice.
		if (m_viewPager != null)
		{
			m_viewPager.removeOnPageChangeListener(this);
		}
		m_viewPager = view;
		if (m_viewPager != null)
		{
			m_viewPager.addOnPageChangeListener(this);
		}
		// A new pager can have another page count, so size and drawing are redone.
		notifyDataSetChanged();
	}
	
	@Override
	public void setViewPager(ViewPager view, int nInitialPosition)
	{
		setViewPager(view);
		// The pager is bound first, so setCurrentItem has a pager to move.
		setCurrentItem(nInitialPosition);
	}
	
	@Override
	public void setCurrentItem(int nItem)
	{
		if (m_viewPager != null)
		{
			// A change of page comes back through onPageSelected; the invalidate below also covers
			// an unbound view or an unchanged page.
			m_viewPager.setCurrentItem(nItem);
		}
		invalidate();
	}
	
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		// Only one listener is kept; a new one replaces it and null stops the forwarding.
		m_listener = listener;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// The measured width depends on the page count, so a layout pass is needed and not only a
		// redraw.
		requestLayout();
		invalidate();
	}
	
	@Override
	public void onPageScrolled(int nPosition, float fOffset, int nOffsetPixels)
	{
		if (m_listener != null)
		{
			m_listener.onPageScrolled(nPosition, fOffset, nOffsetPixels);
		}
	}
	
	@Override
	public void onPageSelected(int nPosition)
	{
		// Redraws so the filled dot follows the selection before the outside listener hears of it.
		invalidate();
		if (m_listener != null)
		{
			m_listener.onPageSelected(nPosition);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int nState)
	{
		if (m_listener != null)
		{
			m_listener.onPageScrollStateChanged(nState);
		}
	}
	
	private int getCount()
	{
		PagerAdapter adapter = (m_viewPager != null) ? m_viewPager.getAdapter() : null;
		// Zero when there is no pager or the pager has no adapter.
		return (adapter != null) ? adapter.getCount() : 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Dots are spaced by three radii; the height leaves one radius above and below.
		int nWidth = (int)(getCount() * 3 * m_fRadius) + getPaddingLeft() + getPaddingRight();
		int nHeight = (int)(4 * m_fRadius) + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most size from the parent override the wanted one.
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int nCount = getCount();
		if (nCount == 0)
		{
			return;
		}
		// Not null here: a non-zero count implies a bound pager.
		int nCurrent = m_viewPager.getCurrentItem();
		float fSpacing = 3 * m_fRadius;
		float fContentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Centres the row: with a 200 px content width, 5 dots and 24 px spacing, the first centre
		// is at (200 - 96) / 2 = 52 and the last at 148.
		float fX = getPaddingLeft() + (fContentWidth - (nCount - 1) * fSpacing) / 2;
		float fY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < nCount; i++)
		{
			if (i == nCurrent)
			{
				// The outline is drawn after the fill so it stays visible on the filled dot.
				canvas.drawCircle(fX, fY, m_fRadius, m_paintFill);
			}
			canvas.drawCircle(fX, fY, m_fRadius, m_paintStroke);
			fX += fSpacing;
		}
	}
}
