/*
 * Wraps the leanback browse screen so that each PageRow's content comes from a fragment factory
 * supplied by a subclass. Subclasses also supply the categories, the header icons and the
 * backgrounds. In onActivityCreated the subclass hooks run first. Then the background manager is
 * attached, the factory is registered and header presenters are chosen by row type. A transition
 * listener swaps the header backgrounds and category icon, shifts the title view's start margin,
 * toggles the clock and enables the search orb only while the headers are shown. When the view is
 * created, the selection can be forced to a given category.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.categories.header.IconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesTitleView
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.search.SearchActivity

/**
 * This class is a wrapper over BrowserSupportFragment that uses fragments for page rows.
 *
 * Subclasses provide the categories, the fragment factory and the header icons
 * which are consumed both by the headers fragment and the main fragment.
 */
abstract class AbstractBrowseFragment : BrowseSupportFragment() {
    protected var rowsAdapter: ArrayObjectAdapter = ArrayObjectAdapter()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The subclass hooks run before the fragment registry, header presenter selector and
        // transition listener are installed.
        setupUi()
        getCategories()

        val backgroundManager = BackgroundManager.getInstance(activity)
        // Leanback rejects attaching a BackgroundManager a second time, so attaching is skipped
        // when it is already attached.
        if (!backgroundManager.isAttached) backgroundManager.attach(activity?.window)

        // Every PageRow's main fragment is built by the subclass factory.
        getMainFragmentRegistry().registerFragment(PageRow::class.java, getFragmentFactory())

        // SectionRow and DividerRow get fixed presenters. Any other item must be a Row, because it
        // is cast before being handed to getHeaderPresenter.
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return when (item) {
                    is SectionRow -> TitleHeaderItemPresenter()
                    is DividerRow -> InvisibleDividerItemPresenter()
                    else -> getHeaderPresenter(item as Row)
                }
            }
        })

        /**
         * These listeners are for changing of the Category Header overlay icon
         * depending on the state of the menu. The listener is called when the
         * menu is starting to expand and close and when transition stops.
         */
        setBrowseTransitionListener(object : BrowseSupportFragment.BrowseTransitionListener() {
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                // When the headers start to close, the orb's click listener is cleared.
                // onHeadersTransitionStop restores it once the headers are fully open.
                if (hasSearchOrb() && !withHeaders) {
                    setOnSearchClickedListener(null)
                }

                val drawable =
                    if (isShowingHeaders) menuOpenBackground else menuClosedBackground
                // Position 0 never receives a category icon overlay; only positions above 0 call
                // setCategoryHeaderDrawable.
                if (selectedPosition > 0) {
                    setCategoryHeaderDrawable(
                        drawable,
                        selectedPosition
                    )
                }
                (headersSupportFragment)?.verticalGridView?.background =
                    ContextCompat.getDrawable(requireContext(), drawable)

                // The title view must have FrameLayout.LayoutParams, or the cast fails.
                val titleView =  titleView as View
                val layoutParams = titleView.layoutParams as FrameLayout.LayoutParams
                // The margin uses the expanded or collapsed dimension according to
                // isShowingHeaders, and falls back to 0 when the view is gone.
                val margin = if(isShowingHeaders) {
                    view?.resources?.getDimensionPixelSize(R.dimen.time_view_expanded_margin_start)
                        ?: 0
                }else {
                    view?.resources?.getDimensionPixelSize(R.dimen.time_view_not_expanded_margin_start)
                        ?: 0
                }
                layoutParams.marginStart = margin
                val clock = if (isShowingHeaders) View.VISIBLE else  2
                // toggleClock does nothing unless a subclass overrides it.
                toggleClock(clock)
                (titleView).layoutParams = layoutParams
                super.onHeadersTransitionStart(withHeaders)
            }

            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                super.onHeadersTransitionStop(withHeaders)
                if (hasSearchOrb() && withHeaders) {
                    setOnSearchClickedListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity?.finish()
                            val intent = Intent(context, SearchActivity::class.java)
                            startActivity(intent)
                        }
                    })
                }
            }
        })

        // Copying to a local val lets Kotlin smart-cast it, which it cannot do on the titleView
        // property.
        val modTitleView = titleView
        if (modTitleView is CategoriesTitleView) {
            modTitleView.setOnSearchClickListener {
                activity?.finish()
                val intent = Intent(context, SearchActivity::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /*
         * When the view is created, the fragment is forced
         * to show the requested category item
         */
        categoryPosition?.let {
            // The headers fragment must exist here, or the !! throws. Passing true smooth-scrolls
            // to the category.
            headersSupportFragment!!.setSelectedPosition(it, true)
        }
    }

    /**
     * The named resource must be a LayerDrawable; the method quietly does nothing if it is not, if
     * there is no context, if currentPosition is negative, or if getCategoryDrawableId returns
     * null. Otherwise it replaces the headers_fragment_icon layer with the category icon and sets
     * the result as the headers grid background.
     */
    protected fun setCategoryHeaderDrawable(menuOpenedDrawableId: Int, currentPosition: Int) {
        val layerDrawable =
            ContextCompat.getDrawable(requireContext(), menuOpenedDrawableId) as? LayerDrawable
                ?: return
        context ?: return
        if (currentPosition < 0) return
        getCategoryDrawableId(currentPosition)?.let { drawableId ->
            val currentBitmapDrawable = layerDrawable.findDrawableByLayerId(R.id.headers_fragment_icon) as? BitmapDrawable

            // Take the current gravity (from the closed state) and apply it to the opened state.
            val iconBitmapDrawable =
                ContextCompat.getDrawable(requireContext(), drawableId) as? BitmapDrawable
            // For example, if the existing layer is not a BitmapDrawable, the icon is placed at
            // TOP or END.
            iconBitmapDrawable?.gravity = currentBitmapDrawable?.gravity ?: Gravity.TOP or Gravity.END
            layerDrawable.setDrawableByLayerId(R.id.headers_fragment_icon, iconBitmapDrawable)
            headersSupportFragment?.verticalGridView?.background =
                layerDrawable
        }
    }

    /**
     * By default every ordinary row gets an IconHeaderPresenter.
     */
    protected open fun getHeaderPresenter(item: Row): IconHeaderItemPresenter {
        return IconHeaderPresenter()
    }

    protected abstract fun getCategories()

    /**
     * A null return means the category shows no icon overlay.
     */
    protected open fun getCategoryDrawableId(currentPosition: Int): Int? {
        return null
    }

    protected abstract fun getFragmentFactory(): BrowseSupportFragment.FragmentFactory<Fragment>

    @get:DrawableRes
    protected open val menuClosedBackground: Int
        get() = R.drawable.headers_background_list

    @get:DrawableRes
    protected open val menuOpenBackground: Int
        get() = R.drawable.open_channel_menu

    /**
     * Category to select when the view is created;
     * null keeps the default selection
     */
    protected open val categoryPosition: Int?
        get() = null

    /**
     * When this returns false, the transition listener never touches the search orb's click
     * listener.
     */
    @Deprecated("This should be used teporary to support the channels menu")
    protected open fun hasSearchOrb(): Boolean {
        return false
    }

    /**
     * Called once from onActivityCreated, before getCategories.
     */
    protected abstract fun setupUi()

    protected open fun toggleClock(toggleState: Int) {}

}
