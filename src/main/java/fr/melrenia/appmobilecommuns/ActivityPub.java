/*
 * Shows one picture whose address, tap link and display time come from the "Pict", "Link" and
 * "Time" intent extras. A task on a Timer asks UImageLoader to display the picture, or closes the
 * activity when there is no picture address. Once the loader reports through onImageLoaded, a
 * second task on the same Timer closes the activity after m_nTime milliseconds. Tapping the
 * picture opens ActivityWeb with the link, and onDestroy recycles the shown bitmap and stops the
 * Timer.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityPub extends Activity implements IOnImageLoadedListener
{
	//Membres privés
	//--------------
	private ImageButton m_closeButton = null;
	private ImageView m_pictDisplay = null;
	private UPicture m_uPicture = null;
	private UImageLoader m_imageViewLoader = null;
	/**
	 * Display time in milliseconds after the image loads; with no "Time" extra the screen closes
	 * 3000 ms after onImageLoaded.
	 */
	private int m_nTime = 3000;
	/**
	 * Set only in onImageLoaded, so a back press before the image arrives has no close task to
	 * cancel.
	 */
	private TimerTask m_timerTask = null;
	private Timer m_timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pub);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the loader and m_uPicture stay null, so the delayed task finds nothing to
		// show and finishes the activity.
		if (extras != null)
		{
			//Chargeur d'image
			m_imageViewLoader = new UImageLoader(this);
			m_imageViewLoader.setOnImageLoadedListener(this);
			m_uPicture = new UPicture();
			m_uPicture.setLinkURL(extras.getString("Link"));
			m_uPicture.setPictURL(extras.getString("Pict"));
			m_nTime = extras.getInt("Time", m_nTime);
		}
		
		m_closeButton = (ImageButton)findViewById(R.id.quit);
		m_closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		
		m_pictDisplay = (ImageView)findViewById(R.id.pict);
		m_pictDisplay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (m_uPicture != null)
				{
					String szLink = m_uPicture.getLinkURL();
					// A missing or empty link makes the tap do nothing, leaving the close task to
					// end the screen.
					if (szLink != null && !szLink.isEmpty())
					{
						//Ferme l'activité
						ActivityPub.this.finish();
						
						//Attache le paramètre
						Bundle bundle = new Bundle();
						bundle.putString("Link", szLink);
						
						//Lancement de l'activité
						Intent intent = new Intent(ActivityPub.this, ActivityWeb.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, UApplication.s_nWEB_ACTIVITY_ID);
					}
				}
            }
		});
		
		TimerTask timerTask = new TimerTask()
		{ 
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (m_uPicture != null && m_pictDisplay != null && m_imageViewLoader != null)
						{
							String szPict = m_uPicture.getPictURL();
							// An empty picture address falls through to finish() below, just like
							// missing extras.
							if (szPict != null && szPict.length() > 0)
							{
								m_imageViewLoader.displayImage(szPict, m_pictDisplay, true, new Point(-1, -1));
								return;
							}
						}
						
						//Ferme l'activité
						ActivityPub.this.finish();
					}
				});
			}
		};
		
		//Planifie la tache
		m_timer = new Timer();
		// The 150 ms delayed load runs on a Timer thread, so both tasks go through runOnUiThread
		// before touching views. The same timer runs the close task; it ends with the activity.
		m_timer.schedule(timerTask, 150);
	}
	
	//----------------------------------------------------------------
	@Override
    public void onBackPressed()
    {
		//Annule le timer
		if (m_timerTask != null)
			m_timerTask.cancel();
		
		//Passe à la méthode suivante : finish()
		super.onBackPressed();
    }
	
	//----------------------------------------------------------------
    @Override
	public void onDestroy()
	{
    	//Supprime les instances de bitmap
    	if (m_pictDisplay != null)
    	{
    		Drawable bitmapDrawable = m_pictDisplay.getDrawable();
    		if (bitmapDrawable != null && bitmapDrawable instanceof BitmapDrawable)
    		{
    			Bitmap bitmap = ((BitmapDrawable)bitmapDrawable).getBitmap();
    			// Skips a bitmap already recycled, so recycle() runs at most once on it.
    			if (bitmap != null && !bitmap.isRecycled())
    			{
    				bitmap.recycle();
    			}
    		}
    	}
    	if (m_timer != null)
    	{
    		m_timer.cancel();
    		// A cancelled Timer throws IllegalStateException on schedule(), so nulling it makes a
    		// late onImageLoaded skip scheduling instead.
    		m_timer = null;
    	}
    	super.onDestroy();
	}
    
	//----------------------------------------------------------------
	@Override
	public void onImageLoaded(String szUrl, Bitmap bitmap)
	{
		// Built on every callback; only the latest task is kept for onBackPressed to cancel.
		m_timerTask = new TimerTask()
		{ 
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						//Ferme l'activité
						ActivityPub.this.finish();
					}
				});
			}
		};
		
		//Planifie la tache
		if (m_timer != null)
			m_timer.schedule(m_timerTask, m_nTime);
	}
}
