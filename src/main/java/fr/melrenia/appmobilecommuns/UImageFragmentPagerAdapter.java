/*
 * Supplies a ViewPager with one FragmentImageLoader per UPicture, each given its position,
 * picture, page selector and the style current at creation time.
 */
package fr.melrenia.appmobilecommuns;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class UImageFragmentPagerAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<UPicture> m_arPictures = null;
	
	private int m_nSize;
	private IPageSelector m_pageSelector = null;
	private UStyle m_uStyle = null;
	
	public UImageFragmentPagerAdapter(FragmentManager fm, ArrayList<UPicture> arPicturePages, IPageSelector pageSelector)
	{
		super(fm);
		m_arPictures = arPicturePages;
		// The page count is fixed here from the list size; later changes to the list do not change
		// getCount.
		m_nSize = (m_arPictures != null ? m_arPictures.size() : 0);
		m_pageSelector = pageSelector;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount()
	{
		return m_nSize;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position)
	{
		// A position past the list end still gets a fragment, but one left unconfigured.
		FragmentImageLoader frag = new FragmentImageLoader();

		if ((m_arPictures != null) && (m_arPictures.size() > 0) && (position < m_arPictures.size()))
		{
			frag.setPosition(position);
			frag.setPictures(m_arPictures.get(position));
			frag.setPageSelector(m_pageSelector);
			frag.setStyle(m_uStyle);
		}
		
		return frag;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getPageWidth(int)
	 */
	@Override
	public float getPageWidth(int position)
	{
		return 1f;
	}
	
	public UStyle getStyle()
	{
		return m_uStyle;
	}
	
	public void setStyle(UStyle uStyle)
	{
		// Only fragments created after this call receive the new style.
		m_uStyle = uStyle;
	}

}
