/*
 * Maps category identifiers to drawable and string resource ids for menus. There are two id
 * schemes. Integer category ids go through getCatDrawable. String channel-category ids, plus the
 * exit, settings and all entries, go through getChannelsCategoriesDrawable and
 * getCategoryNameByID. Some numeric values appear in both schemes, such as 100, but they never
 * collide because one is an Int and the other a String. Each lookup returns a fallback resource
 * for an unknown id instead of failing.
 */
package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.R

object CategoriesUtil {
    const val CAT_EXIT = "17"
    const val CAT_SETTINGS = "18"
    const val CAT_EPG_GRID = "21"

    /**
     * Ids are matched only by string equality, so this value must stay distinct from every channel
     * category id below.
     */
    const val CAT_ALL = "7777777"

    private const val CHAN_CAT_POPULAR = "10" //Най-Гледано
    private const val CHAN_MULTY = "20" //Мултимедия
    private const val CHAN_CAT_MOVIES = "30" //movie theaters
    private const val CHAN_TV_SERIES = "40" //TV series
    private const val CHAN_CAT_SPORT = "50" //Спорт
    private const val CHAN_CAT_HOBBIES = "60" //	Хоби
    private const val CHAN_CAT_EDUCATION = "70" //образование
    private const val CHAN_CAT_KIDS = "80" //Деца
    private const val CHAN_CAT_FOLK_MUSIC = "90" //Музикални
    private const val CHAN_CAT_POP_MUSIC = "95" //	Поп музика
    private const val CHAN_CAT_NEWS = "100" //Новини
    private const val CHAN_CAT_ADULT = "150" //Възрастни


    /**
     * These integer ids are read only by getCatDrawable; CAT_POPULAR and CAT_MYSHOWS are public,
     * and the rest are used only inside this object.
     */
    const val CAT_POPULAR = 99
    private const val CAT_MOVIES = 100
    private const val CAT_PUBLICISTICS = 110
    private const val CAT_SHOW = 120
    private const val CAT_SPORT = 130
    private const val CAT_KIDS = 140
    private const val CAT_MUSIC = 150
    private const val CAT_CULTURE = 160
    private const val CAT_NEWS = 170
    private const val CAT_EDUCATION = 180
    private const val CAT_TOURISM = 190
    private const val CAT_OTHERS = 210
    const val CAT_MYSHOWS = 98

    //Category Icons get
    fun getCatDrawable(categoryId: Int, position: Int) = when (categoryId) {
        CAT_POPULAR -> R.drawable.ic_popular_focus_1
        CAT_MOVIES -> R.drawable.ic_film_focus
        CAT_PUBLICISTICS -> R.drawable.ic_news_focus
        CAT_SHOW -> R.drawable.ic_show_focus
        CAT_SPORT -> R.drawable.ic_sport_focus
        CAT_KIDS -> R.drawable.ic_kids_focus
        CAT_MUSIC -> R.drawable.ic_music_focus
        CAT_CULTURE -> R.drawable.ic_cultural_focus
        CAT_NEWS -> R.drawable.ic_popular_focus
        CAT_EDUCATION -> R.drawable.ic_education_focus
        CAT_TOURISM -> R.drawable.ic_hobby_focus
        CAT_OTHERS -> R.drawable.ic_others_focus
        CAT_MYSHOWS -> R.drawable.ic_mine_focus
        else -> getSubCatDrawable(position)
    }

    //Get large sub category icons
    private fun getSubCatDrawable(categoryPosition: Int) = when (categoryPosition % 2 == 0) {
        true -> R.drawable.category_icon_anim_1
        false -> R.drawable.category_icon_anim_2
    }

    fun getChannelsCategoriesDrawable(categoryId: String?): Int {
        // Null, empty and CAT_ALL share the all-channels icon; this check runs before the when, so
        // a null id never reaches it.
        if ((categoryId.isNullOrEmpty()) || (categoryId == CAT_ALL)) {
            return R.drawable.ic_all_channels_focus
        }

        // Ids not listed, including CAT_EPG_GRID, fall back to ic_popular_focus_1.
        return when (categoryId) {
            CAT_SETTINGS -> R.drawable.ic_channel_settings_focus_1
            CAT_EXIT -> R.drawable.ic_logout_focus
            CHAN_CAT_POPULAR -> R.drawable.ic_popular_focus
            CHAN_MULTY -> R.drawable.ic_documentary_focus
            CHAN_CAT_MOVIES -> R.drawable.ic_film_focus
            CHAN_TV_SERIES -> R.drawable.category_tv_series
            CHAN_CAT_SPORT -> R.drawable.ic_sport_focus
            CHAN_CAT_HOBBIES -> R.drawable.ic_hobby_focus
            CHAN_CAT_EDUCATION -> R.drawable.ic_education_focus
            CHAN_CAT_KIDS -> R.drawable.ic_kids_focus
            CHAN_CAT_FOLK_MUSIC -> R.drawable.category_folk
            CHAN_CAT_POP_MUSIC -> R.drawable.ic_music_focus
            CHAN_CAT_NEWS -> R.drawable.ic_news_focus
            CHAN_CAT_ADULT -> R.drawable.category_adults
            else -> R.drawable.ic_popular_focus_1
        }
    }

    fun getCategoryNameByID(id: String): Int {
        // Unlisted ids, including CHAN_CAT_POPULAR, CAT_SETTINGS, CAT_EXIT and CAT_EPG_GRID,
        // resolve to the same string as CAT_ALL.
        return when (id) {
            CAT_ALL -> R.string.cat_name_all
            CHAN_MULTY -> R.string.cat_name_multi
            CHAN_CAT_MOVIES -> R.string.cat_name_movies
            CHAN_TV_SERIES -> R.string.cat_name_series
            CHAN_CAT_SPORT -> R.string.cat_name_sport
            CHAN_CAT_HOBBIES -> R.string.cat_name_hobbies
            CHAN_CAT_EDUCATION -> R.string.cat_name_education
            CHAN_CAT_KIDS -> R.string.cat_name_kids
            CHAN_CAT_FOLK_MUSIC -> R.string.cat_name_folk
            CHAN_CAT_POP_MUSIC -> R.string.cat_name_pop
            CHAN_CAT_NEWS -> R.string.cat_name_news
            CHAN_CAT_ADULT -> R.string.cat_name_adult
            else -> R.string.cat_name_all
        }
    }
}
