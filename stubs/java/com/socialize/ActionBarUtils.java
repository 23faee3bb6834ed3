// Stand-in for the social-sharing SDK that ActivityWeb calls by reflection: showActionBar returns the
// given layout with a plain sharing bar under it, naming the entity's key.
package com.socialize;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.socialize.entity.Entity;
import com.socialize.ui.actionbar.ActionBarOptions;

public class ActionBarUtils
{
	public static View showActionBar(Activity activity, int nLayoutId, Entity entity, ActionBarOptions options)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(View.inflate(activity, nLayoutId, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		TextView bar = new TextView(activity);
		bar.setText("Share " + entity.getKey());
		bar.setBackgroundColor(options.getBackgroundColor());
		bar.setTextColor(options.getTextColor());
		layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}
}
