/*
 * Loads images addressed by URL into ImageViews, backed by a file cache and a pool of five worker
 * threads. displayImage records the URL each view was last asked to show and tries the file cache
 * on the caller's thread. Otherwise it queues a task that reads the cache or downloads into the
 * cache file, then posts the result to the UI thread through the context, which is cast to
 * Activity. The task compares the view's recorded URL with its own before loading, after loading
 * and again on the UI thread, so a view reused for another URL never receives the stale bitmap.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// UImageLoader - Class permettant l'affichage d'une image a partir d'une adresse URL
//
// Utilisation simple
// imageViewLoader = new UImageLoader(<context>);
// <strUrl> = <uPicture>.getPictURL();
// Bitmap bitmap = imageLoader.displayImage(<strUrl>, <your ImageView>, scaleBitmap, scaleDimension);

public class UImageLoader {

	/**
	 * Keyed weakly, so discarded views can be collected. The synchronized wrapper lets worker
	 * threads read the map while the UI thread writes it.
	 */
	private Map<ImageView,String> m_hmImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService m_executorService;
	private UFileCache m_fileCache;
	private Context m_context = null;
	private IOnImageLoadedListener m_onImageLoadedListener = null;


	public UImageLoader(Context context)
	{
		m_context = context;
		m_fileCache = new UFileCache(context);
		// Five threads cap how many loads run at once; further requests wait in the pool's queue.
		m_executorService = Executors.newFixedThreadPool(5);
	}
	 
	public UImageLoader(Context context, String szFileCacheDir)
	{
		m_context = context;
		m_fileCache = new UFileCache(context,szFileCacheDir);
		m_executorService = Executors.newFixedThreadPool(5);
	}


	// Insere le listener on dessous
	public void setOnImageLoadedListener( IOnImageLoadedListener imageLoadedListener )
	{
		m_onImageLoadedListener = imageLoadedListener;
	}
	
	// Permet de mettre une image dans une imageView 
	// url = adresse de l'image 
	// Retourne un bitmap de l'image
	public Bitmap displayImage( String url, ImageView imageView, boolean bScaleBitmap, Point scaleDimension )
	{
		// Recorded before any loading, so an earlier task still queued for this view with another
		// URL sees the mismatch and drops its result.
		m_hmImageViews.put(imageView, url);
		
		// Only the file cache is read on the caller's thread. When it has no image the request is
		// queued, and the worker tries cache then network.
		Bitmap bitmap = decodeFile(m_fileCache.getFile(url), bScaleBitmap, scaleDimension);
		if(bitmap != null)
		{
			if(m_onImageLoadedListener != null)
				m_onImageLoadedListener.onImageLoaded(url,bitmap);
			imageView.setImageBitmap(bitmap);
		}
		else
			queuePhoto(url, imageView, bScaleBitmap, scaleDimension);
		
		// Null when the image was not cached yet; the view is then filled later by the worker, not
		// through this return value.
		return bitmap;
	}
	
	private void queuePhoto(String url, ImageView imageView, boolean bScaleBitmap, Point scaleDimension)
	{
		UPhotoToLoad p = new UPhotoToLoad(url, imageView, bScaleBitmap, scaleDimension, m_onImageLoadedListener);
		m_executorService.submit(new UPhotosLoader(p));
	}

	public File getBitmapFile( String url )
	{
		return m_fileCache.getFile(url);
	}

	public Bitmap getBitmap( String url, boolean bScaleBitmap, Point scaleDimension )
	{
		// The cache file is also the download target: a fetched image is written there and then
		// decoded from disk like a cache hit.
		File f = m_fileCache.getFile(url);
		
		//from file cache
	    Bitmap b = decodeFile(f,bScaleBitmap,scaleDimension);
	    if(b != null)
	        return b;

	    //from web
	    Bitmap bitmap = null;
	    InputStream is = null;
	    OutputStream os = null;
	    HttpURLConnection connection = null;
	    try {
	        URL imageUrl = new URL(url);
	        connection = (HttpURLConnection) imageUrl.openConnection();
	        connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
	        connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
	        connection.setInstanceFollowRedirects(true);
	        is = connection.getInputStream();
	        // Opened only once the connection has yielded a stream, so a request that throws in
	        // getInputStream never creates or truncates the cache file.
	        os = new FileOutputStream(f);
	        UImageUtils.CopyStream(is, os);
	        bitmap = decodeFile(f,bScaleBitmap,scaleDimension);
	        
	    } catch (Throwable ex) {
	    	ex.printStackTrace();
		}

	    finally
	    {
           if (is != null) { 
               try { is.close(); } catch (Exception e) {} 
           }
           if (os != null) { 
               try { os.close(); } catch (Exception e) {} 
           }
           if (connection != null) connection.disconnect();
	    }
	    return bitmap;
	}

	// Decode l'image a partir du fichier cache
	private Bitmap decodeFile(File f, boolean bScaleBitmap, Point scaleDimension)
	{
		// Each stream opened on the file is closed once read
		InputStream is = null;
		// A missing cache file makes FileInputStream throw FileNotFoundException, caught below, so
		// a cache miss simply returns null.
		try
		{
			// Without bScaleBitmap the image is still reduced: a bounds-only pass reads its size,
			// then it is decoded with a power-of-two inSampleSize.
			if( !bScaleBitmap )
			{
				// Lecture de la dimension de l'image 
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				is = new FileInputStream(f);
				BitmapFactory.decodeStream(is,null,o);
				is.close();

				// Calcul du facteur d'echelle neccessaire 
				int REQUIRED_SIZE = Math.min(UImageUtils.s_nTHUMBW,UImageUtils.s_nTHUMBW);
				int width_tmp=o.outWidth, height_tmp=o.outHeight;
				int scale=1;
				// Halves while both halves stay at least 84; for 1000x600: 500x300 gives scale 2,
				// 250x150 gives scale 4, then 150/2=75 stops it, so scale is 4. A failed bounds
				// pass leaves -1 sizes and scale 1.
				while(true)
				{
					if (width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) break;
					width_tmp/=2;	// Decode avec une echelle inSampleSize 
					height_tmp/=2;
					scale*=2;
				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize=scale;
				is = new FileInputStream(f);
				return BitmapFactory.decodeStream(is,null,o2);
			}
			else
			{
				is = new FileInputStream(f);
				Bitmap b = BitmapFactory.decodeStream(is,null,null);
				if (b != null)
				{
					Bitmap bmp = b;
					// A non-null size with any non-positive component, such as (-1,-1), keeps the
					// decoded image at full size.
					if( scaleDimension != null )
					{
						if(scaleDimension.x > 0 && scaleDimension.y > 0 )
							bmp = Bitmap.createScaledBitmap(b,scaleDimension.x,scaleDimension.y, false);
					}
					else
					{
						// With no size given, the image is fitted, keeping its aspect ratio,
						// inside the 84x68 thumbnail box times the density ratio.
						bmp = UImageUtils.bltScaleBitmap( b, (int)(UImageUtils.s_nTHUMBW*UApplication.s_dSCREENMEDIUMDENSITYRATIO), (int)(UImageUtils.s_nTHUMBH*UApplication.s_dSCREENMEDIUMDENSITYRATIO) );
					}
					return bmp;
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if (is != null) {
				try { is.close(); } catch (Exception e) {}
			}
		}
		
		return null;
	}

	/**
	 * True when the view has no recorded URL or a different one, meaning it was given another
	 * image after this task was queued; a null task counts as not reused.
	 */
	boolean imageViewReused(UPhotoToLoad photoToLoad)
	{
		if( photoToLoad != null )
		{
			String tag = m_hmImageViews.get(photoToLoad.getImageView());
			if(tag == null || !tag.equals(photoToLoad.getUrl()))
				return true;
		}
		return false;
	}
	
	// Task for the queue
	private class UPhotoToLoad
	{
		private boolean m_bScaleBitmap = false;
		private Point m_scaleDimension = null;
		/**
		 * Captured at queueing time, so a listener set later is not used by tasks already queued.
		 */
		private IOnImageLoadedListener m_onImageLoadedListener = null;
		private String m_szUrl;
		private ImageView m_imageView;

		public UPhotoToLoad(String szUrl, ImageView imageView, boolean bScaleBitmap, Point scaleDimension, IOnImageLoadedListener imageLoadedListener )
		{
			m_szUrl = szUrl;
			m_imageView = imageView;
			m_bScaleBitmap = bScaleBitmap;
			m_scaleDimension = scaleDimension;
			m_onImageLoadedListener = imageLoadedListener;
		}
		
		public String getUrl()
		{
			return m_szUrl;
		}
		public ImageView getImageView()
		{
			return m_imageView;
		}

		/**
		 * Touches the view, so it must run on the UI thread; only UBitmapDisplayer calls it,
		 * through runOnUiThread.
		 */
		public void setImageBitmap(Bitmap bitmap)
		{
			if(m_onImageLoadedListener != null)
				m_onImageLoadedListener.onImageLoaded(m_szUrl, bitmap);
			m_imageView.setImageBitmap(bitmap);
		}

		public Context getContext()
		{
			return m_context;
		}

		public boolean getScaleBitmap()
		{
			return m_bScaleBitmap;
		}

		public Point getScaleDimension()
		{
			return m_scaleDimension;
		}
	}

	// Permet de charger la photo en tache de fond
	private class UPhotosLoader implements Runnable
	{
		private UPhotoToLoad m_photoToLoad;

		UPhotosLoader(UPhotoToLoad photoToLoad)
		{
			m_photoToLoad = photoToLoad;
		}
		
		@Override
		public void run()
		{
			// Skips the download when the view was reassigned while this task waited in the queue.
			if(imageViewReused(m_photoToLoad))
				return;
			Bitmap bmp = getBitmap(m_photoToLoad.getUrl(), m_photoToLoad.getScaleBitmap(), m_photoToLoad.getScaleDimension());
			
			// Checked again because the download may have taken long enough for the view to be
			// reassigned.
			if(imageViewReused(m_photoToLoad))
				return;
			UBitmapDisplayer bd = new UBitmapDisplayer( bmp, m_photoToLoad);
			
			// Queued loads reach the screen only if the loader was built with an Activity context;
			// otherwise this cast throws inside the pool thread.
			Activity a = (Activity)m_photoToLoad.getContext();
			a.runOnUiThread(bd);
		}
	}
	
	//Affichage de la photo
	private class UBitmapDisplayer implements Runnable
	{
		private Bitmap m_bitmap;
		private UPhotoToLoad m_photoToLoad;

		public UBitmapDisplayer(Bitmap bitmap, UPhotoToLoad photoToLoad)
		{
			m_bitmap = bitmap;
			m_photoToLoad = photoToLoad;
		}
		
		public void run()
		{
			// A displayImage call may have run between posting and running this, so the check is
			// repeated on the UI thread. A null bitmap leaves the view unchanged.
			if(imageViewReused(m_photoToLoad))
				return;
			if(m_bitmap != null)
				m_photoToLoad.setImageBitmap(m_bitmap);
		}
	}

	/**
	 * Only the file cache is cleared; recorded view URLs and queued tasks are left as they are.
	 */
	public void clearCache() {
		m_fileCache.clear();
	}

}
