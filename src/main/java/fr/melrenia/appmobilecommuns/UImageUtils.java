/*
 * Static bitmap helpers: fit an image inside a box while keeping its aspect ratio, optionally draw
 * it under a frame bitmap, and copy one stream into another.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.InputStream;
import java.io.OutputStream;

public class UImageUtils {

	/**
	 * Base thumbnail size in pixels; callers multiply it by a density ratio.
	 */
	public static final int s_nTHUMBW = 84, s_nTHUMBH = 68;		// Dimension de base des vignettes

	public static Bitmap bltScaleBitmap( Bitmap bmBitmap, int nW, int nH )
	{
		if( bmBitmap == null )
			return null;
		int nImageW = bmBitmap.getWidth();
		int nImageH = bmBitmap.getHeight();
		// The box is first clamped to the image size, so an image is never enlarged.
		int nThumbW = Math.min(nW,nImageW);
		int nThumbH = Math.min(nH,nImageH);
		double dThumbRatio = (double)nThumbW/(double)nThumbH;
		double dImageRatio = (double)nImageW/(double)nImageH;
		// For a 400x200 image in an 84x68 box the box ratio 1.24 is below the image ratio 2.0, so
		// the height becomes 84/2.0 = 42, giving 84x42.
		if( dThumbRatio < dImageRatio )
			nThumbH = (int)(nThumbW/dImageRatio);
		else
			nThumbW = (int)(nThumbH*dImageRatio);
		Bitmap bmFinale = Bitmap.createScaledBitmap(bmBitmap, nThumbW, nThumbH, false);
		return bmFinale;
	}

	public static Bitmap bltFrameBitmap( Bitmap bmBitmap, Bitmap bmAround, int nW, int nH )
	{
		if( bmBitmap == null )
			return null;
		int nImageW = bmBitmap.getWidth();
		int nImageH = bmBitmap.getHeight();
		int nThumbW = Math.min(nW,nImageW);
		int nThumbH = Math.min(nH,nImageH);
		double dThumbRatio = (double)nThumbW/(double)nThumbH;
		double dImageRatio = (double)nImageW/(double)nImageH;
		if( dThumbRatio < dImageRatio )
			nThumbH = (int)(nThumbW/dImageRatio);
		else
			nThumbW = (int)(nThumbH*dImageRatio);
		Bitmap bmFinale = Bitmap.createScaledBitmap(bmBitmap, nThumbW, nThumbH, false);

		if( bmAround != null )
		{
			// Construction d'une matrice de transformation
			nImageW = bmAround.getWidth();
			nImageH = bmAround.getHeight();
			
			Bitmap.Config c = bmAround.getConfig();
			if(c == null)
				c = Bitmap.Config.ARGB_8888;
			// The result takes the frame's size, and ARGB_8888 is used when the frame reports no
			// config.
			Bitmap temp = Bitmap.createBitmap(nImageW, nImageH, c);
			Canvas canvas = new Canvas(temp);

			Matrix m = new Matrix();
			// Offsets centre the scaled image in the nW x nH box: an 84x42 image in an 84x68 box
			// is drawn at (0, 13).
			float fW = (float)((nW - nThumbW)/2.0d);
			float fH = (float)((nH - nThumbH)/2.0d);
			m.setTranslate(fW, fH);
			canvas.drawBitmap(bmFinale, m, null);

			Matrix nul = new Matrix();
			// Drawn after the image with an identity matrix, so the frame covers it and the image
			// shows only through the frame's transparent areas.
			canvas.drawBitmap(bmAround, nul, null);
			
			return temp;
		}		
		return bmFinale;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. An exception ends the copy without being
	 * rethrown, and closing both streams is left to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) 
	{    
	    final int buffer_size=1024;
	    try
	    {
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	          {
	              int count=is.read(bytes, 0, buffer_size);
	              if(count==-1)
	                  break;
	              os.write(bytes, 0, count);
	          }
	    }
	    catch(Exception ex){}
	}
}
