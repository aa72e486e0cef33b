/*
 * Supplies Leanback with one row presenter for every item, whatever its type: a ListRowPresenter
 * built on first request, cached, and given a row header that uses the categories header layout.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter

import com.brivofen.android.ottplayer.R

import java.util.HashMap

class CategoriesRowSelector : PresenterSelector() {

    private val presenters = HashMap<String, Presenter>()

    override fun getPresenter(item: Any): Presenter? {
        return getListRowPresenter()
    }

    private fun getListRowPresenter(): Presenter {
        var presenter = presenters["list_row"]
        if (presenter == null) {
            // Focus zoom factor 2 and no focus dimmer; the header presenter is set before caching,
            // so every later lookup returns the configured instance.
            presenter = ListRowPresenter(2, false)
            presenter.headerPresenter = object : RowHeaderPresenter(R.layout.lb_row_header_categories) {}
            presenters["list_row"] = presenter
        }
        return presenter
    }

}
