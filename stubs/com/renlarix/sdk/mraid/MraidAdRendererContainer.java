package com.renlarix.sdk.mraid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.renlarix.sdk.AdRendererContainer;

/**
 * Stand-in for the ad SDK's MRAID renderer view: the ad markup in a WebView (a click on it is the ad's
 * click) with a close button, and checkPosition(), the percent of the ad inside the screen area that holds it.
 */
public class MraidAdRendererContainer extends AdRendererContainer {
    private final WebView webView;

    public MraidAdRendererContainer(Context context, String adMarkup, Runnable closeAction, Runnable clickAction) {
        super(context);
        webView = new WebView(context);
        webView.loadDataWithBaseURL(null, adMarkup, "text/html", "UTF-8", null);
        webView.setOnClickListener(v -> clickAction.run());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageButton closeButton = new ImageButton(context);
        closeButton.setId(R.id.closeBtn);
        closeButton.setImageResource(R.drawable.renlarix_mraid_close_btn);
        closeButton.setOnClickListener(v -> closeAction.run());
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public WebView getWebView() {
        return webView;
    }

    /** Percent (0..100) of the floating ad that lies inside the view holding it. */
    public int checkPosition() {
        View floating = (View) getParent();
        if (floating == null || !(floating.getParent() instanceof ViewGroup)) {
            return 0;
        }
        View holder = (View) floating.getParent();
        ViewGroup.LayoutParams params = floating.getLayoutParams();
        int width = params.width > 0 ? params.width : floating.getWidth();
        int height = params.height > 0 ? params.height : floating.getHeight();
        if (width <= 0 || height <= 0) {
            return 0;
        }
        float x = floating.getX();
        float y = floating.getY();
        float shownWidth = Math.max(0, Math.min(x + width, holder.getWidth()) - Math.max(x, 0));
        float shownHeight = Math.max(0, Math.min(y + height, holder.getHeight()) - Math.max(y, 0));
        return Math.round(shownWidth * shownHeight * 100 / ((float) width * height));
    }
}
