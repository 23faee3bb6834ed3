/*
 * A ListView whose child layout can be switched off: while setBlockLayoutChildren(true) is in
 * effect, layoutChildren does nothing, and passing false restores normal layout.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class UBlockingListView extends ListView 
{
  /**
   * False by default, so layout runs normally until it is blocked.
   */
  private boolean m_bBlockLayoutChildren;

  public UBlockingListView( Context context )
  {
  	super( context );
  }

  public UBlockingListView( Context context, AttributeSet attrs )
  {
  	super( context, attrs );
  }

  public UBlockingListView( Context context, AttributeSet attrs, int defStyle )
  {
  	super( context, attrs, defStyle );
  }

  public void setBlockLayoutChildren( boolean bBlock )
  {
    m_bBlockLayoutChildren = bBlock;
  }

  @Override
  protected void layoutChildren()
  {
    if ( m_bBlockLayoutChildren == false )
    {
      super.layoutChildren();
    }
  }
}
