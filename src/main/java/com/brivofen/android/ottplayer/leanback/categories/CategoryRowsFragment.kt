package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.header.CategoriesItem
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractEpgRowFragment
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import retrofit2.Call

/**
 * A wrapper fragment for leanback paging which shows list of epgs
 * and its subcategories
 */
class CategoryRowsFragment : AbstractEpgRowFragment() {

    private var isLoaded = false
    private val loadHandler = Handler()
    private lateinit var categoriesActivity: CategoriesActivity

    lateinit var categoriesHelper: CategoriesEpgHolder

    var categoryItem: CategoriesItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a CategoriesActivity, or this cast throws ClassCastException. Row
        // creation later reads its current EPG channel id and start.
        categoriesActivity = activity as CategoriesActivity
        getSubCategories()
    }

    private fun getSubCategories() {
        // categoryItem must be set before onCreate runs. If it is still null, no data is
        // requested.
        categoryItem ?: return

        categoryItem?.let { categoryItem ->
            when (categoryItem.category) {
                // "My shows" category
                CategoriesUtil.CAT_MYSHOWS -> getMyShows()
                // "Most popular shows" category
                CategoriesUtil.CAT_POPULAR -> getMostPopularShows()
                else -> getAllSubCategories()
            }
        }
    }

    private fun getMyShows() {
        // Lists are cached per key in categoriesHelper. For a cached key no request is sent, and
        // the rows are built from the cached list, which may have arrived while this page was away.
        // That is posted: a page made again counts as added only once onCreate has returned.
        if (categoriesHelper.containsKey(CategoriesUtil.CAT_MYSHOWS)) {
            val title = getString(R.string.my_shows)
            loadHandler.post { loadData(title, categoriesHelper.getEpgList(CategoriesUtil.CAT_MYSHOWS), categoryItem?.subcategories) }
        } else {
            MHApi.getInstance().getMyShows(object : ARestService.WrapperCallback<List<EPG>> {
                override fun success(response: List<EPG>?) {
                    response?.let { epg ->
                        val filtered = ChannelController.getVisibleAndUnlockedChannelsShows(epg)

                        categoriesHelper.put(CategoriesUtil.CAT_MYSHOWS, filtered)

                        // The response can arrive after the fragment has detached, and getString
                        // needs an attached activity.
                        if (activity != null) {
                            loadData(getString(R.string.my_shows), filtered, categoryItem?.subcategories)
                        }
                    }
                }

                // Failures are ignored, so no rows are built and the key stays uncached for a
                // later attempt.
                override fun failure(call: Call<*>?, t: Throwable) = Unit
            })
        }
    }

    private fun getMostPopularShows() {
        if (categoriesHelper.containsKey(CategoriesUtil.CAT_POPULAR)) {
            val title = getString(R.string.most_popular_shows)
            loadHandler.post { loadData(title, categoriesHelper.getEpgList(CategoriesUtil.CAT_POPULAR), categoryItem?.subcategories) }
        } else {
            MHApi.getInstance().getMostWatchedShows(object : ARestService.WrapperCallback<List<EPG>> {

                override fun success(response: List<EPG>?) {
                    response?.let { epg ->
                        //filtering only unlocked epgs data
                        val filtered = ChannelController.getVisibleAndUnlockedChannelsShows(epg)
                        // This must be cached before loadData, because
                        // createMostPopularCategoryRows reads the list back from key 99 rather
                        // than from the argument.
                        categoriesHelper.put(CategoriesUtil.CAT_POPULAR, filtered)

                        if (activity != null) {
                            loadData(getString(R.string.most_popular_shows), filtered, categoryItem?.subcategories)
                        }
                    }
                }

                override fun failure(call: Call<*>?, t: Throwable) = Unit
            }, true)
        }
    }

    /**
     * Sets data for epgList or subcategories
     * @param title - row title
     * @param epgList - new EPG
     * @param subcategoriesList - list of subcategories
     */
    fun loadData(title: String, epgList: List<EPG>?, subcategoriesList: List<Subcategory>?) {
        // isLoaded makes this one-shot: once rows are built, later calls do nothing. The activity
        // and isAdded checks keep getString and row building off a detached fragment.
        if (!isLoaded && activity != null && isAdded) {
            loadHandler.postDelayed({
                // The fragment may detach during the delay, so context is checked again here. A
                // page shown again may have posted twice; only the first builds the rows.
                if (context == null || isLoaded) return@postDelayed

                if (subcategoriesList == null) {
                    epgList ?: return@postDelayed

                    // The most popular path is chosen by comparing against the localized title
                    // string. Those shows are grouped into several rows instead of one.
                    if (title == context?.getString(R.string.most_popular_shows)) {
                        createMostPopularCategoryRows()
                    } else {
                        createRow(title, epgList, categoriesActivity.currentEpgChannelId,
                                categoriesActivity.currentEpgStart)
                    }
                } else {
                    createRows(subcategoriesList)
                }

                // This is set only after rows are built. An early return above leaves it false, so
                // a later call can still load.
                isLoaded = true
                mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
            }, LOAD_DATA_DELAY)
        }
    }

    /**
     * Creates rows from passing @param
     * currentSubcategories
     */
    private fun createRows(currentSubcategories: List<Subcategory>) {
        if (currentSubcategories.isEmpty()) return

        categoryItem?.let {
            currentSubcategories.forEach {
                val epgList = categoriesHelper.getEpgList(it.id)

                // This capitalizes the first letter, so "drama" becomes "Drama". A null or empty
                // minorCategory gives an empty title.
                val title = if (!TextUtils.isEmpty(it.minorCategory)) {
                    "${it.minorCategory!!.substring(0, 1).toUpperCase()}${it.minorCategory!!.substring(1)}"
                } else {
                    ""
                }

                // A subcategory with no cached list gets no row.
                epgList?.let {
                    createRow(title, epgList, categoriesActivity.currentEpgChannelId,
                            categoriesActivity.currentEpgStart)
                }
            }
        }
    }

    /**
     * Groups the most popular epgs by category name, newest first,
     * and adds a row for each category with at least MIN_COUNT_POPULAR_SHOWS shows
     */
    private fun createMostPopularCategoryRows() {
        if (sortedCategoriesNames.isEmpty()) return

        val mostPopularEpgList = categoriesHelper.getEpgList(CategoriesUtil.CAT_POPULAR)

        sortedCategoriesNames.forEach { categoryName ->
            val mostPopularSubCategoryList = mostPopularEpgList?.filter { it.major_category == categoryName }
            mostPopularSubCategoryList?.let {

                // Newest start comes first. Scaling by 1000 keeps the same order.
                val sorted = it.sortedByDescending { item -> item.start * 1000 }
                // Groups smaller than MIN_COUNT_POPULAR_SHOWS are dropped, so 3 shows give no row
                // and 4 do.
                if (sorted.size >= MIN_COUNT_POPULAR_SHOWS) {
                    createRow(categoryName, sorted, categoriesActivity.currentEpgChannelId,
                            categoriesActivity.currentEpgStart)
                }
            }
        }
    }

    /**
     * Fetches the EPG of each sub category of the main category
     */
    private fun getAllSubCategories() {
        categoryItem?.subcategories ?: return

        categoryItem?.let {
            val subcategories = it.subcategories ?: return
            subcategories.forEach { subCategory ->
                if (!categoriesHelper.containsKey(subCategory.id)) {
                    MHApi.getInstance().getFilteredResults(
                            categoryItem?.category.toString(),
                            subCategory.id.toString(),
                            object : ARestService.WrapperCallback<List<EPG>> {
                                override fun success(response: List<EPG>?) {
                                    response?.let { epg ->
                                        val filtered = ChannelController.getVisibleAndUnlockedChannelsShows(epg)

                                        // The key is the subcategory id, which is what createRows
                                        // reads back with getEpgList(it.id).
                                        categoriesHelper.put(subCategory.id, filtered)

                                        //rows are loaded once every subcategory's data has arrived,
                                        //in whatever order the responses come
                                        if (subcategories.all { categoriesHelper.containsKey(it.id) }) {
                                            loadData("", null, subcategories)
                                        }
                                    }
                                }

                                override fun failure(call: Call<*>?, t: Throwable) = Unit
                            })
                }
            }
            // Every list cached already, for example when the replies came while this page was
            // away: no reply is awaited, so the rows are built from the cache (posted, as above).
            if (subcategories.all { categoriesHelper.containsKey(it.id) }) {
                loadHandler.post { loadData("", null, subcategories) }
            }
        }
    }
}
