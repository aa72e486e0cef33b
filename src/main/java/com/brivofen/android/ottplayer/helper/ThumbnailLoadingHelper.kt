/*
 * Loads channel logos and thumbnails into ImageViews through Glide. The three logo entry points
 * pick a logo URL from the Images model through ChannelLogosUtil and build a fallback URL from the
 * same base URL plus a fixed path, then share loadLogo. loadLogo starts a low-priority load and,
 * on failure, posts a second load of the fallback URL with caching turned off and a bundled
 * drawable as the last resort. loadThumbnail is a simpler load with its own error drawable, and
 * getDefault reads a missing-logo image from the app assets.
 */
package com.brivofen.android.ottplayer.helper

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.utils.ChannelLogosUtil
import java.io.IOException

object ThumbnailLoadingHelper {

    fun loadCenterLogo(imageView: ImageView, images: Images?) {
        val errorUrl: String = images?.baseURL + DEFAULT_CENTER_LOGO

        val url = ChannelLogosUtil.extractWhiteLogo(images)
        loadLogo(url, errorUrl, imageView)
    }

    fun loadLeftLogo(imageView: ImageView, images: Images?) {
        val errorUrl: String = images?.baseURL + DEFAULT_LEST_LOGO

        val url = ChannelLogosUtil.extractLeftWhiteLogo(images)
        loadLogo(url, errorUrl, imageView)
    }

    fun loadBigCenterLogo(imageView: ImageView, images: Images?) {
        val errorUrl: String = images?.baseURL + DEFAULT_CENTER_LOGO

        val url = ChannelLogosUtil.extractBigWhiteLogo(images)
        loadLogo(url, errorUrl, imageView)
    }

    /**
     * Returns without loading if the view's context is a destroyed Activity, because the fallback
     * later calls Glide.with on that same context, which Glide rejects for a destroyed Activity.
     */
    private fun loadLogo(url: String, errorUrl: String, imageView: ImageView) {
        val context = imageView.context ?: return
        val applicationContext = context.applicationContext ?: return
        // check is activity then check is destroyed
        if (context is Activity && context.isDestroyed) {
            return
        }

        // The primary load may use the memory cache and fits the image inside the view at low
        // priority.
        val options: RequestOptions = RequestOptions
            .skipMemoryCacheOf(false)
            .fitCenter()
            .priority(Priority.LOW)

        // The fallback load bypasses both the memory and disk caches and shows the transparent
        // drawable if the fallback URL also fails.
        val optionsError: RequestOptions = RequestOptions
            .skipMemoryCacheOf(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .fitCenter()
            .priority(Priority.LOW)
            .error(R.drawable.tv_icons_transparent_test)


        // The primary request goes through the application context, so it follows the
        // application's lifecycle rather than an Activity's.
        Glide.with(applicationContext)
            .load(url)
            .apply(options)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The retry is posted rather than started inside the callback, because Glide
                    // does not allow starting a new load on a target from its own request
                    // callback. It is dropped if the view got another load meanwhile.
                    val failedRequest = target.request
                    Handler().post(object : Runnable {
                        override fun run() {
                            if (target.request !== failedRequest) return
                            Glide.with(context) //context
                                .load(errorUrl) //url of your image
                                .apply(optionsError)
                                .into(imageView)
                        }
                    })
                    // Returning false lets Glide still apply its own failure handling to the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the drawable into the view as usual.
                    return false
                }

            })
            .into(imageView);
    }

    /**
     * Uses the view's own context with no destroyed check and shows card_next if the URL fails to
     * load.
     */
    fun loadThumbnail(imageView: ImageView, url: String) {
        val context = imageView.context

        val options = RequestOptions
            .skipMemoryCacheOf(false)
            .error(R.drawable.card_next)

        Glide.with(context)
            .load(url)
            .apply(options)
            .into(imageView)
    }

    /**
     * Relative paths appended to the Images base URL to form the fallback logo URLs.
     */
    const val DEFAULT_CENTER_LOGO = "png/350w/white/test.png"
    const val DEFAULT_LEST_LOGO = "png/350w/left-white/test.png"

    /**
     * Decodes the asset afresh on every call; use closes the stream, and a read failure is logged
     * and yields null.
     */
    fun getDefault(context: Context): Drawable? {
        try {
            context.assets.open("logos/missing.png").use { ims ->
                return Drawable.createFromStream(ims, null)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

    }
}
