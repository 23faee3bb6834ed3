/*
 * Pager adapter showing one page per UPicture: each page inflates a layout with an image and a
 * caption, styles the caption from the optional UStyle and routes taps to the page selector. The
 * image is loaded 150 ms after the page is built, by a one-shot Timer whose task hops to the UI
 * thread and asks a newly created UImageLoader to display the picture's URL at full size.
 * destroyItem removes the page and recycles the bitmap its image view holds.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UImagePagerAdapter extends PagerAdapter {

	private Activity m_activity = null;
	private ArrayList<UPicture> m_arPictures = null;
	/**
	 * Holds only the view of the most recently instantiated page; the timer task and destroyItem
	 * act on the view of their own page.
	 */
	private ImageView m_imageView = null;
	private TextView m_textView = null;
	private IPageSelector m_pageSelector = null;
	private UStyle m_uStyle = null;
	private UPicture m_uPicture = null;
	private UImageLoader m_imageViewLoader = null;
	/**
	 * Fixed at construction; pictures added to the list afterwards are not counted.
	 */
	private int m_nSize;
	/**
	 * Set from outside through setPosition; taps on any page report this value rather than that
	 * page's own position.
	 */
	private int m_nPosition = -1;	// ordre de la photo courante dans la liste

	public UImagePagerAdapter(Activity activity, ArrayList<UPicture> arPicturePages, IPageSelector pageSelector)
	{
		m_activity = activity;
		m_arPictures = arPicturePages;
		m_nSize = m_arPictures != null ? m_arPictures.size() : 0;
		m_pageSelector = pageSelector;
	}
	
	public void setPictures( UPicture uPicture )
	{
		m_uPicture = uPicture;
	}
	
	public void setPageSelector( IPageSelector pageSelector )
	{
		m_pageSelector = pageSelector;
	}

	public UStyle getStyle() {
		return m_uStyle;
	}

	public void setStyle(UStyle uStyle) {
		m_uStyle = uStyle;
	}
	
	public int getPosition() {
		return m_nPosition;
	}

	public void setPosition(int nPosition) {
		m_nPosition = nPosition;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's view is its own key, since instantiateItem returns the view itself.
		return view == object;
	}
	
	@Override
	public int getCount() {
		return m_nSize; 
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.fragment_image_loader, container, false);
		// Only reached with a non-null list, since a null list gives a count of zero and no page
		// is built.
		final UPicture f_uPicture = m_arPictures.get(position);
 
		m_imageView = (ImageView) itemView.findViewById(R.id.imageView);
		// The delayed task captures this final copy, so it still targets this page after the field
		// is overwritten by the next page.
		final ImageView f_imageView = m_imageView;
		if( m_imageView != null )
		{
	        m_imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        if( m_pageSelector != null )
				m_imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored until setPictures has supplied a non-null picture.
						if(m_uPicture != null && m_pageSelector != null)
							m_pageSelector.onPageSingleTapped(m_nPosition);
					}
				});
		}
		
		m_textView = (TextView) itemView.findViewById(R.id.texteView);
		if( m_textView != null )
		{
	        if( m_uStyle != null )
	        {
	        	m_textView.setTextSize(m_uStyle.getFontSize());
	        	m_textView.setTextColor(m_uStyle.getFontColor());
	        	m_textView.setGravity(m_uStyle.getAlignment());
	        	m_textView.setTypeface(null, m_uStyle.getTypeface());
	        }
	        
	        if( f_uPicture != null )
	        	m_textView.setText(f_uPicture.getCaption());
	        
	        if( m_pageSelector != null )
				m_textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(m_uPicture != null && m_pageSelector != null)
							m_pageSelector.onPageSingleTapped(m_nPosition);
					}
				});
		}
	        
		// A new loader, with its own five-thread pool, is made for every page built; the task
		// reads this field when it runs, so it uses whichever loader was created last.
		m_imageViewLoader = new UImageLoader(m_activity);
		final Timer f_timer = new Timer();

		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Its single task has run: the timer's thread ends
				f_timer.cancel();
				if( m_activity != null )
				{
					m_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The field m_imageViewLoader is read here, at run time, not when the
							// task was created.
							if(f_uPicture != null && f_imageView != null && m_imageViewLoader != null)
							{
						        String szPict = f_uPicture.getPictURL();
						        if( szPict != null && szPict.length() > 0 )
						        	m_imageViewLoader.displayImage( szPict, f_imageView, true, new Point(-1,-1));
							}
							}
					});
				}
			}
		};
		
		// Defers loading so the page's view can be added to the container first.
		long lDelay = 150;
		f_timer.schedule(task, lDelay);

        container.addView(itemView);
 
        return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Recycles the bitmap held by the destroyed page's image view; any view still showing that
		// bitmap can no longer draw it.
		container.removeView((View) object);
		// Looked up in the destroyed page itself, since m_imageView may hold a newer page's view.
		ImageView imageView = (ImageView) ((View) object).findViewById(R.id.imageView);
		if( imageView != null )
		{
			Drawable drawable = imageView.getDrawable();
			if( drawable != null && drawable instanceof BitmapDrawable )
			{
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if( bitmap != null && !bitmap.isRecycled() )
				{
					bitmap.recycle();
				}
			}
		}
	}
}
