package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivity;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends MenusTestBase {

  private CategoriesActivity openCategories(MainActivity main) {
    CategoriesActivity menu = open(main, KeyEvent.KEYCODE_PROG_YELLOW, CategoriesActivity.class);
    waitFor("the category headers", () -> browse(menu).getAdapter() != null && browse(menu).getAdapter().size() > 5);
    return menu;
  }

  private static BrowseSupportFragment browse(CategoriesActivity menu) {
    return (BrowseSupportFragment) menu.getSupportFragmentManager().getFragments().get(0);
  }

  private static List<String> headers(BrowseSupportFragment browse) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < browse.getAdapter().size(); i++) {
      if (browse.getAdapter().get(i) instanceof PageRow) {
        names.add(((PageRow) browse.getAdapter().get(i)).getHeaderItem().getName());
      }
    }
    return names;
  }

  /** Moves along the headers with the arrow keys to the named one; returns its page's rows. */
  private Map<String, List<EPG>> goTo(CategoriesActivity menu, String header) {
    BrowseSupportFragment browse = browse(menu);
    int target = -1;
    for (int i = 0; i < browse.getAdapter().size(); i++) {
      Object row = browse.getAdapter().get(i);
      if (row instanceof PageRow && header.equals(((PageRow) row).getHeaderItem().getName())) {
        target = i;
      }
    }
    int headerAt = target;
    for (int i = 0; i < 20 && browse.getHeadersSupportFragment().getSelectedPosition() != target; i++) {
      press(menu, browse.getHeadersSupportFragment().getSelectedPosition() < target
          ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
      idle(Duration.ofMillis(300));
    }
    waitFor(header + " selected", () -> browse.getSelectedPosition() == headerAt);
    idle(Duration.ofSeconds(1));
    return rows(browse);
  }

  private static Map<String, List<EPG>> rows(BrowseSupportFragment browse) {
    Map<String, List<EPG>> rows = new LinkedHashMap<>();
    ObjectAdapter adapter = ((RowsSupportFragment) browse.getMainFragment()).getAdapter();
    for (int i = 0; i < adapter.size(); i++) {
      ListRow row = (ListRow) adapter.get(i);
      List<EPG> items = new ArrayList<>();
      for (int j = 0; j < row.getAdapter().size(); j++) {
        items.add((EPG) row.getAdapter().get(j));
      }
      rows.put(row.getHeaderItem().getName(), items);
    }
    return rows;
  }

  private static List<String> titles(List<EPG> epgs) {
    List<String> titles = new ArrayList<>();
    epgs.forEach(e -> titles.add(e.getChan_id() + " " + e.getStart() + " " + e.getTitle()));
    return titles;
  }

  private static List<String> jsonTitles(List<JsonObject> epgs) {
    List<String> titles = new ArrayList<>();
    epgs.forEach(e -> titles.add(e.get("chan_id").getAsString() + " " + e.get("start").getAsLong() + " "
        + e.get("title").getAsString()));
    return titles;
  }

  @Test
  public void pagesShowTheMostWatchedMyShowsAndEachCategoryBySubcategory() {
    // Another viewer of the service watches four news programmes of the archive.
    long now = System.currentTimeMillis() / 1000;
    List<JsonObject> archive = new ArrayList<>();
    for (JsonObject p : apiList("full", "full1234", "epgs/101?all=true")) {
      if (p.get("stop").getAsLong() < now && p.get("major_category").getAsString().equals("News") && archive.size() < 4) {
        archive.add(p);
        apiText("full", "full1234", "GET", "playlists/101/playlist.m3u8?begin=" + p.get("start").getAsLong()
            + "&end=" + p.get("stop").getAsLong(), null);
      }
    }
    MainActivity main = watch("demo", "demo1234");
    EPG watched = main.getCurrentEpg();
    CategoriesActivity menu = openCategories(main);
    assertEquals(List.of("Most popular", "My shows", "News", "Movies", "Sport", "Kids", "Documentary", "Music",
        "Entertainment"), headers(browse(menu)));

    waitFor("the most watched", () -> !goTo(menu, "Most popular").isEmpty());
    assertTrue(titles(goTo(menu, "Most popular").get("News")).containsAll(jsonTitles(archive)));

    assertEquals(titles(List.of(watched)), titles(goTo(menu, "My shows").get("My shows")));

    waitFor("the news page", () -> goTo(menu, "News").size() == 3);
    Map<String, List<EPG>> news = goTo(menu, "News");
    assertEquals(List.of("World", "Weather", "Business"), new ArrayList<>(news.keySet()));
    assertEquals(jsonTitles(apiList("demo", "demo1234", "epgs/categories/1/subcategories/12")), titles(news.get("Weather")));
  }

  @Test
  public void okOnAProgrammePlaysIt() {
    MainActivity main = watch("demo", "demo1234");
    CategoriesActivity menu = openCategories(main);
    waitFor("the news page", () -> goTo(menu, "News").size() == 3);
    EpgCardView card = views(browse(menu).getMainFragment().getView(), EpgCardView.class).get(0);
    EPG chosen = (EPG) item(card);
    card.performClick();
    waitFor("the programme on the TV screen", () -> host.top().get() == main && main.getCurrentEpg() != null
        && chosen.getChan_id().equals(main.getCurrentEpg().getChan_id())
        && chosen.getStart().equals(main.getCurrentEpg().getStart()));
  }

}
