package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;

/**
 * Html.ImageGetter that treats an img src as the name of a drawable resource in the app package.
 */
public class UHtmImgSrcGetter implements Html.ImageGetter
{
	// image resource id, in the string : ex. <img src="img4" />
	
	private Context m_context;					// application context.
	
	/**
	 * Kept private so that a context is always supplied.
	 */
	private UHtmImgSrcGetter()
	{
		// do nothing.
	}
	
	public UHtmImgSrcGetter(Context context)
	{
		m_context = context;
	}

	/**
	 * Interface callback to load the image from source.
	 * The source can be a resource identifier of the image, in the drawable folder.
	 * ex. <img src="img4" />
	 */
	@Override
	public Drawable getDrawable(String szSource)
	{
        LevelListDrawable levelListDrawable = null;
        
		if ( (null != m_context) && (null != szSource) && (0 != szSource.length()))
		{
			// try to get image resource id.
	        Resources resources = m_context.getResources();
	        if (null != resources)
	        {
				int nID = resources.getIdentifier(szSource, "drawable", m_context.getPackageName());
				// getIdentifier() returns 0 when no drawable has that name, and null is then
				// returned.
				if (0 < nID)
				{
					levelListDrawable = new LevelListDrawable();
			        Drawable drawable = resources.getDrawable(nID);
			       
			        // One level (0..0) holds the drawable. The bounds are set to its intrinsic
			        // size so that the text layout reserves room for it.
			        levelListDrawable.addLevel(0, 0, drawable);
			        levelListDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
	        }
		}
		
		return levelListDrawable;
	}

}
