package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class UFileCache
{
	private File m_cacheDir;

	public UFileCache(Context context)
	{
		getFileCache(context, null);
	}
	
	public UFileCache(Context context, String szCacheDir)
	{
		getFileCache(context, szCacheDir);
	}
	
	public void getFileCache(Context context, String szCacheDir)
	{
		String szPack = context.getPackageName();
		
		//Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// With external storage mounted, the path is <external>/<package>/<dir, or
			// MVSImagesCache>. Otherwise the internal cache dir is used and szCacheDir is ignored.
			String szCacheName = szPack + "/";
			
			if ((null != szCacheDir) && (0 < szCacheDir.length())) {
				szCacheName += szCacheDir;
			}
			else {
				// use default cache dir name.
				szCacheName += "MVSImagesCache";
			}
			
			m_cacheDir = new File(Environment.getExternalStorageDirectory(), szCacheName);
		}
		else {
			m_cacheDir = context.getCacheDir();
		}
        if (!m_cacheDir.exists()) {
        	// The result of mkdirs() is not checked.
        	m_cacheDir.mkdirs();
        }
	}

	/**
	 * Read cache file for this image URL.
	 * @param url : url of the image from Internet or other.
	 * @return default destination cache file.
	 */
	public File getFile(String url)
	{
		// return destination file.
		String filename = String.valueOf(url.hashCode());
		// The file name is the decimal hashCode of the URL and may be negative, e.g. "-1402339".
		// Two URLs with the same hash map to the same file.
		File f = new File(m_cacheDir, filename);
		return f;
	}

	/**
	 * Clear the local cache.
	 */
	public void clear()
	{
		clear(m_cacheDir);
	}
	
	/**
	 * Deletes the folder's contents recursively and keeps the folder itself. A null or unlistable
	 * folder does nothing.
	 */
	public static void clear(File folder)
	{
		if (null != folder) {
			File[] files = folder.listFiles();
			if(files == null) {
				return;
			}
			for(File f:files)
			{
				if(f.isDirectory()) {
					clear(f);
				}
				f.delete();
			}
		}
	}
	
	/**
	 * Get the cache folder.
	 * @return cache folder.
	 */
	public File getFolder()
	{
		return m_cacheDir;
	}

}
