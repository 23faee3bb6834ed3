/*
 * Displays one picture with its caption as a page; the caller sets the picture, style, position
 * and page selector before the view is created. onCreateView inflates the layout and styles the
 * caption. When a selector is present, it also forwards taps on the image or the caption as
 * onPageSingleTapped with the stored position. onActivityCreated builds an image loader from the
 * activity kept by onAttach. After a 150 ms delay, it posts a request to load the picture URL into
 * the image view on the UI thread. onDestroy recycles the bitmap the image view is holding.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/*************************************************************************/
// Fragment showing a picture with its caption
/*************************************************************************/
public class FragmentImageLoader extends Fragment
{
	// Init
	private Activity m_activity = null;
	/**
	 * Source of both the caption and the picture URL; while it is null, neither is shown and taps
	 * are not forwarded.
	 */
	private UPicture m_uPicture = null;
	private ImageView m_imageView = null;
	private TextView m_textView = null;
	/**
	 * Created in onActivityCreated only when an activity is attached; if it stays null, the
	 * delayed load is skipped.
	 */
	private UImageLoader m_imageViewLoader = null;
	private IPageSelector m_pageSelector = null;
	private UStyle m_uStyle = null;
    private Bitmap mPlaceHolderBitmap;
	/**
	 * Index reported to the page selector on each tap; it stays -1 until setPosition is called.
	 */
	private int m_nPosition = -1;
	
	//====================================================================
	// Accesseurs
	//====================================================================

	public void setPictures(UPicture uPicture)
	{
		m_uPicture = uPicture;
	}

	public void setPageSelector(IPageSelector pageSelector)
	{
		m_pageSelector = pageSelector;
	}

	public UStyle getStyle()
	{
		return m_uStyle;
	}

	public void setStyle(UStyle uStyle)
	{
		m_uStyle = uStyle;
	}

	public int getPosition()
	{
		return m_nPosition;
	}
		
	public void setPosition(int nPosition)
	{
		m_nPosition = nPosition;
	}
		
	//====================================================================
	// Fragment methods
	//====================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_image_loader, container, false);
        m_imageView = (ImageView)rootView.findViewById(R.id.imageView);
        if (m_imageView != null)
        {
        	m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	// The listener is attached only if a selector already exists when the view is created;
        	// a selector set later receives no taps from this view.
        	if (m_pageSelector != null)
        	{
	    		m_imageView.setOnClickListener(new View.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(View v)
	    			{
	    				// Both are checked again at tap time, so a page without a picture reports
	    				// no tap.
	    				if (m_uPicture != null && m_pageSelector != null) m_pageSelector.onPageSingleTapped(m_nPosition);
	    			}
	    		});
        	}
        }
        m_textView = (TextView)rootView.findViewById(R.id.texteView);
        if (m_textView != null)
        {
        	if (m_uStyle != null)
        	{
	        	// The one-argument setTextSize treats the size as scaled pixels.
	        	m_textView.setTextSize(m_uStyle.getFontSize());
        		m_textView.setTextColor(m_uStyle.getFontColor());
        		m_textView.setGravity(m_uStyle.getAlignment());
        		// A null typeface keeps the view's font family and applies only the style.
        		m_textView.setTypeface(null, m_uStyle.getTypeface());
        	}
        	if (m_uPicture != null) m_textView.setText(m_uPicture.getCaption());
        	if (m_pageSelector != null)
        	{
        		m_textView.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v)
        			{
        				if (m_uPicture != null && m_pageSelector != null) m_pageSelector.onPageSingleTapped(m_nPosition);
        			}
        		});
        	}
        }
        return rootView;
    }
 
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
		super.onActivityCreated(savedInstanceState);
    	// m_activity was stored by onAttach, which runs before this callback.
    	if (m_activity != null) m_imageViewLoader = new UImageLoader(m_activity);
		// Each call starts its own timer thread, used for this single delayed task.
		final Timer f_timer = new Timer();
		// Load the picture a little later, on the UI thread
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Its single task has run: the timer's thread ends
				f_timer.cancel();
				// Read once, as onDetach may clear it meanwhile on the UI thread
				Activity activity = m_activity;
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// All three must be set; a null loader here means no activity was
							// attached when onActivityCreated ran.
							if (m_uPicture != null && m_imageView != null && m_imageViewLoader != null)
							{
					        	String szPict = m_uPicture.getPictURL();
					        	// A null or empty URL leaves the image view as it was inflated.
					        	if (szPict != null && szPict.length() > 0)
					        		m_imageViewLoader.displayImage(szPict, m_imageView, true, new Point(-1, -1));
							}
						}
					});
				}
			}
		};
		// Delay, in milliseconds, before the load is posted.
		long lDelay = 150;
		f_timer.schedule(task, lDelay);
    }

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept so that the timer task, which runs off the UI thread, can reach the activity.
		m_activity = activity;
	}
	
	@Override
	public void onDetach()
	{
		// Cleared before the superclass call, so a pending timer task that reads it afterwards
		// posts nothing.
		m_activity = null;
		super.onDetach();
	}
	
	@Override
	public void onDestroy()
	{
    	if (m_imageView != null)
    	{
	    	Drawable drawable = m_imageView.getDrawable();
	    	if (drawable != null && drawable instanceof BitmapDrawable)
	    	{
	    		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
	    		// Frees the pixel memory of the bitmap currently shown, unless it has already been
	    		// freed; the bitmap cannot be drawn after this.
	    		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
	    	}
    	}
		super.onDestroy();
    }
}
