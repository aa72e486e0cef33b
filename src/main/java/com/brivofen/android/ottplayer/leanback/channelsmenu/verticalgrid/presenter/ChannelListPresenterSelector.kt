/*
 * Maps each channels-menu row to a leanback presenter by the row's type tag. Presenters are built
 * lazily and cached in a map, so all rows of one type share a single presenter instance for the
 * selector's life.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row

class ChannelListPresenterSelector(val context: Context?) : PresenterSelector() {
    private val presenters = HashMap<Row.Type, Presenter>()

    override fun getPresenter(item: Any): Presenter? {
        (item as? Row)?.let {
            var presenter: Presenter? = presenters[it.type]
            if (presenter == null) {
                // Only DATE_ROW gets the context; EPG_ROW falls to the else branch and is drawn as
                // an empty row.
                when (it.type) {
                    Row.Type.DATE_ROW ->  presenter = DateTimePresenter(context)
                    Row.Type.CHANNEL_ROW -> presenter = RowCardPresenter()
                    Row.Type.EMPTY_ROW -> presenter = EmptyRowPresenter()
                    else -> presenter = EmptyRowPresenter()
                }
            }
            presenter.let { prst ->
                presenters[it.type] = prst
            }
            return presenter
        } ?: kotlin.run {
            throw RuntimeException(java.lang.String.format("The PresenterSelector only supports data items of type '%s'", Row::class.java.name))
        }
    }
}
