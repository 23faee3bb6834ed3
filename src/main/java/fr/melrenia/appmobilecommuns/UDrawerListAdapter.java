/*
 * Feeds a navigation drawer list: each UDrawerItem becomes one row view, built once and then kept
 * on the item itself, so later getView calls rebind that same view rather than reusing the one the
 * list passes in. An empty title marks a separator, and header and colour items get their own
 * layouts; row children are looked up once into an SViewHolder stored as the view's tag. Binding
 * then applies backgrounds, a grey look for disabled items, texts, sizes, icons, decoration and
 * counter. Icons come from a resource id, a drawable name given after an "R.id." prefix, or
 * otherwise the UImageLoader, whose load listener can be set from outside.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UDrawerListAdapter extends BaseAdapter
{
	/**
	 * The constructor keeps the caller's list itself, so changes made to it show up on the next
	 * getCount or getView call.
	 */
	private ArrayList<UDrawerItem>	m_drawerItems;	// drawer items list.
	private Context					m_context;		// application context.
	
	/**
	 * Created in the constructor and used by getView only for icon links that lack the "R.id."
	 * prefix; being public, callers can also reach it directly.
	 */
	public UImageLoader m_imageLoaderIcon;	// to load the menu item icon...
	
	/**
	 * Child views found once per inflated row and stored as that row's tag; any field is null when
	 * the chosen layout lacks that id, which is why every use below is null-checked.
	 */
	static class SViewHolder
	{
		public TextView		 _textColor;
		
		public RelativeLayout _relativeLayout;
		
		public TextView		 _textHint;
		
		public ImageView	 _imageIcon;
		
		public TextView		 _textTitle;
		
		public TextView		 _textTag;
		
		public TextView		 _textCount;
		
		public ImageView	 _imageDeco;
	}

	/**
	 * Constructor.
	 * @param drawerItems items of the drawer.
	 */
	public UDrawerListAdapter(Context context, ArrayList<UDrawerItem> drawerItems)
	{
		m_context = context;
		m_drawerItems = drawerItems;
		
		// Created here so that setOnImageLoadedListener can be called right after construction.
		m_imageLoaderIcon = new UImageLoader(m_context);
	}
	
	/**
	 * Forwards the listener to the icon loader, which handles the link icons fetched in getView.
	 */
	public void setOnImageLoadedListener(IOnImageLoadedListener imageLoadedListener)
	{
		if (null != m_imageLoaderIcon) {
			m_imageLoaderIcon.setOnImageLoadedListener(imageLoadedListener);
		}
	}
	
	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		return m_drawerItems.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return m_drawerItems.get(position);
	}
	
	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when items are added or removed.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position)
	{
		// Falls back to enabled when the list or the item is null; otherwise the item decides, and
		// getView also draws a disabled row grey unless it has a custom background.
		if (null != m_drawerItems)
		{
			UDrawerItem drawerItem = m_drawerItems.get(position);
			if (null != drawerItem) {
				return drawerItem.isEnabled();
			}
		}
		
		return true;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		SViewHolder holder;
		UDrawerItem drawerItem = null;
		
		// can use cached view.
		if (null != m_drawerItems)
		{
			drawerItem = m_drawerItems.get(position);
			// The passed-in view is replaced by the item's cached view, or by null if it has none
			// yet or the item is null. Each item therefore keeps one view for its whole life.
			convertView = (null != drawerItem) ? drawerItem.getView() : null;
		}
		
		// need instantiate view.		
	    if(convertView == null)
	    {   
	        // Reached for an item with no cached view yet, or for a null item, whose row is
	        // inflated again on every call and never cached.
	        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // Default row layout; header and colour items replace it just below, so the lookups
	        // that follow run on whichever layout was kept.
	        convertView = inflater.inflate(R.layout.drawer_list_item, null);	// read xml layout.
	        holder = new SViewHolder();
	        
	        if (null != drawerItem)
	        {
	            // is separator ?
	            String szTitle = drawerItem.getTitle();
	            // A separator row gets its own layout and no holder tag, so on later calls getTag
	            // returns null, binding is skipped and the cached view is returned as is.
	            if (0 == szTitle.length())
	            {
	            	convertView = inflater.inflate(R.layout.drawer_separator, null);
	            	drawerItem.setView(convertView);
	            	return convertView;
	            }

	            // is header ?
	            if (drawerItem.isHeader())
	            {
	            	// read xml layout.
		            convertView = inflater.inflate(R.layout.drawer_list_item_header, null);
		            drawerItem.setView(convertView);
	            }
	            // is color selector ?
	            else if (drawerItem.isColour())
	            {
	            	// read xml layout.
		            convertView = inflater.inflate(R.layout.drawer_list_item_color, null);
		            drawerItem.setView(convertView);
	            }
	            
		        holder._textColor = (TextView) convertView.findViewById(R.id.drawer_item_color);
		        
		        holder._relativeLayout = (RelativeLayout) convertView.findViewById(R.id.drawer_item_layout);
		        
		        holder._textHint = (TextView) convertView.findViewById(R.id.drawer_item_hint);
		        holder._imageIcon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
		        holder._textTitle = (TextView) convertView.findViewById(R.id.drawer_item_title);
		        holder._textTag = (TextView) convertView.findViewById(R.id.drawer_item_tag);
		        holder._textCount = (TextView) convertView.findViewById(R.id.drawer_item_counter);
		        holder._imageDeco = (ImageView) convertView.findViewById(R.id.drawer_item_deco);
	        
		        // cache the view.
		        drawerItem.setView(convertView);
	        }
	        
	        // With a null item the holder stays empty and the binding below is skipped, leaving
	        // the plain inflated row.
	        convertView.setTag(holder);
	    }
	    else 
	    {
	        // Cached row: reuse the holder stored when the row was first inflated.
	        holder = (SViewHolder) convertView.getTag();
	    }
	    
	    // the holder should always be filled.
	    if (null != holder)
	    {
	    	if (null != drawerItem)
	    	{
		        // is separator ?
		        String szTitle = drawerItem.getTitle();
		        if (0 == szTitle.length())
		        {
		        	return convertView;
		        }
	        
		        // item enabled/disabled ? "could gray the item."
		        boolean bEnabled = drawerItem.isEnabled();
		        // Disabled items start grey; a background resource or colour below cancels that,
		        // so such items keep their normal colours.
		        boolean bGrayed = (bEnabled ? false : true);
		        
		        int nBackResId = drawerItem.getBackResId();
		        // Only a positive id counts as a background resource; otherwise a background
		        // colour is applied if the item asks for one.
		        if (0 < nBackResId)
		        {
		        	if ((null != holder._relativeLayout) && (0 < nBackResId)) {
		        		holder._relativeLayout.setBackgroundResource(nBackResId);
		        	}
		        	
		        	// a custom background is never grayed.
		        	if (bGrayed) {
		        		bGrayed = false;
		        	}
		        }
		        else if (drawerItem.mustUseBackgroundColor())
		        {
		        	int nBackgroundColor = drawerItem.getBackgroundColor();
		        	if (null != holder._relativeLayout) {
		        		holder._relativeLayout.setBackgroundColor(nBackgroundColor);
		        	}
		        	// a custom background is never grayed.
		        	if (bGrayed) {
		        		bGrayed = false;
		        	}
		        }
		        
		        // this is a color item ?
		        if (drawerItem.isColour())
		        {
		        	// The colour view shows the head colour; for non-header rows the row layout is
		        	// shifted right so that colour stays visible beside it.
		        	int nColor = drawerItem.getHeadColor();
		        	if (null != holder._textColor)
		        	{
			        	holder._textColor.setBackgroundColor(nColor);
			        	
			        	// add a left margin, to separate it from background color.
			            if ((!drawerItem.isHeader()) && (null != holder._relativeLayout)) {
			            	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			            	// The 16-unit margin is scaled by the density ratio, e.g. with a ratio
			            	// of 2.0 the left margin is 32 pixels.
			            	params.setMargins((int)(16 * UApplication.s_dSCREENMEDIUMDENSITYRATIO), 0, 0, 0);
			            	holder._relativeLayout.setLayoutParams(params);
			            }
		        	}
		        }
		        
		        // hint.
		        if (null != holder._textHint)
		        {
		        	String szHint = drawerItem.getHint();
		        	holder._textHint.setText(szHint);

			        // get item hint color and check if item is enabled.
			        int nHintColor = (bGrayed ? Color.GRAY : drawerItem.getHintColor());
			        holder._textHint.setTextColor(nHintColor);
			        
			        // A size of 0 or less leaves the layout's text size untouched; the same rule
			        // holds for title, tag and counter.
			        float fHintTextSize = drawerItem.getHintTextSize();
			        if (0.0f < fHintTextSize) {
			        	holder._textHint.setTextSize(fHintTextSize);
			        }
		        }
		        
		        int nIcon = drawerItem.getIcon();
		        
		        // load icon.
		        if (null != holder._imageIcon)
		        {
		            // Shown again here, as the item's icon may have changed since it was hidden.
		            holder._imageIcon.setVisibility(View.VISIBLE);
		            // Icon sources are tried in turn: a positive resource id, then a non-empty
		            // link string, otherwise the icon is hidden.
		            if (0 < nIcon)
		            {
		            	if (bGrayed)
		            	{
		            		// gray filter.
		            		Drawable idicon = m_context.getResources().getDrawable(nIcon);
		            		// mutate() gives this drawable its own state so the grey filter does
		            		// not change other users of the same resource; SRC_IN paints grey
		            		// wherever the image is opaque.
		            		idicon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		            		holder._imageIcon.setImageDrawable(idicon);
		            	}
		            	else {
		            		holder._imageIcon.setImageResource(nIcon);
		            	}
		            }
		            else
		            {
		                String szIcon = drawerItem.getIconLink();
		                if ((null != szIcon) && (0 < szIcon.length()))
		                {
		                	// A link such as "R.id.menu_home" names a drawable in this package;
		                	// after removing "R.id." the name is looked up, and getIdentifier
		                	// returns 0 when no such drawable exists.
		                	if (szIcon.startsWith("R.id."))
		                	{
		                		szIcon = szIcon.replace("R.id.", "");
		                		
		                		try
		                		{
		                			// nIcon is overwritten here, so a drawable found by name also
		                			// skips the title padding below.
		                			nIcon = m_context.getResources().getIdentifier(szIcon, "drawable", m_context.getPackageName());
		                			if (0 == nIcon)
		                			{
		                				// not found.
		                				holder._imageIcon.setVisibility(View.GONE);
		                			}
		                			else if (bGrayed)
		                			{
		                				// gray filter.
		                				Drawable idicon = m_context.getResources().getDrawable(nIcon);
		                				idicon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		                				holder._imageIcon.setImageDrawable(idicon);
		                			}
		                			else {
		                				holder._imageIcon.setImageResource(nIcon);
		                			}
		                		}
		                		catch (Exception e)
		                		{
		                			// not found.
		                			holder._imageIcon.setVisibility(View.GONE);
		                		}
		                	}
		                	else
		                	{
		                		// Any other link goes to the image loader, which fills the view
		                		// itself; nIcon stays 0 or less in this case.
		                		Point scaleDimension = new Point(16, 24);
		                		if (null != m_imageLoaderIcon) {
		                			m_imageLoaderIcon.displayImage(szIcon, holder._imageIcon, true, scaleDimension);
		                		}
		                	}
		                }
		                else {
		                	holder._imageIcon.setVisibility(View.GONE);
		                }
		            }
		        }

	            if (null != holder._textTitle)
	            {
		            String szTxt = drawerItem.getTitle();
		            holder._textTitle.setText(szTxt);
		            
		            // Adds a 10-pixel left padding to the title when nIcon is 0 or less, meaning
		            // no resource icon was set, which includes icons loaded from a link.
		            if (0 >= nIcon) {
		            	holder._textTitle.setPadding(10, 0, 0, 0);
		            }
		            
		            int nTextColor = (bGrayed ? Color.GRAY : drawerItem.getTitleColor());
		            holder._textTitle.setTextColor(nTextColor);
		            
		            float fTitleTextSize = drawerItem.getTitleTextSize();
			        if (0.0f < fTitleTextSize) {
			        	holder._textTitle.setTextSize(fTitleTextSize);
			        }
	            }
	            
	            if (null != holder._textTag)
	            {
		            String szTxt = drawerItem.getTag();
		            holder._textTag.setText(szTxt);

		            int nTextColor = (bGrayed ? Color.GRAY : drawerItem.getTagColor());
		            holder._textTag.setTextColor(nTextColor);
		            
		            float fTagTextSize = drawerItem.getTagTextSize();
			        if (0.0f < fTagTextSize) {
			        	holder._textTag.setTextSize(fTagTextSize);
			        }
	            }
	            
	            // load decoration.
		        int nDeco = drawerItem.getDeco();
		        
		        if (null != holder._imageDeco)
		        {
		            // Decoration follows the icon's rules without a link form: a positive id is
		            // shown, greyed when needed, anything else hides the view.
		            if (0 < nDeco)
		            {
		            	holder._imageDeco.setVisibility(View.VISIBLE);
		            	if (bGrayed)
		            	{
		                	// gray filter.
		                	Drawable idDeco = m_context.getResources().getDrawable(nDeco);
		                	idDeco.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		                	holder._imageDeco.setImageDrawable(idDeco);
		            	}
		            	else {
		            		holder._imageDeco.setImageResource(nDeco);
		            	}
		            }
		            else {
		            	holder._imageDeco.setVisibility(View.GONE);
		            }
		        }
	            
	            // counter is visible ?
	            if (null != holder._textCount)
	            {
	            	// Text, colour and size of the counter are updated only while it is visible; a
	            	// hidden counter keeps its previous values.
	            	if (drawerItem.getCounterVisibility())
	            	{
	            		holder._textCount.setVisibility(View.VISIBLE);
			            String szTxt = drawerItem.getCount();
			            holder._textCount.setText(szTxt);
	
			            int nCounterColor = (bGrayed ? Color.GRAY : drawerItem.getCounterColor());
			            holder._textCount.setTextColor(nCounterColor);
	
			            float fCounterTextSize = drawerItem.getCounterTextSize();
				        if (0.0f < fCounterTextSize) {
				        	holder._textCount.setTextSize(fCounterTextSize);
				        }
	            	}
	            	else {
	            		holder._textCount.setVisibility(View.GONE);
	            	}
	            }
	    	}
	    }
	    
		// Returns the item's cached row, or for a null item a freshly inflated one.
		return convertView;
	}
}
