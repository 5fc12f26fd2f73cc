/*
 * Feeds a ViewPager with one page per Banner in an owned list and keeps a CircleIndicator in step
 * with that list. addBanner appends a banner, setBanner replaces the list with at most one banner,
 * and clearBanners empties it. Except when setBanner returns early, each of these ends in
 * notifyDataSetChanged, which this class extends to refresh the indicator and hide it unless there
 * are two or more pages. instantiateItem inflates a fresh page view and returns it as the page
 * key, so isViewFromObject compares by identity and destroyItem removes that view directly.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;

import com.garvelin.cast.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import unnamed.AppUtils;

public class BannerPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * List order is page order, and neither addBanner nor setBanner ever stores null.
     */
    private final List<Banner> banners = new ArrayList<>();
    /**
     * May be null; notifyDataSetChanged then only performs the base adapter notification.
     */
    private CircleIndicator indicator;

    public BannerPagerAdapter(@NonNull Context context, CircleIndicator indicator) {
        this.context = context;
        this.indicator = indicator;
    }

    /**
     * True only when the list holds exactly one banner with the same id (never for null). Lets
     * setBanner skip a rebuild.
     */
    private boolean isSameSingleBanner(Banner banner) {
        return banner != null && banners.size() == 1 && banners.get(0).getId() == banner.getId();
    }

    /**
     * The page views are looked up by id and can be null, so missing labels are skipped instead of
     * failing.
     */
    private void setTextIfPresent(TextView textView, @StringRes int text) {
        if (textView != null) {
            textView.setText(text);
        }
    }


    /**
     * A null banner adds nothing, but the notification still fires, so the indicator's visibility
     * is checked again.
     */
    public void addBanner(Banner banner) {
        if (banner != null) {
            banners.add(banner);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Banner banner = banners.get(position);
        if (banner == null) {
            AppUtils.log(banners.toString());
        }
        // Inflated with attachToRoot false and then added explicitly, because instantiateItem must
        // place the page in the container itself.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.v, container,
                        false);
        container.addView(rootView);
        Button leftAction = rootView.findViewById(R.id.U);
        Button rightAction = rootView.findViewById(R.id.V);
        TextView title = rootView.findViewById(R.id.Z);
        ImageView imageView = rootView.findViewById(R.id.W);
        setTextIfPresent(leftAction, banner.getLongActionTitle());
        setTextIfPresent(rightAction, banner.getShortActionTitle());
        setTextIfPresent(title, banner.getLongDescription());
        imageView.setImageResource(banner.getImageResource());
        if (leftAction != null) {
            leftAction.setOnClickListener(banner.getOnClickListener());
        }
        if (rightAction != null) {
            rightAction.setOnClickListener(banner.getOnClickListener());
        }
        // This view is the key object that the pager later passes to isViewFromObject and
        // destroyItem.
        return rootView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Example: if the list holds only a banner with id 5, passing another banner with id 5 returns
     * without any notification, so the page is not rebuilt. Passing null clears the list and
     * leaves no pages.
     */
    void setBanner(Banner banner, PlayingActivity activity) {
        if (isSameSingleBanner(banner)) {
            return;
        }
        banners.clear();
        if (banner != null) {
            banners.add(banner);
        }
        notifyDataSetChanged();
    }

    public void clearBanners() {
        banners.clear();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (indicator != null) {
            // The indicator's observer is told about the change so its dot count follows getCount.
            indicator.getDataSetObserver().onChanged();
            // With 0 or 1 page the dots are hidden; with 2 or more they are shown.
            if (getCount() <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
