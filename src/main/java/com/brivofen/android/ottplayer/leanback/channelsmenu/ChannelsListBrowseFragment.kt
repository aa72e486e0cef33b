/*
 * Builds the channel menu as a leanback browse screen, with a header column made of the categories
 * from ChannelController plus fixed Settings, EPG grid and Exit rows. Selecting a row makes
 * PageRowFragmentFactory create either a settings fragment or a channel grid for that category.
 * getCategories drives loading: it prepends an All category, rebuilds rowsAdapter through loadData
 * and createRows, then applies the menu state passed in the activity intent. hide and show slide
 * the current grid out or in and swap the badge logo, using the animations that onActivityCreated
 * loads. onStop writes the selected row back to ChannelController, which categoryPosition and
 * loadData read.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.ClickableIconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.ChannelLogosUtil
import org.greenrobot.eventbus.EventBus

class ChannelsListBrowseFragment : AbstractBrowseFragment() {

    /**
     * Stays null unless the launching intent asks for STATE_SETTINGS.
     */
    var channelMenuState: Int? = null

    /**
     * True only when the selected header's id equals CAT_SETTINGS; with no selection or no rows
     * the id is empty, giving false, so it never returns null.
     */
    val isSettings: Boolean?
        get() {
            val currentID = getCurrentCategoryId(selectedPosition, rowsAdapter)
            return if (currentID.isEmpty()) {
                false
            } else currentID == CategoriesUtil.CAT_SETTINGS
        }

    /**
     * Both animations stay null until onActivityCreated, so hide and show before then start no
     * animation.
     */
    private var animationSlideIn: Animation? = null
    private var animationSlideOut: Animation? = null
    /**
     * Holds the delayed badge update so toggleBadge(false) and onStop can cancel it.
     */
    val showLogoHandler = Handler()
    private var categoriesList: MutableList<ChannelCategoryWrapper> = mutableListOf()


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        animationSlideIn = AnimationUtils.loadAnimation(
            activity,
            R.anim.enter_left_to_right
        )
        // fillAfter keeps the view at the animation's end state, so the slid-out grid stays off
        // screen instead of snapping back.
        animationSlideIn?.isFillEnabled = true
        animationSlideIn?.fillAfter = true

        animationSlideOut = AnimationUtils.loadAnimation(
            activity,
            R.anim.slide_out_to_left
        )
        animationSlideOut?.isFillEnabled = true
        animationSlideOut?.fillAfter = true
    }

    override fun getHeaderPresenter(item: Row): IconHeaderItemPresenter {
        return getClickableIconPresenter(item.headerItem as CategoriesHeaderItem)
    }

    /**
     * Exit and EPG grid headers get the clickable presenter; every other category header gets the
     * plain one.
     */
    private fun getClickableIconPresenter(item: CategoriesHeaderItem): IconHeaderItemPresenter {
        return if (item.imageId == CategoriesUtil.CAT_EXIT || item.imageId == CategoriesUtil.CAT_EPG_GRID) {
            ClickableIconHeaderPresenter()
        } else {
            IconHeaderItemPresenter()
        }
    }

    /**
     * True only until the factory creates its first channel grid, so only that grid sees
     * isFirstInit as true.
     */
    private var isFirstCategoryFragmentInit = true

    override fun getFragmentFactory(): PageRowFragmentFactory = PageRowFragmentFactory()

    override fun getCategoryDrawableId(currentPosition: Int) =
        CategoriesUtil.getChannelsCategoriesDrawable(getCurrentCategoryId(currentPosition, rowsAdapter))

    /**
     * Returns the imageId of the header at currentPosition, or an empty string when nothing is
     * selected or there are no rows. The guard checks selectedPosition, not currentPosition, and
     * the row there is expected to be a PageRow.
     */
    private fun getCurrentCategoryId(currentPosition: Int, rowsAdapter: ArrayObjectAdapter): String {
        if (selectedPosition < 0 || rowsAdapter.size() == 0) {
            return ""
        }
        val currentHeaderItem =
            (rowsAdapter.get(currentPosition) as PageRow).headerItem as CategoriesHeaderItem
        return currentHeaderItem.imageId
    }

    override fun hasSearchOrb(): Boolean = true

    /**
     * Stores the grid's selected index before sliding it out, then shows the chosen channel's logo
     * as the badge; mainFragment must be a ChannelListCategoryFragment.
     */
    fun hide(selectedChannelId: String) {
        (mainFragment as ChannelListCategoryFragment).saveCurrentSelectedIndex()
        mainFragment?.view?.startAnimation(animationSlideOut)
        toggleBadge(true, selectedChannelId)
    }

    /**
     * Reverses hide: restores the saved index, slides the grid back in and clears the badge.
     */
    fun show() {
        (mainFragment as ChannelListCategoryFragment).selectCurrentIndex()
        mainFragment?.view?.startAnimation(animationSlideIn)
        toggleBadge(false)
    }

    override fun setupUi() {
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.transparent)
        // Headers start hidden, so only the main fragment shows at first.
        headersState = BrowseSupportFragment.HEADERS_HIDDEN
    }

    /**
     * The clock state is forwarded only while the Settings row is selected.
     */
    override fun toggleClock(toggleState: Int) {
        if (selectedPosition < 0 ) return
        val currentCategoryId = getCurrentCategoryId(selectedPosition, rowsAdapter)
        if (currentCategoryId == CategoriesUtil.CAT_SETTINGS) {
            EventBus.getDefault().post(HandleClockEvent(toggleState))
        }
    }

    fun toggleBadge(shouldShow: Boolean, selectedChannelId: String = "") {
        // Returns quietly when the fragment is not attached.
        val context = context ?: return
        val channel = ChannelController.getChannelItemByID(selectedChannelId)
        val url = ChannelLogosUtil.extractWhiteLogo(channel?.images)

        if (shouldShow) {
            Glide.with(context).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The badge is set 500 ms after the bitmap arrives, through showLogoHandler,
                    // so a later hide of the badge can still cancel it.
                    showLogoHandler.postDelayed({
                        badgeDrawable = BitmapDrawable(resources, resource)
                    }, 500)
                }
            })
        } else {
            // A badge still waiting to appear would come back over the list.
            showLogoHandler.removeCallbacksAndMessages(null)
            badgeDrawable = null
        }
    }


    /**
     * Row layout, for categories [All, News]: 0 title, 1 All, 2 News, 3 and 4 dividers, 5
     * Settings, 6 EPG grid, 7 Exit, 8 version. Category header ids are their list indexes, and the
     * fixed rows use the HEADER_ID constants.
     */
    private fun createRows(categoriesList: List<ChannelCategoryWrapper>?) {
        val title = resources.getString(R.string.tv_channels_title)
        val headerItemTitle = HeaderItem(HEADER_TITLE, title)
        val titleRow = SectionRow(headerItemTitle)
        rowsAdapter.add(titleRow)

        if (categoriesList != null) {
            for (category in categoriesList) {
                // indexOf finds the first equal element, so two equal wrappers would share one
                // header id.
                val index = categoriesList.indexOf(category)
                val headerItem = CategoriesHeaderItem(index.toLong(), category.name, category.categoryId)
                rowsAdapter.add(PageRow(headerItem))
            }
        }

        rowsAdapter.add(DividerRow())

        rowsAdapter.add(DividerRow())

        var resTitle = resources.getString(R.string.settings)
        var headerItem = CategoriesHeaderItem(HEADER_ID_SETTINGS, resTitle, CategoriesUtil.CAT_SETTINGS)
        rowsAdapter.add(PageRow(headerItem))

        resTitle = getString(R.string.tutorial_button_grid)
        headerItem = CategoriesHeaderItem(HEADER_ID_EPG_GRID, resTitle, CategoriesUtil.CAT_EPG_GRID)
        rowsAdapter.add(PageRow(headerItem))

        resTitle = resources.getString(R.string.exit)
        headerItem = CategoriesHeaderItem(HEADER_ID_EXIT, resTitle, CategoriesUtil.CAT_EXIT)
        rowsAdapter.add(PageRow(headerItem))

        // The DEV suffix appears only when the IS_DEV preference is true.
        val mode = if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)) "DEV" else ""
        val version = "${resources.getString(R.string.version)}  3.12.3-pre1 ${mode}"
        val headerVersion = HeaderItem(HEADER_VERSION_CODE, version)
        val versionRow = SectionRow(headerVersion)
        rowsAdapter.add(versionRow)

    }


    override fun getCategories() {
        // Returns early when the fragment is not added, since the steps below need its resources
        // and activity.
        if (!isAdded) return
        categoriesList = ChannelController.getCategories()
        val categoryWrapper = ChannelCategoryWrapper().apply {
            categoryId = CategoriesUtil.CAT_ALL
            name = resources.getString(R.string.all_categories_text)
        }
        // Putting All at index 0 places it at row 1, after the title row, matching
        // CATEGORY_ALL_POSITION.
        categoriesList.add(0, categoryWrapper)
        loadData(categoriesList)
        activity?.intent?.let { intent ->
            if (intent.getIntExtra("channels_menu_state", STATE_DEFAULT) == STATE_SETTINGS) {
                // Both intent states select the Settings row without animation; only
                // STATE_SETTINGS records channelMenuState.
                channelMenuState = STATE_SETTINGS
                val position = settingsPosition
                headersSupportFragment.setSelectedPosition(position, false)
                setCategoryHeaderDrawable(R.drawable.headers_background_list, position)
            }
        }
        activity?.intent?.let { intent ->
            if (intent.getIntExtra("channels_menu_state", STATE_DEFAULT) == STATE_MAIN) {
                val position = settingsPosition
                headersSupportFragment.setSelectedPosition(position, false)
                setCategoryHeaderDrawable(R.drawable.headers_background_list, position)
                // For STATE_MAIN, focus is also asked to move left from this fragment's view.
                view?.requestFocus(View.FOCUS_LEFT)
            }
        }
        TraceHelper.stopTrace("Channel List : all categories")
    }

    /**
     * Scans the header rows for the CAT_SETTINGS PageRow, and the last match wins; with none found
     * it falls back to 1. In the layout example above it yields 5.
     */
    val settingsPosition: Int
        get() {
            var position = 1
            for (i in 0 until headersSupportFragment.adapter.size()) {
                if (headersSupportFragment.adapter[i] is PageRow) {
                    val currentHeaderItem =
                        (headersSupportFragment.adapter[i] as PageRow).headerItem as CategoriesHeaderItem
                    if (currentHeaderItem.imageId == CategoriesUtil.CAT_SETTINGS) {
                        position = i
                    }
                }
            }
            return position
        }

    private fun loadData(categoriesList: List<ChannelCategoryWrapper>) {
        // createRows appends to rowsAdapter, so the new adapter must be assigned first. Each
        // load replaces every row.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows(categoriesList)
        adapter = rowsAdapter
        // The header background is drawn at the position stored in ChannelController, not at the
        // current selection.
        setCategoryHeaderDrawable(R.drawable.headers_background_list, ChannelController.getChannelCategoryPosition())
        view?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.channel_menu_bachground))
    }

    override val categoryPosition: Int? get() = ChannelController.getChannelCategoryPosition()

    /**
     * Cancels any pending badge, marks the next menu opening as first, and saves the selection.
     * Settings, Exit and EPG grid rows are saved as CATEGORY_ALL_POSITION, so a stored position
     * only ever names a category row or the unchecked selection.
     */
    override fun onStop() {
        super.onStop()
        showLogoHandler.removeCallbacksAndMessages(null)
        isFirstMenuOpen = true
        if (selectedPosition < 0) {
            return
        }
        val currentCategoryId = getCurrentCategoryId(selectedPosition, rowsAdapter)
        if (currentCategoryId == CategoriesUtil.CAT_SETTINGS || currentCategoryId == CategoriesUtil.CAT_EXIT || currentCategoryId == CategoriesUtil.CAT_EPG_GRID) {
            ChannelController.setChannelCategoryPosition(CATEGORY_ALL_POSITION)
        } else {
            ChannelController.setChannelCategoryPosition(selectedPosition)
        }
    }

    /**
     * Forwarded to the grid shown now; mainFragment must be a ChannelListCategoryFragment.
     */
    fun onReminderChanged(hasReminder: Boolean, epg: EPG) {
        (mainFragment as ChannelListCategoryFragment).onReminderChanged(hasReminder, epg)
    }

    inner class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment {
            val categoryHeaderItem = (rowObj as PageRow).headerItem as CategoriesHeaderItem
            // imageId must parse as a Long, or toLong throws NumberFormatException; the when then
            // matches the number turned back into a string.
            val categoryID = categoryHeaderItem.imageId.toLong()

            return when (categoryID.toString()) {
                // Any id other than CAT_SETTINGS, Exit and EPG grid included, gets a channel grid.
                CategoriesUtil.CAT_SETTINGS -> {
                    view?.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.channel_menu_bachground
                        )
                    )
                    title = context?.resources?.getString(R.string.settings)
                    SettingsRowFragment()
                }

                else -> {
                    view?.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.channel_menu_bachground
                        )
                    )
                    title = ""
                    val channelFragment = ChannelListCategoryFragment()
                    channelFragment.categoryId = categoryID
                    channelFragment.isFirstInit = isFirstCategoryFragmentInit
                    // A HandleClockEvent with state 0 is posted each time a channel grid is
                    // created.
                    EventBus.getDefault().post(HandleClockEvent(0))
                    isFirstCategoryFragmentInit = false
                    channelFragment
                }
            }
        }
    }
}
