package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

//**************************************************************************************************
/// Gestion liste d'items
//**************************************************************************************************
public class UItemAdapter extends ArrayAdapter<UItem>
{
//---------------------------------------------------------Variables membres

// Membres
private ArrayList<UItem>       m_arItems;
private UStyle                 m_uStyleEntete;
private ArrayList<UStyleHolder> m_arStyles;
private ArrayList<UStyle> m_arStyleSheets;
private Bitmap m_defaultThumb;
private Bitmap m_defaultPicto;
private Context m_context;
private float  m_fFontDisplayRatio;
private UImageLoader m_imageLoaderThumb;
private UImageLoader m_imageLoaderPicto;
private String[] m_aszURLEntities;
private boolean m_bUseCheckBoxInOptions;

//-----------------------------------------------------------Construction

//**********************************************************************************************
/// Constructeur
//**********************************************************************************************
public UItemAdapter(Context context, int textViewResourceId, ArrayList<UItem> items)
{
    super(context, textViewResourceId, items);
    
    m_defaultThumb = null;
    m_defaultPicto = null;

    m_context = context;

    m_fFontDisplayRatio = 1.0f;
    
    // Same list object as the one given to the base adapter; getView reads items from it directly,
    // and clear() empties it through both.
    m_arItems = items;
    m_uStyleEntete = null;
    m_arStyles = null;
    m_arStyleSheets = null;
    // Thumbnails and pictos each get their own loader. Only the thumbnail loader is given the
    // image-loaded listener below.
    m_imageLoaderThumb = new UImageLoader(m_context);
    m_imageLoaderPicto = new UImageLoader(m_context);
    m_aszURLEntities = null;
    m_bUseCheckBoxInOptions = false;
}

//**********************************************************************************************
// Définition des icônes par défaut
//**********************************************************************************************
public void setIcons(Bitmap thumbnail, Bitmap picto)
{
    m_defaultThumb = thumbnail;
    m_defaultPicto = picto;
}

//**********************************************************************************************
// Définition des styles
//**********************************************************************************************
public void setStyles(UStyle uStyleEntete, ArrayList<UStyleHolder> arStyles, float fScreenDensityRatio)
{
    m_uStyleEntete = uStyleEntete;
    m_arStyles = arStyles;
    
    // Only densities above 1 change the ratio; otherwise the previous value stays. Example: a
    // ratio of 2.0 gives (10 + 2.0) / 10 = 1.2. setStyleSheets uses the same formula, so whichever
    // setter runs last decides.
    if (fScreenDensityRatio > 1.0f) m_fFontDisplayRatio = (10.0f + fScreenDensityRatio) / 10.0f;
}

//**********************************************************************************************
// Définition des style-sheets
//**********************************************************************************************
public void setStyleSheets(ArrayList<UStyle> arStyleSheets, float fScreenDensityRatio)
{
    m_arStyleSheets = arStyleSheets;
    
    // Same formula as in setStyles: a ratio of 1.5 gives 1.15.
    if (fScreenDensityRatio > 1.0f) m_fFontDisplayRatio = (10.0f + fScreenDensityRatio) / 10.0f;
}

//**********************************************************************************************
// Récupération de la liste des URL des pictos remplaçables
//**********************************************************************************************
public String[] getURLEntities()
{
    return m_aszURLEntities;
}

//**********************************************************************************************
// Définition des URL des pictos remplaçables
//**********************************************************************************************
public void setURLEntities(String[] aszURLEntities)
{
    m_aszURLEntities = aszURLEntities;
}

//**********************************************************************************************
// Définition de l'appli qui a besoin d'être notifiée quand la ou les images sont chargées
//**********************************************************************************************
public void setOnImageLoadedListener(IOnImageLoadedListener l)
{
    // The picto loader is left without this listener.
    if (m_imageLoaderThumb != null ) m_imageLoaderThumb.setOnImageLoadedListener(l);
}

//**********************************************************************************************
// Récupération du chargeur d'icône(s)
//**********************************************************************************************
public UImageLoader getImageLoaderThumb()
{
    return m_imageLoaderThumb;
}

//**********************************************************************************************
// Récupération du chargeur de picto(s)
//**********************************************************************************************
public UImageLoader getImageLoaderPicto()
{
    return m_imageLoaderPicto;
}

//**********************************************************************************************
// Mise à jour du flag qui indique l'usage des checkbox dans la liste des options
//**********************************************************************************************
public void mustUseCheckBoxInOptions(boolean bValue)
{
    m_bUseCheckBoxInOptions = bValue;
}

//**********************************************************************************************
// Accesseur du flag qui indique l'usage des checkbox dans la liste des options
//**********************************************************************************************
public boolean useCheckBoxInOptions()
{
    return m_bUseCheckBoxInOptions;
}

//----------------------------------------------Gestion de la vue de la liste

//**********************************************************************************************
/// Rafraichissement d'un item en fonction de sa nature
///
/// @param int        iPos              Position de l'item dans la liste
/// @param View       convertView       Vue d'origine
/// @param ViewGroup  parent            Groupe donnateur de la vue
/// @return View      view              Nouvelle vue
//**********************************************************************************************
@Override
public View getView(final int iPos, View convertView, final ViewGroup parent)
{
// Vérification préliminaire des arguments
	if (m_arItems == null) return convertView;
	
	final int iSize = m_arItems.size();
	// An empty list or an out-of-range position returns convertView untouched, possibly null,
	// instead of throwing. Example: with 3 items, only positions 0 to 2 pass.
	if ((iSize == 0) || (iPos < 0) || (iPos > iSize - 1)) return convertView;

// Pointage sur l'item
	final UItem uItem = m_arItems.get(iPos);
	// A null entry in the list is also answered with convertView.
	if (uItem == null) return convertView;

// Récupération de la vue déjà associée à l'item
	View view = uItem.getView();

// Récupération du type de l'item
	final int iTL = uItem.getTL();
	
// Création initiale de la vue?
	if ((view == null) && (m_context != null))
	{
			
	// Détermination de la ressource de base à utiliser
		final LayoutInflater vi = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A view is inflated only when the item has none yet; convertView is never reused for
		// another item. Android items default to the date row, but a listing item always takes the
		// section layout. From 10000 up, the checkbox row applies only to 10000 with the option on
		// and wins over left-handed. The left-handed row applies only to 10000 and 10001; other
		// codes use list_item_a000.
		int iRes = R.layout.list_row_1;
		if (uItem.isAndroid() == true) iRes = R.layout.list_row_date;
		
	// Traitement d'une liste ou d'un titre
		if (uItem.isListing() == true)
			iRes = R.layout.list_section;
		else
		{
		// Item non Android
			if (uItem.isAndroid() == false)
			{
			// Affichage d'un item de liste de base
				if (UItem.s_nLIST_ITEM_10000 <= iTL)
				{
				// Checkbox ou étiquettes à gauche?
					if ((m_bUseCheckBoxInOptions == true) && (UItem.s_nLIST_ITEM_10000 == iTL))
						iRes = R.layout.list_row_10300;
					else if ((uItem.isLeftHanded() == true) && ((UItem.s_nLIST_ITEM_10000 == iTL) || (UItem.s_nLIST_ITEM_10001 == iTL)))
                        iRes = R.layout.list_item_a000_g;
                    else
					    iRes = R.layout.list_item_a000;
				}
				else
				{
					// Codes not listed here fall back to list_row_1. Codes 10000 and above never
					// reach this switch.
					switch (iTL)
					{
						case UItem.s_nLIST_ITEM_0:
							iRes = R.layout.list_row_0;
							break;
						case UItem.s_nLIST_ITEM_2:
							iRes = R.layout.list_row_2;
							break;
						case UItem.s_nLIST_ITEM_60:
							iRes = R.layout.list_row_60;
							break;
						case UItem.s_nLIST_ITEM_110:
							iRes = R.layout.list_row_110;
							break;
						case UItem.s_nLIST_ITEM_111:
							iRes = R.layout.list_row_111;
							break;
						case UItem.s_nLIST_ITEM_112:
							iRes = R.layout.list_row_112;
							break;
						case UItem.s_nLIST_ITEM_120:
							iRes = R.layout.list_row_120;
							break;
						default:
							iRes = R.layout.list_row_1;
							break;
					}
				}
			}
		}
			
	// Récupération des styles éventuels
		if (m_arStyleSheets != null) uItem.setStyleSheets(m_arStyleSheets);
		
	// Mode simple
		if (UItem.s_nLIST_ITEM_10000 <= iTL)
		{
		// Récupération des éléments URL susceptibles d'être remplacés pour les pictogrammes
			uItem.setURLEntities(m_aszURLEntities);
			
		// Création d'une vue spécifique
			view = vi.inflate(iRes, null);

        // Activations à gérer?
            if ((m_bUseCheckBoxInOptions == true) && (UItem.s_nLIST_ITEM_10000 == iTL))
                uItem.mustUseCheckBoxInOptions(m_bUseCheckBoxInOptions);

		// Instanciation des contrôles
			if (view instanceof ViewGroup)
			{
				final ViewGroup layout = (ViewGroup)(view);
				// The item builds its own controls into the inflated group with the thumbnail
				// loader. URL entities and the checkbox flag are handed to it first. This branch
				// does not store the view with setView, unlike the branch below.
				uItem.inflateControls(m_context, layout, m_imageLoaderThumb);
			}
		}
		else
		{
		// Gestion d'un item de liste de base
			view = vi.inflate(iRes, null);

		// Enregistrement de la vue dans l'item
			uItem.setView(view);
		}
			
		if ((uItem.isListing() == false) && (uItem.isAndroid() == true))
		{
		}
	}
	
// Style par défaut
    UStyle uStyleFondItem = null;
    UStyle uStyleListeTitre = null;
    UStyle uStyleListeSousTitre = null;
    UStyle uStyleListeDescription = null;
    UStyle uStyleListeDate = null;
    UStyle uStyleBase = null;
    
// Récupération du nom du style de l'item
    String szStyle = uItem.getStyleName();

// Récupération des infos de style à appliquer
    if (m_arStyles != null)
    {
        // A named style uses the first holder whose name matches exactly, case included. If none
        // matches, every style stays null and the fixed defaults below apply. Holder 0 serves only
        // items with no style name.
        final int iSize2 = m_arStyles.size();
        
    // Recherche du style déclaré pour l'item
        if ((szStyle != null) && (szStyle.length() != 0))
        {
            for (int iPos2 = 0 ; iPos2 < iSize2 ; ++iPos2)
            {
                final UStyleHolder pStyleHolder = m_arStyles.get(iPos2);
                if (pStyleHolder != null)
                {
                    final String szLoop = pStyleHolder.getName();
                    if ((szLoop != null) && (szLoop.length() > 0))
                    {
                        if (szLoop.compareTo(szStyle) == 0)
                        {
                            uStyleFondItem = pStyleHolder.getStyleFondItem();
                            uStyleListeTitre = pStyleHolder.getStyleListeTitre();
                            uStyleListeSousTitre = pStyleHolder.getStyleListeSousTitre();
                            uStyleListeDescription = pStyleHolder.getStyleListeDescription();
                            uStyleListeDate = pStyleHolder.getStyleListeDate();
                            uStyleBase = pStyleHolder.getStyleBase();
                            break;
                        }
                    }
                }
            }
        }
    // Récupération du style de défaut
        else if (iSize2 > 0)
        {
            final UStyleHolder pStyleHolder = m_arStyles.get(0);
            if (pStyleHolder != null)
            {
                 uStyleFondItem = pStyleHolder.getStyleFondItem();
                 uStyleListeTitre = pStyleHolder.getStyleListeTitre();
                 uStyleListeSousTitre = pStyleHolder.getStyleListeSousTitre();
                 uStyleListeDescription = pStyleHolder.getStyleListeDescription();
                 uStyleListeDate = pStyleHolder.getStyleListeDate();
                 uStyleBase = pStyleHolder.getStyleBase();
            }
        }
    }

// Couleur de fond
	int iBO = 0xfff8f8f8;
    // Priority: a dragged item is red, then the style's back color, then alternating rows. Even
    // positions get iBO and odd ones iWO, so position 3 is white.
    int iWO = 0xffffffff;
	
// Item en cours de déplacement?
    if (uItem.isDragging() == true)
		view.setBackgroundColor(0xffff0000);
// Récupération de la couleur de fond de l'item
    else if (uStyleFondItem != null)
        view.setBackgroundColor(uStyleFondItem.getBackColor());
// Alternance des couleurs de fond
    else
        view.setBackgroundColor(iPos % 2 == 0 ? iBO : iWO);

// Récupération des infos complémentaires à afficher
	boolean bSTI = false;
	// Both stay false for listing and heading rows. Otherwise each is true only for a non-empty
	// subtitle or description.
	boolean bDES = false;

// Mise à jour du contenu d'un item de listing?
	if ((uItem.isListing() == true) || (uItem.isHeading() == true))
	{
	// Mise à jour du style
		final RelativeLayout ll = (RelativeLayout)view.findViewById(R.id.list_layout);
		// The inner layout is painted gray over the row background set above.
		if (ll != null) ll.setBackgroundColor(0xffc0c0c0);
        
    // Récupération de la font
        String szFontName;
        
	// Mise à jour du titre du listing
		final TextView lt = (TextView)view.findViewById(R.id.list_header_title);
		if (lt != null)
		{
        // Configuration de la font
            if (m_uStyleEntete != null)
            {
                szFontName = m_uStyleEntete.getFontName();
                // An empty or missing font name falls back to the default face. The style value is
                // passed both to create the face and to setTypeface. setTextSize takes the size in
                // sp. The same pattern repeats for every text below.
                final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, m_uStyleEntete.getTypeface())) : (Typeface.DEFAULT);
                lt.setTypeface(tyFace, m_uStyleEntete.getTypeface());
                lt.setTextSize(m_uStyleEntete.getFontSize());
                lt.setTextColor(m_uStyleEntete.getFontColor());
            }
        // Changement de titre
			if (uItem.isListing() == true)
				lt.setText(uItem.getSectionTitle());
			else if (uItem.isHeading() == true)
				lt.setText(uItem.getListTitle());
		}
	
	// Mise à jour du sous-titre du listing
		final TextView lc = (TextView)view.findViewById(R.id.list_header_counter);
		// The counter uses the same heading style as the title and shows the item's count as text.
		if (lc != null)
		{
        // Configuration de la font
            if (m_uStyleEntete != null)
            {
                szFontName = m_uStyleEntete.getFontName();
                final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, m_uStyleEntete.getTypeface())) : (Typeface.DEFAULT);
                lc.setTypeface(tyFace, m_uStyleEntete.getTypeface());
                lc.setTextSize(m_uStyleEntete.getFontSize());
                lc.setTextColor(m_uStyleEntete.getFontColor());
            }
		// Mise à jour du compteur
			lc.setText("" + uItem.getHC());
		}
	}
	else
	{
	// Récupération des textes pour les sous-titre et description
		final String szSTI = uItem.getListSTitle();
		final String szDES = uItem.getListDescription();
        
		if ((szSTI != null) && (szSTI.length() > 0)) bSTI = true;
		if ((szDES != null) && (szDES.length() > 0)) bDES = true;

    // Récupération de la font
        String szFontName;
	
    // Items de type 110 et 111
		if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111))
		{
        // Configuration de la font
            final TextView contentTitleText = (TextView)view.findViewById(R.id.list_content_title);
            // Only types 110 and 111 show a content title, styled with the base style.
            if (contentTitleText != null)
            {
                if (uStyleBase != null)
                {
                    szFontName = uStyleBase.getFontName();
                    final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleBase.getTypeface())) : (Typeface.DEFAULT);
                    contentTitleText.setTypeface(tyFace, uStyleBase.getTypeface());
                    contentTitleText.setTextSize(uStyleBase.getFontSize());
                    contentTitleText.setTextColor(uStyleBase.getFontColor());
                }
                contentTitleText.setText(uItem.getContentTitle());
            }
        }
        
	// Pointage sur le texte à mettre à jour
		TextView titleText = null;
		
        // Types 110, 111, 112 and 120 always put the title in list_complex_title. Other types use
        // it only for Android items or when both subtitle and description exist; otherwise the
        // title goes into the caption view. Example: a subtitle without a description puts the
        // title in the caption view and the subtitle in the description view.
        if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111) || (iTL == UItem.s_nLIST_ITEM_112) || (iTL == UItem.s_nLIST_ITEM_120))
			titleText = (TextView)view.findViewById(R.id.list_complex_title);
		else
			titleText = (TextView)view.findViewById(((bSTI == true) && (bDES == true)) || (uItem.isAndroid() == true) ? (R.id.list_complex_title) : (R.id.list_complex_caption));
		
	// Pointage sur le sous-titre à mettre à jour
		TextView captionText = null;
        
        // Outside 110 to 112, with no subtitle, no caption view is filled and the subtitle is not
        // shown.
        if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111) || (iTL == UItem.s_nLIST_ITEM_112))
			captionText = (TextView)view.findViewById(R.id.list_complex_caption);
		else if ((bSTI == true) && (bDES == true))
			captionText = (TextView)view.findViewById(R.id.list_complex_caption);
		else if (bSTI == true)
			captionText = (TextView)view.findViewById(R.id.list_complex_description);

	// Pointage sur la description à mettre à jour
		TextView descriptionText = null;
		
		// Android items show their date string in the date view. Other items fill the description
		// view only when a description exists.
		if (uItem.isAndroid() == true)
			descriptionText = (TextView)view.findViewById(R.id.date);
		else if (bDES == true)
			descriptionText = (TextView)view.findViewById(R.id.list_complex_description);

	// Mise à jour du titre
		if (titleText != null)
		{
        // Configuration de la font
            if (uStyleListeTitre != null)
            {
                szFontName = uStyleListeTitre.getFontName();
                final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeTitre.getTypeface())) : (Typeface.DEFAULT);
				// Type 120 keeps the typeface from its layout; only size and color are applied.
				if (UItem.s_nLIST_ITEM_120 != iTL) titleText.setTypeface(tyFace, uStyleListeTitre.getTypeface());
                titleText.setTextSize(uStyleListeTitre.getFontSize());
                titleText.setTextColor(uStyleListeTitre.getFontColor());
            }
            
            titleText.setText(uItem.getListTitle());
            
            // Without a description, the title may use up to two lines.
            if (bDES == false) titleText.setMaxLines(2);
		}
	
	// Mise à jour du sous-titre
		if (captionText != null)
		{
        // Configuration de la font
                if (uStyleListeSousTitre != null)
                {
                    szFontName = uStyleListeSousTitre.getFontName();
					final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeSousTitre.getTypeface())) : (Typeface.DEFAULT);
					// Same typeface rule for type 120 as for the title.
					if (UItem.s_nLIST_ITEM_120 != iTL) captionText.setTypeface(tyFace, uStyleListeSousTitre.getTypeface());
                    captionText.setTextSize(uStyleListeSousTitre.getFontSize());
                    captionText.setTextColor(uStyleListeSousTitre.getFontColor());
                }

            captionText.setText(uItem.getListSTitle());
		}
    // Mise à jour de la description
        if (descriptionText != null)
        {
            // Android items take the date style. Other items prefer the description style and fall
            // back to the date style. An Android item without a date style gets no font change.
            if ((uStyleListeDate != null) && (uItem.isAndroid() == true))
            {
                szFontName = uStyleListeDate.getFontName();
                final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeDate.getTypeface())) : (Typeface.DEFAULT);
                descriptionText.setTypeface(tyFace, uStyleListeDate.getTypeface());
                descriptionText.setTextSize(uStyleListeDate.getFontSize());
                descriptionText.setTextColor(uStyleListeDate.getFontColor());
            }
            else if (uItem.isAndroid() == false)
            {
            // Configuration de la font
                if (uStyleListeDescription != null)
                {
                    szFontName = uStyleListeDescription.getFontName();
                    final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeDescription.getTypeface())) : (Typeface.DEFAULT);
					if (UItem.s_nLIST_ITEM_120 != iTL) descriptionText.setTypeface(tyFace, uStyleListeDescription.getTypeface());
                    descriptionText.setTextSize(uStyleListeDescription.getFontSize());
                    descriptionText.setTextColor(uStyleListeDescription.getFontColor());
                }
                else if (uStyleListeDate != null)
                {
                    szFontName = uStyleListeDate.getFontName();
                    final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeDate.getTypeface())) : (Typeface.DEFAULT);
                    descriptionText.setTypeface(tyFace, uStyleListeDate.getTypeface());
                    descriptionText.setTextSize(uStyleListeDate.getFontSize());
                    descriptionText.setTextColor(uStyleListeDate.getFontColor());
                }
            }

            if (uItem.isAndroid() == true)
                descriptionText.setText(uItem.getDateString());
            else
                descriptionText.setText(uItem.getListDescription());
        }
	// Gestion spécifique des items de type 110, 111 et 112
		if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111) || (iTL == UItem.s_nLIST_ITEM_112))
		{
        // Mise à jour de la date
			final TextView dateText = (TextView)view.findViewById(R.id.date);
			
			// Types 110 to 112 also fill the date view, using the date style.
			if (dateText != null)
			{
            // Configuration de la font
                if (uStyleListeDate != null)
                {
                    szFontName = uStyleListeDate.getFontName();
                    final Typeface tyFace = (szFontName != null) && (szFontName.length() > 0) ? (Typeface.create(szFontName, uStyleListeDate.getTypeface())) : (Typeface.DEFAULT);
                    dateText.setTypeface(tyFace, uStyleListeDate.getTypeface());
                    dateText.setTextSize(uStyleListeDate.getFontSize());
                    dateText.setTextColor(uStyleListeDate.getFontColor());
                }
				dateText.setText(uItem.getDateString());
			}
		}
		else if (uItem.isAndroid() == false)
		{
		// Récupèration de la zone estampille
			final LinearLayout dateLayout = (LinearLayout)(view.findViewById(R.id.date_layout));
			// Other non-Android items hide the date area entirely. Android items keep it for the
			// date shown above.
			if (dateLayout != null) dateLayout.setVisibility(View.GONE);
		}

    // Mise à l'échelle souhaitée pour l'icône?
		boolean bThumb = (uItem.getTL() == UItem.s_nLIST_ITEM_0) || (UItem.s_nLIST_ITEM_1 == uItem.getTL()) || (UItem.s_nLIST_ITEM_2 == uItem.getTL()) ? (true) : (false);

	// Mise à jour de l'icône
	    final ImageView iv = (ImageView)(view.findViewById(R.id.icon));
	    // A thumbnail already held by the item is shown directly. Otherwise it is loaded from the
	    // picture URL, or the default thumbnail is used when the URL is empty. With neither, the
	    // view keeps its current image.
	    if (iv != null)
	    {
        // Récupération de la couleur de fond de l'item
            if (uStyleFondItem != null)
                iv.setBackgroundColor(uStyleFondItem.getBackColor());

        // Récupération de la preference d'adaptation à la zone
            final String szPictureAdapt = uItem.getPictureAdapt();
            // Values are matched ignoring case. Any other value keeps the scale type from the
            // layout.
            if ((szPictureAdapt != null) && (szPictureAdapt.isEmpty() == false))
            {
                if (szPictureAdapt.compareToIgnoreCase("center_crop") == 0)
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                else if (szPictureAdapt.compareToIgnoreCase("center_fill") == 0)
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                else if (szPictureAdapt.compareToIgnoreCase("center_keep") == 0)
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            
	    // Récupération de la mini si elle existe déjà
            Bitmap bitmap = uItem.getThumb();
            
	    // Chargement de la mini si elle n'a pas encore été détectée
            if (bitmap != null)
                iv.setImageBitmap(bitmap);
            else
            {
	        // Récupération de l'adresse de l'icône
                final String szUrl = uItem.getPictureString();

	        // Mise à jour de l'icône si nécessaire
                if ((szUrl != null) && (szUrl.length() > 0))
                {
                // Détermination de la taille cible
                    Point ptMax = null;
                    
                    // The scaling flag starts true only for types 0, 1 and 2. It is turned off for
                    // 110 and 111, and turned on with a size bound for 112. The loader's result is
                    // stored on the item; a null result means the next getView asks the loader
                    // again.
                    if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111))
                        bThumb = false;
                    else if (iTL == UItem.s_nLIST_ITEM_112)
                    {
                        ptMax = new Point(16, 64);
                        bThumb = true;
                    }
                    
                // Changement de la mini
                    if (m_imageLoaderThumb != null) uItem.setThumb(m_imageLoaderThumb.displayImage(szUrl, iv, bThumb, ptMax));
                }
            // Mise à jour de l'image avec l'icône par défaut
                else if (m_defaultThumb != null)
                    iv.setImageBitmap(m_defaultThumb);
            }
	    }
        
	// Mise à jour du pictogramme
	    final ImageView pv = (ImageView)(view.findViewById(R.id.more));
	    // Same scheme as the icon, using the picto loader and default picto. Scaling and a size
	    // bound apply only to 110 and 111; other types load unscaled with no bound.
	    if (pv != null)
	    {
        // Récupération de la couleur de fond de l'item
            if (uStyleFondItem != null) pv.setBackgroundColor(uStyleFondItem.getBackColor());
            
	    // Récupération du pictogramme si il existe déjà
            Bitmap bitmap = uItem.getPicto();
            
	    // Chargement du pictogramme si il n'a pas encore été détecté
            if (bitmap != null)
                pv.setImageBitmap(bitmap);
            else
            {
                // Récupération de l'adresse du pictogramme
                    final String szUrl = uItem.getPictoString();

		        // Mise à jour du pictogramme si nécessaire
                    if ((szUrl != null) && (szUrl.length() > 0))
                    {
                    // Mise à l'échelle uniquement pour les items de type 110 et 111
                        if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111))
                            bThumb = true;
                        else
                            bThumb = false;

                    // Changement de la mini
                        if (m_imageLoaderPicto != null)
                        {
                            Point ptMax = null;
                            
						// Définition de la taille maximum en fonction du type de mise en page
							if ((iTL == UItem.s_nLIST_ITEM_110) || (iTL == UItem.s_nLIST_ITEM_111)) ptMax = new Point(8, 24);
                            else ptMax = null;
                            
                        // Chargement de l'icône
                            bitmap = m_imageLoaderPicto.displayImage(szUrl, pv, bThumb, ptMax);
                            // Keeping the result on the item skips the load on later calls, unless
                            // it is null.
                            uItem.setPicto(bitmap);
                         }
                    }
                // Mise à jour de l'image avec l'icône par défaut
                    else if (m_defaultPicto != null)
                        pv.setImageBitmap(m_defaultPicto);
            }
	    }

	}

	// Returns the item's own view rather than convertView.
	return view;
}

//**********************************************************************************************
/// Réinitialisation de la liste d'items
//**********************************************************************************************
@Override
public void clear()
{
// Appel dur la méthode parente
	super.clear();
	
// Initialisations
	m_arItems.clear();
}

}
