/*
 * A TextView that always reports itself focused and ignores focus losses, so text behaviour that
 * TextView ties to focus, such as marquee scrolling, keeps running while other views hold focus.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@Override
    public boolean isFocused()
	{
        return true;
    }
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only focus gains reach TextView; a loss is dropped so its focus-driven state is not torn
		// down.
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);			
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Window focus losses are dropped the same way, so leaving the window does not stop that
		// state either.
		if (focused)
		{
			super.onWindowFocusChanged(focused);			
		}
	}
}
