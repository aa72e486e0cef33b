package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivity;
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment;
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

  /**
   * Returns only once the browse fragment's header adapter exists and holds more than five rows,
   * so tests that read or pick headers find them filled.
   */
  private CategoriesActivity openCategories(MainActivity main) {
    CategoriesActivity menu = open(main, KeyEvent.KEYCODE_PROG_YELLOW, CategoriesActivity.class);
    waitFor("the category headers", () -> browse(menu).getAdapter() != null && browse(menu).getAdapter().size() > 5);
    return menu;
  }

  /** Along the headers to the named page; returns its rows. */
  private Map<String, List<EPG>> goTo(CategoriesActivity menu, String name) {
    // Navigates, waits for the page to be the main fragment, then idles one more second so rows
    // that arrive after the page is made are in its adapter before they are read; as a waitFor
    // condition, each poll navigates and reads again.
    header(menu, browse(menu), name);
    waitFor("the " + name + " page", () -> onPage(menu, name));
    idle(Duration.ofSeconds(1));
    return rows(browse(menu));
  }

  /**
   * False for any main fragment that is not a CategoryRowsFragment, such as while a page is still
   * being swapped in.
   */
  private static boolean onPage(CategoriesActivity menu, String name) {
    return browse(menu).getMainFragment() instanceof CategoryRowsFragment
        && name.equals(((CategoryRowsFragment) browse(menu).getMainFragment()).getCategoryItem().getName());
  }

  /** Down the headers to the next page, running the app only until that page is made. */
  private void quicklyDownTo(CategoriesActivity menu, String name) {
    // One key down, then up to 100 steps of 2 ms of main-looper time (200 ms at most), stopping as
    // soon as the page shows; no extra idling, so the page's replies can still be pending when the
    // next key comes.
    press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
    for (int i = 0; i < 100 && !onPage(menu, name); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
    }
  }

  /**
   * A LinkedHashMap keeps the adapter's row order, which the subcategory assertion relies on; the
   * casts assume a RowsSupportFragment of ListRows, and a repeated row name keeps only its last
   * row.
   */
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

  /**
   * One string per programme, "channel start title", e.g. "101 3600 Morning news", so app and
   * backend lists compare as plain strings.
   */
  private static List<String> titles(List<EPG> epgs) {
    List<String> titles = new ArrayList<>();
    epgs.forEach(e -> titles.add(e.getChan_id() + " " + e.getStart() + " " + e.getTitle()));
    return titles;
  }

  /**
   * Same format as titles, built from the backend's JSON fields, so the two can be compared
   * directly.
   */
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
    // Epoch seconds, the unit of the guide's start and stop fields; the archive request for each
    // of up to four ended News programmes of channel 101, made under the other account, is the
    // viewing that makes it most watched.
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
    // Waits until the backend has recorded the demo account's play, so the My shows page has
    // content to show.
    waitFor("the play counted", () -> !apiList("demo", "demo1234", "users/me/lastContent").isEmpty());
    CategoriesActivity menu = openCategories(main);
    List<String> headers = headers(browse(menu));
    // Null header names are dropped so only the named pages are compared, in order.
    headers.removeIf(java.util.Objects::isNull);
    assertEquals(List.of("Most popular", "My shows", "News", "Movies", "Sport", "Kids", "Documentary", "Music",
        "Entertainment"), headers);

    waitFor("my shows", () -> goTo(menu, "My shows").containsKey("My shows"));
    assertEquals(titles(List.of(watched)), titles(goTo(menu, "My shows").get("My shows")));

    waitFor("the most watched", () -> goTo(menu, "Most popular").containsKey("News"));
    // Only inclusion is checked: the News row of Most popular may hold other programmes besides
    // these four.
    assertTrue(titles(goTo(menu, "Most popular").get("News")).containsAll(jsonTitles(archive)));

    waitFor("the news page", () -> !goTo(menu, "News").isEmpty());
    Map<String, List<EPG>> news = goTo(menu, "News");
    assertEquals(List.of("World", "Weather", "Business"), new ArrayList<>(news.keySet()));
    // The Weather row must match, in order, the backend's list for subcategory 12 of category 1.
    assertEquals(jsonTitles(apiList("demo", "demo1234", "epgs/categories/1/subcategories/12")), titles(news.get("Weather")));
  }

  @Test
  public void okOnAProgrammePlaysIt() {
    MainActivity main = watch("demo", "demo1234");
    CategoriesActivity menu = openCategories(main);
    waitFor("the news page", () -> !goTo(menu, "News").isEmpty());
    EpgCardView card = views(browse(menu).getMainFragment().getView(), EpgCardView.class).get(0);
    EPG chosen = (EPG) item(card);
    card.performClick();
    // Playing is confirmed by the TV screen being back on top with the card's channel and start
    // time.
    waitFor("the programme on the TV screen", () -> host.top().get() == main && main.getCurrentEpg() != null
        && chosen.getChan_id().equals(main.getCurrentEpg().getChan_id())
        && chosen.getStart().equals(main.getCurrentEpg().getStart()));
  }

  @Test
  public void aPageLeftBeforeItsProgrammesCameShowsThemWhenChosenAgain() {
    MainActivity main = watch("demo", "demo1234");
    CategoriesActivity menu = openCategories(main);
    // Starts from My shows so each quicklyDownTo below moves exactly one header.
    header(menu, browse(menu), "My shows");
    // Past News at once: its programmes come after the page has gone.
    quicklyDownTo(menu, "News");
    quicklyDownTo(menu, "Movies");
    assertTrue(onPage(menu, "Movies"));
    // Gives News's late replies time to arrive while Movies is showing; the page must still fill
    // when chosen again.
    idle(Duration.ofSeconds(1));
    waitFor("the news page", () -> !goTo(menu, "News").isEmpty());
  }

  @Test
  public void theHeaderClockRunsAgainWhenTheScreenComesBack() {
    MainActivity main = watch("demo", "demo1234");
    CategoriesActivity menu = openCategories(main);
    TextView time = menu.findViewById(R.id.header_time);
    waitFor("the clock", () -> time.getText().length() > 0);
    // The server time moves one hour (3600000 ms) while the screen is paused; after resume the
    // clock must show the new time.
    host.top().pause();
    ServerTimeHelper.onServerTimeReceived(ServerTimeHelper.getCurrentTime() + 3600000L);
    host.top().resume();
    waitFor("the clock an hour on", () -> time.getText().toString()
        .equals(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime())));
  }

  @Test
  public void anEmptyCategoryShowsItsToast() {
    // The account's first channel was locked on another device: nothing has been watched yet.
    StringBuilder preferences = new StringBuilder();
    // Channels 101 to 109 get positions 1 to 9 and 101, 102 and 107 are locked, e.g. channel 101
    // gives "101":{"visible":true,"timeshift":true,"position":1,"locked":true}.
    for (int channel = 101; channel <= 109; channel++) {
      preferences.append(preferences.length() == 0 ? "" : ",").append("\"").append(channel)
          .append("\":{\"visible\":true,\"timeshift\":true,\"position\":").append(channel - 100)
          .append(",\"locked\":").append(channel == 101 || channel == 102 || channel == 107).append("}");
    }
    api("demo", "demo1234", "POST", "users/me/device_settings", "{\"unlock_channel_period\":300000,"
        + "\"is_clock_always_on\":false,\"channelPreffs\":{" + preferences + "}}");
    // Signs in without watching, so the account has no plays and My shows stays empty.
    MainActivity main = host.signIn("demo", "demo1234");
    toastsReady();
    CategoriesActivity menu = openCategories(main);
    // Holds both when the page has no rows and when every row is empty.
    assertTrue(goTo(menu, "My shows").values().stream().allMatch(List::isEmpty));
    waitFor("the toast", () -> menu.getString(R.string.no_shows_in_selected_category)
        .equals(ShadowToast.getTextOfLatestToast()));
  }
}
