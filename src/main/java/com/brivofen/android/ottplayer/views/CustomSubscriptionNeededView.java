/*
 * A RelativeLayout that inflates the subscription-needed layout into itself and shows a channel's
 * logo. Each constructor runs init unless the layout editor preview is drawing the view.
 * updateChannelLogo passes the images to ThumbnailLoadingHelper for the image view found during
 * init.
 */
package com.brivofen.android.ottplayer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.Images;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;

public class CustomSubscriptionNeededView extends RelativeLayout
{
    private ImageView ivChannelLogo;

    public CustomSubscriptionNeededView(Context context)
    {
        super(context);

        if (!isInEditMode())
        {
            init();
        }
    }

    public CustomSubscriptionNeededView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
        {
            init();
        }
    }

    public CustomSubscriptionNeededView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (!isInEditMode())
        {
            init();
        }
    }

    /**
     * The four-argument View constructor was added in API 21, so the NewApi lint check is
     * suppressed here.
     */
    @SuppressLint("NewApi") public CustomSubscriptionNeededView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);

        if (!isInEditMode())
        {
            init();
        }
    }

    private void init()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the inflated views become children of this layout and the call
        // returns this layout, so the lookup below searches it.
        View view = layoutInflater.inflate(R.layout.view_subscription_needed, this, true);

        ivChannelLogo = view.findViewById(R.id.subscription_channel_logo_iv);
    }

    /**
     * Needs init to have run; in edit mode ivChannelLogo is still null.
     */
    public void updateChannelLogo(Images images)
    {
        ThumbnailLoadingHelper.INSTANCE.loadBigCenterLogo(ivChannelLogo, images);
    }
}
