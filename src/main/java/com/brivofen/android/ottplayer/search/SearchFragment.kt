/*
 * Runs an EPG programme search on a Leanback search screen and shows the matching shows as one row
 * of cards. Typed text reaches loadQuery through the search bar listener. loadQuery debounces on a
 * shared Handler, cancels any earlier request, and fills the rows adapter from the backend
 * callback. The activity reads hasResults and calls focusOnSearch to move focus. A preset term
 * arrives through the fragment arguments into the file-level searchWord; onViewCreated uses it to
 * fill the field and search at once, and onStop clears it. Delayed focus moves and queries all run
 * on the one searchHandler, so clearing it in loadQuery or onDestroy drops them together.
 */
package com.brivofen.android.ottplayer.search

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.service.EPGService
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.leanback.categories.presenter.TYPE_CATEGORIES
import com.brivofen.android.ottplayer.utils.playEpg
import retrofit2.Call

/**
 * Argument key under which the activity passes a preset query.
 */
const val SEARCH_WORD = "searchWord"
/**
 * Shared by every instance in the process rather than held per fragment, and kept until onStop
 * resets it.
 */
private var searchWord: String? = null
/**
 * onQueryTextChange does not send typed queries shorter than three characters.
 */
private const val MIN_SEARCH_SYMBOLS = 3
/**
 * A request is sent only after this much quiet time; if keys arrive 900 ms apart or closer, only
 * the final text is searched.
 */
private const val SEARCH_DEBOUNCE_MILLIS = 900L
private const val SEARCH_DELAY_MILLIS = 500L

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Created on the constructing thread's looper; it carries the debounced query and every
     * delayed focus move.
     */
    private val searchHandler = Handler()
    private val mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Set while a request is in flight so that the next loadQuery can cancel it; both callbacks
     * reset it to null.
     */
    private var cancelSearchListener: EPGService.CancelSearchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        val searchBar = rootView?.findViewById<SearchBar>(R.id.lb_search_bar)
        val searchText = rootView?.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        // The editor starts unfocusable. It becomes focusable below when no term is preset, after
        // preset results arrive, or through focusOnSearch.
        searchText?.isFocusable = false

        var speachOrb = searchBar?.findViewById<View>(R.id.lb_search_bar_speech_orb)
        speachOrb?.isFocusableInTouchMode = false
        speachOrb?.visibility = View.GONE

        val searchBarItems = searchBar?.findViewById<View>(R.id.lb_search_bar_items)
        context?.let {
            searchBarItems?.setBackgroundColor(ContextCompat.getColor(it, R.color.search_color))
        }

        // Only a non-null argument overwrites searchWord; otherwise the shared value stays as it
        // was.
        arguments?.let {
            it.getString(SEARCH_WORD)?.let { term ->
                searchWord = term
            }
        }

        // With no preset term the user has to type, so focus goes straight to the editor.
        if (searchWord == null) {
            searchText?.isFocusable = true
            searchBar?.isFocusable = true
            searchText?.requestFocus()
        }

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)

        context?.let { ctx ->
            badgeDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_search_sm)
        }

        // Clicking an EPG card starts playback of that card's channel at the show's start time;
        // other item types are ignored.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is EPG -> activity?.let { playEpg(it, item.chan_id, item.start) }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Clears the shared preset, so search opened later without arguments does not run the old
        // term again.
        searchWord = null
    }

    override fun onDestroy() {
        // Pending focus moves and a waiting query would act on a closed screen.
        searchHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.rowsSupportFragment.setPresenterSelector(CategoriesRowSelector())
        val searchBar = view.findViewById<SearchBar>(R.id.lb_search_bar)
        val searchText = view.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        searchText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    // After 500 ms, focus moves to the results and the keyboard closes. A
                    // loadQuery call within that window removes this runnable along with
                    // everything else on the handler.
                    searchHandler.postDelayed(object : Runnable {
                        override fun run() {
                            focusOnResults()
                            hideNativeKeyboard()
                        }
                    }, SEARCH_DELAY_MILLIS)
                }

                return EditorInfo.IME_ACTION_SEARCH == actionId
            }
        })

        // A preset term fills the editor and searches with focus sent to the results; this runs
        // before the custom listener below is installed.
        searchWord?.let {
            searchText?.setText(it, TextView.BufferType.EDITABLE)
            loadQuery(it, true)
        }

        searchBar.setSearchBarListener(object : SearchBar.SearchBarListener {
            override fun onSearchQueryChange(query: String?) {
                onQueryTextChange(query)
            }

            // Left empty; the IME search action is handled by the editor action listener above.
            override fun onSearchQuerySubmit(query: String?) {
            }

            override fun onKeyboardDismiss(query: String?) {
                // Focus moves to the results 200 ms after the keyboard is dismissed.
                searchHandler.postDelayed(object : Runnable {
                    override fun run() {
                        focusOnResults()
                    }
                }, 200)
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Queries shorter than the minimum, which onQueryTextChange never sends, are searched here
        // with focus sent to the results; longer ones only move focus.
        if (query != null && query.length < MIN_SEARCH_SYMBOLS) {
            loadQuery(query, true)
        } else {
            focusOnResults()
        }

        return true
    }

    internal fun hideNativeKeyboard() {
        // Without a context, after the screen has gone, there is no keyboard to hide.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Example: "ab" returns false and sends nothing, while "abc" starts a debounced search
        // without moving focus.
        if (newQuery == null || newQuery.length < MIN_SEARCH_SYMBOLS) {
            return false
        }

        loadQuery(newQuery, false)
        return true
    }

    fun hasResults(): Boolean {
        // Counts rows, not cards. Each successful search adds one row even when no show passes the
        // filter, so this is true after any successful search.
        return mRowsAdapter.size() > 0
    }

    fun focusOnSearch() {
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()
        view?.findViewById<View>(R.id.lb_search_text_editor)?.let {
            // onCreateView may have left the editor unfocusable, so it is enabled before focus is
            // requested.
            it.isFocusable = true
            it.requestFocus()
        }
    }

    fun focusOnResults() {
        // If the grid does not exist yet, nothing happens.
        rowsSupportFragment.verticalGridView?.requestFocus()
    }

    private fun loadQuery(query: String, shouldFocusOnResults: Boolean = false) {
        // Clears every pending runnable on the shared handler, including focus moves queued by the
        // editor or keyboard listeners, before cancelling the request in flight.
        searchHandler.removeCallbacksAndMessages(null)
        // Cancel previous search requests
        cancelSearchListener?.onCancelSerarch()
        // Debounce search requests
        searchHandler.postDelayed(object: Runnable {
            override fun run() {
                // The returned listener is kept so that the next call can abort this request.
                cancelSearchListener = MHApi.getInstance().search(query,
                        object : ARestService.WrapperCallback<List<EPG>> {
                            override fun success(response: List<EPG>?) {
                                cancelSearchListener = null

                                context?.let {
                                    // Results replace the previous row; with no context, as after
                                    // detaching, nothing on screen changes.
                                    mRowsAdapter.clear()
                                    val cardPresenter = EpgCardPresenter(TYPE_CATEGORIES, it, "", 0L)
                                    val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                                    val header = HeaderItem(3338L,
                                            getString(R.string.results))

                                    var currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
                                    // Channel visibility and lock filtering happen before the
                                    // start-time filter.
                                    val allVisibleAndUnlocked = ChannelController
                                            .getVisibleAndUnlockedChannelsShows(response)
                                    // Only shows that have already started
                                    listRowAdapter.addAll(0, allVisibleAndUnlocked.filter {
                                        // Example: with the current time at 1000, a show starting
                                        // at 1000 is kept and one starting at 1001 is dropped.
                                        it.start <= currentTimeInSeconds
                                    })

                                    val row = ListRow(header, listRowAdapter)
                                    mRowsAdapter.add(row)

                                    val searchText = view?.findViewById<SearchEditText>(R.id.lb_search_text_editor)
                                    val searchBar = view?.findViewById<SearchBar>(R.id.lb_search_bar)
                                    // Only preset searches ask for this. After 100 ms, focus goes
                                    // to the results and the editor and bar become focusable
                                    // again.
                                    if (shouldFocusOnResults) {
                                        searchHandler.postDelayed(object: Runnable {
                                            override fun run() {
                                                focusOnResults()
                                                searchText?.isFocusable = true
                                                searchBar?.isFocusable = true
                                            }
                                        }, 100)
                                    }
                                }
                            }

                            override fun failure(call: Call<*>?, t: Throwable) {
                                // On failure the listener is dropped and the earlier results stay
                                // on screen.
                                cancelSearchListener = null
                            }
                        })
            }
        }, SEARCH_DEBOUNCE_MILLIS)
    }
}
