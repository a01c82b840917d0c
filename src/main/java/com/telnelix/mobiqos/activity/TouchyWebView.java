package com.telnelix.mobiqos.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keep the parent from intercepting touch events
        requestDisallowInterceptTouchEvent(true);

        // return super to allow for further
        // event propagation for current view
        return super.onTouchEvent(event);
    }
}
