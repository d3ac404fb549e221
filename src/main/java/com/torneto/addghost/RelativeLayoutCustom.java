package com.torneto.addghost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.torneto.addghost.callback.Condition;

/**
 * RelativeLayout whose touches pass on to the views beneath while its condition is not available.
 */
public class RelativeLayoutCustom extends RelativeLayout
{
    private Condition condition;

    public RelativeLayoutCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDispatchTouchEventListener(Condition condition)
    {
        this.condition = condition;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // false leaves the touch to the views beneath this layout
        if (condition != null && !condition.isAvailable()) return false;
        return super.dispatchTouchEvent(event);
    }
}
