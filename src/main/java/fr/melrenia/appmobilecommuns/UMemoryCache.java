package fr.melrenia.appmobilecommuns;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//**************************************************************************************************
/// Cache mémoire des images
//**************************************************************************************************
public class UMemoryCache
{
//---------------------------------------------------------Variables membres
	
// Membres
private Map<String, Bitmap>  m_hmCache;                // Cache d'images
/**
 * Running total in bytes, as counted by getSizeInBytes: row bytes times height. Example: 400-byte
 * rows and 100 rows give 40,000. Null bitmaps count as 0.
 */
private long                 m_lSize;                  // Taille
private long                 m_lLimit;                 // Limite

//-----------------------------------------------------------Construction

//**********************************************************************************************
/// Constructeur
//**********************************************************************************************
public UMemoryCache()
{
// Initialisations
    m_hmCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    m_lSize = 0;
    // Placeholder until setLimit below replaces it with a quarter of the maximum heap, e.g. 64 MB
    // for a 256 MB heap.
    m_lLimit = 1000000;

// Récupération de la taille disponible pour le cache
    final long lSizeAvailable = Runtime.getRuntime().maxMemory();

// Mémorisation de la limite du cache
    setLimit(lSizeAvailable/4);
}

//**********************************************************************************************
/// Initialisation de la limite
//**********************************************************************************************
public void setLimit(long lNewLimit)
{
    // Lowering the limit evicts nothing by itself; it is enforced on the next put.
    m_lLimit = lNewLimit;
}

//**********************************************************************************************
/// Récupération d'une image du cache
//**********************************************************************************************
public Bitmap get(String szID)
{
// Récupération de l'image demandée
    Bitmap bmpRet = null;
	
    try
    {
		// Returns null for an unknown ID. The map is access-ordered, so a successful get marks the
		// entry as most recently used.
		if (m_hmCache.containsKey(szID) == true) bmpRet = m_hmCache.get(szID);
    }
    catch(NullPointerException ex)
    {
        ex.printStackTrace();
    }
    
// Retour au programme appelant
    return bmpRet;
}

//**********************************************************************************************
/// Enregistrement d'une image dans le cache
//**********************************************************************************************
public void put(String szID, Bitmap bmpImage)
{
// Traitement dans un bloc try-catch
    try
    {
	// Recherche si l'entrée existe déjà
		if (m_hmCache.containsKey(szID))
            m_lSize -= getSizeInBytes(m_hmCache.get(szID));
		
	// Enregistrement de l'image
		m_hmCache.put(szID, bmpImage);
		
	// Mise à jour de la taille
		m_lSize += getSizeInBytes(bmpImage);
		
	// Destruction des éléments les plus anciens si cela s'avère nécessaire
		checkSize();
    }
    catch(Throwable th)
    {
        // Any error, including one from eviction, is printed and swallowed; the caller cannot tell
        // whether the image was stored.
        th.printStackTrace();
    }
}

//**********************************************************************************************
/// Contrôle de la taille du cache
//**********************************************************************************************
private void checkSize()
{
	// Eviction runs only after a put takes the total over the limit.
	if (m_lSize > m_lLimit)
	{
	// Parcours de la liste des entrées pour les supprimer
		Iterator<Map.Entry<String, Bitmap>> iter = m_hmCache.entrySet().iterator();	//Least Recently Used
		
		// With access ordering, iteration starts at the least recently used entry. Entries are
		// removed until the total is back within the limit. A single bitmap larger than the limit
		// empties the whole cache, itself included, since it is the newest entry.
		while (iter.hasNext())
		{
		// Mise à jour de la taille du cache
			Map.Entry<String, Bitmap> entry = iter.next();
			m_lSize -= getSizeInBytes(entry.getValue());
		// Suppression de l'entrée dans le cache
			iter.remove();
		// Contrôle de la restauration de la taille acceptable
			if (m_lSize <= m_lLimit) break;
		}
	}
}

//**********************************************************************************************
/// Remise à zéro du cache
//**********************************************************************************************
public void clear()
{
// Traitement dans un bloc try-catch
    try
    {
        m_hmCache.clear();
        // The total is reset along with the map so both describe an empty cache.
        m_lSize = 0;
    }
    catch(NullPointerException ex)
    {
        ex.printStackTrace();
    }
}

//**********************************************************************************************
/// Récupération de la taille d'un bitmap
//**********************************************************************************************
long getSizeInBytes(Bitmap bitmap)
{
// Initialisations
    long lRet = 0;

// Traitement dans le cas où le bitmap est valide
    if (bitmap != null) lRet = bitmap.getRowBytes() * bitmap.getHeight();
	
// Retour au programme appelant
    return lRet;
}
}
