/*
 * Builds a leanback browse menu of show categories fetched from the backend. The menu has a fixed
 * archive section header, two built-in pages, and one page row per returned category, sorted by
 * position. When the browse fragment asks for a page's content, the inner factory updates the
 * title and search visibility. It then returns the CategoryRowsFragment cached for that category
 * id, or creates and caches a new one. The fetched names are recorded in the shared
 * sortedCategoriesNames list, and on detach the cache is cleared and the selected row is saved in
 * ChannelController, which categoryPosition reads back.
 */
package com.brivofen.android.ottplayer.leanback.categories

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.SectionRow
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.View

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AddTrace
import com.google.firebase.perf.metrics.Trace
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.header.CategoriesItem
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesTitleView
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_TITLE
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class CategoriesBrowseFragment : AbstractBrowseFragment() {

    /**
     * Latest categories from the backend, cleared and refilled on each non-empty response.
     */
    private var categories: MutableList<Category> = mutableListOf()
    /**
     * Page fragments keyed by category id, handed to every factory so revisiting a page reuses its
     * fragment; emptied in onDetach.
     */
    private val fragmentMap = HashMap<Int, CategoryRowsFragment>()

    inner class PageRowFragmentFactory(private val categoriesHelper: CategoriesEpgHolder,
                                       private val fragmentMap: HashMap<Int, CategoryRowsFragment>) : BrowseSupportFragment.FragmentFactory<androidx.fragment.app.Fragment>() {

        @AddTrace(name = "Categories - Category's EPGs", enabled = true)
        override fun createFragment(row: Any?): Fragment? {
            val trace: Trace = FirebasePerformance.startTrace("Categories - Category's EPGs")

            // Rows are 0 header, 1 divider, 2 most popular, 3 my shows, 4 divider, then
            // categories, so search stays visible only up to the most-popular page.
            if (titleView is CategoriesTitleView) {
                (titleView as CategoriesTitleView).setSearchVisibility(if (selectedPosition > 2) View.INVISIBLE else View.VISIBLE)
            }

            // Expects only PageRows whose header is a CategoriesItem; any other row fails this
            // cast.
            val categoryItem = (row as PageRow).headerItem as CategoriesItem

            setTitle(categoryItem.name)

            // Built-in pages are keyed by CAT_POPULAR and CAT_MYSHOWS, so they are cached
            // alongside real categories; items sharing an id share one fragment.
            val categoryRowsFragment = fragmentMap[categoryItem.category]
                    ?: createCategoryRowsFragment(categoryItem)
            trace.stop()
            return categoryRowsFragment
        }

        private fun createCategoryRowsFragment(categoryItem: CategoriesItem): CategoryRowsFragment {
            val categoryRowsFragment = CategoryRowsFragment()
            // Stored before being configured, so the next request for this category returns this
            // same instance.
            fragmentMap[categoryItem.category] = categoryRowsFragment
            categoryRowsFragment.categoryItem = categoryItem
            categoryRowsFragment.categoriesHelper = categoriesHelper

            return categoryRowsFragment
        }
    }

    override fun getFragmentFactory(): BrowseSupportFragment.FragmentFactory<androidx.fragment.app.Fragment> {
        // Each call makes a new factory with an empty CategoriesEpgHolder, but cached pages
        // persist because the map belongs to this fragment.
        return PageRowFragmentFactory(CategoriesEpgHolder(HashMap()), fragmentMap)
    }

    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        val row = rowsAdapter[currentPosition]
        // Section and divider rows have no category, so they yield null.
        return if (row is PageRow) {
            val category = (row.headerItem as CategoriesItem).category
            val position = (row.headerItem as CategoriesItem).position
            CategoriesUtil.getCatDrawable(category, position)
        } else {
            null
        }
    }

    override fun setupUi() {
        // The transition stays pending until a successful, non-empty response starts it; on
        // failure or empty data it is never started.
        prepareEntranceTransition()
        EventBus.getDefault().post(HandleClockEvent(0))
    }

    override fun getCategories() {
        try {
            MHApi.getInstance().getCategories(object : ARestService.WrapperCallback<CategoryResponse> {

                override fun success(response: CategoryResponse?) {
                    // An empty or missing response leaves the current list and rows untouched.
                    if (response == null || response.data == null || response.data.isEmpty()) {
                        return
                    }
                    categories.clear()
                    for (s in response.data.keys) {
                        val category = response.data[s]
                        if (category != null)
                            categories.add(category)
                    }
                    // Ascending by position: positions 5, 1, 3 become 1, 3, 5.
                    categories.sortWith(Comparator { lhs, rhs -> lhs.position - rhs.position })

                    loadData(categories)

                    startEntranceTransition()
                }

                override fun failure(call: Call<*>?, t: Throwable) {
                    // failures are ignored
                }
            })
        } catch (e: IllegalStateException) {
            // If the call throws IllegalStateException, the hosting activity is finished instead.
            activity?.finish()
        }

    }

    private fun loadData(categories: List<Category>) {
        // Skips loading unless attached, since requireContext below throws without a context.
        if (context == null || activity == null || !isAdded) {
            return
        }

        // A fresh adapter per load means rows from a previous fetch never accumulate.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows(categories)
        setAdapter(rowsAdapter)
        view?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.categories_menu_bachground))
    }

    private fun createRows(categoriesList: List<Category>) {
        if (context == null || context!!.applicationContext == null) {
            return
        }
        val appContext = context!!.applicationContext
        // The header takes HEADER_TITLE and the two built-in pages the next two ids.
        var itemId = HEADER_TITLE
        rowsAdapter.add(SectionRow(HeaderItem(itemId, appContext.getString(R.string.tv_archive))))
        rowsAdapter.add(DividerRow())
        // most popular
        itemId++
        rowsAdapter.add(PageRow(CategoriesItem(itemId, appContext.getString(R.string.most_popular_shows), CategoriesUtil.CAT_POPULAR, 0, null)))
        //fav
        itemId++
        rowsAdapter.add(PageRow(CategoriesItem(itemId, appContext.getString(R.string.my_shows), CategoriesUtil.CAT_MYSHOWS, 0, null)))
        //separator
        rowsAdapter.add(DividerRow())
        for (category in categoriesList) {
            // Category rows use their index in the sorted list as id, e.g. the third category gets
            // 2, regardless of the ids above.
            itemId = categoriesList.indexOf(category).toLong()
            val categoriesItem = CategoriesItem(itemId, category.name, category.id, category.position, category.subcategories)
            rowsAdapter.add(PageRow(categoriesItem))
            // Names are only ever appended, so the shared list keeps first-seen order across
            // fetches.
            if (!sortedCategoriesNames.contains(category.name)) {
                sortedCategoriesNames.add(category.name)
            }

        }
        // Ends the menu trace once every row is in the adapter.
        TraceHelper.stopTrace("Categories - Menu")

    }

    override fun onResume() {
        super.onResume()
        // Restarts the title clock; onPause stops it with clearTimeTask, so updates run only while
        // resumed.
        if (titleView != null)
            (titleView as CategoriesTitleView).updateTime()
    }

    override fun onPause() {
        if (titleView != null)
            (titleView as CategoriesTitleView).clearTimeTask()
        super.onPause()
    }

    override fun onDetach() {
        fragmentMap.clear()
        // Saved here so categoryPosition can restore the selection when the menu is shown again.
        ChannelController.setCategoryPosition(selectedPosition)
        super.onDetach()
    }

    /**
     * Reflects the row saved at the last detach.
     */
    override val categoryPosition: Int?
        get() = ChannelController.getCategoryPosition()


}
