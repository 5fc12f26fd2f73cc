/*
 * Holds the fixed data for one banner page: an id, string resources for two action labels and a
 * description, an image resource, and one click handler. BannerPagerAdapter reads the getters to
 * fill a page. Its setBanner uses only the id to decide whether the single banner already shown is
 * the same one. toString prints the resource ids as raw integers, not their text.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

class Banner {
    /**
     * Equality of this id is all setBanner checks before skipping a rebuild, so two banners with
     * the same id but different content count as the same.
     */
    private final int id;
    @StringRes
    private final int longDescription;
    @DrawableRes
    private final int imageResource;
    /**
     * The adapter attaches this one listener to both action buttons, so either button runs the
     * same action.
     */
    private final View.OnClickListener onClickListener;
    @StringRes
    private final int longActionTitle;
    @StringRes
    private final int shortActionTitle;

    /**
     * The arguments come in a different order from the fields: both action titles come before the
     * description and the image.
     */
    public Banner(int id, @StringRes int longActionTitle, @StringRes int shortActionTitle,
                  @StringRes int longDescription, @DrawableRes int imageResource,
                  View.OnClickListener onClickListener) {
        this.id = id;
        this.longActionTitle = longActionTitle;
        this.shortActionTitle = shortActionTitle;
        this.longDescription = longDescription;
        this.imageResource = imageResource;
        this.onClickListener = onClickListener;
    }

    public int getId() {
        return id;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getLongActionTitle() {
        return longActionTitle;
    }

    public int getLongDescription() {
        return longDescription;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public int getShortActionTitle() {
        return shortActionTitle;
    }

    @Override
    public String toString() {
        return "Banner{" +
                "id=" + id +
                ", longDescription=" + longDescription +
                ", imageResource=" + imageResource +
                ", onClickListener=" + onClickListener +
                ", longActionTitle=" + longActionTitle +
                ", shortActionTitle=" + shortActionTitle +
                '}';
    }
}
