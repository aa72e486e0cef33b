/*
 * Robolectric tests of the search screen. Each test signs in with watch, opens search with the
 * search key and types a query one prefix at a time. It then checks the first results row against
 * the backend's own answer to the same query, checks an empty row, leaves right after submitting,
 * or plays a chosen result. The search helper returns only once the results adapter holds a row,
 * so the later calls to results find row 0 and never null.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.SearchEditText;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.search.SearchActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric render views for real, which the screenshots taken after
 * the result checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends MenusTestBase {

  private SearchActivity search(MainActivity main, String text) {
    // The activity returned by open is the one the rest of the test drives and checks.
    SearchActivity search = open(main, KeyEvent.KEYCODE_SEARCH, SearchActivity.class);
    SearchEditText editor = search.findViewById(R.id.lb_search_text_editor);
    waitFor("the search field", () -> editor != null && editor.isShown());
    // Each prefix is set in turn with 200 ms of idling between, so the screen gets one text change
    // per keystroke: for "news" that is n, ne, new, news.
    for (int i = 1; i <= text.length(); i++) {
      editor.setText(text.substring(0, i));
      idle(java.time.Duration.ofMillis(200));
    }
    // An unmatched query still yields this row, only with no cards in it, as the empty-result test
    // checks.
    waitFor("the results", () -> results(search) != null);
    return search;
  }

  /**
   * Null while the adapter has no rows, which lets it serve as a wait condition.
   */
  private static ListRow results(SearchActivity search) {
    ObjectAdapter rows = search.getFragment().getResultsAdapter();
    return rows.size() == 0 ? null : (ListRow) rows.get(0);
  }

  /**
   * Builds each card as "channel start title", the same format the expected list is built in, so
   * the two lists compare in order with plain equality.
   */
  private static List<String> shown(ListRow row) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < row.getAdapter().size(); i++) {
      EPG e = (EPG) row.getAdapter().get(i);
      titles.add(e.getChan_id() + " " + e.getStart() + " " + e.getTitle());
    }
    return titles;
  }

  @Test
  public void typingATextListsTheMatchingProgrammes() throws Exception {
    MainActivity main = watch("demo", "demo1234");
    SearchActivity search = search(main, "news");
    // Divided down to seconds, the unit in which start is compared with it.
    long now = System.currentTimeMillis() / 1000;
    List<String> expected = new ArrayList<>();
    // The backend's answer to the same query is the expectation, in the backend's order, so the
    // screen must also keep that order.
    for (JsonObject p : apiList("demo", "demo1234", "search?query=news")) {
      String channel = p.get("chan_id").getAsString();
      // Programmes that have begun, on channels that are not locked.
      if (p.get("start").getAsLong() <= now && !channel.equals("102") && !channel.equals("107")) {
        expected.add(channel + " " + p.get("start").getAsLong() + " " + p.get("title").getAsString());
      }
    }
    // Guards against a pass where both lists are empty.
    assertFalse(expected.isEmpty());
    assertEquals(search.getString(R.string.results), results(search).getHeaderItem().getName());
    assertEquals(expected, shown(results(search)));
    AppHost.screenshot(search, new File("target/menus/search.png"));
  }

  @Test
  public void aTextNothingMatchesShowsAnEmptyResult() throws Exception {
    MainActivity main = watch("demo", "demo1234");
    SearchActivity search = search(main, "xyzzy");
    // The row exists, since search waited for it, but holds no cards.
    assertEquals(0, results(search).getAdapter().size());
    AppHost.screenshot(search, new File("target/menus/search-empty.png"));
  }

  @Test
  public void leavingRightAfterTheSearchKeyIsSafe() {
    MainActivity main = watch("demo", "demo1234");
    SearchActivity search = search(main, "news");
    SearchEditText editor = search.findViewById(R.id.lb_search_text_editor);
    // The IME search action is sent and the screen closed straight after, then a second of idling
    // lets pending work run against the closed screen.
    editor.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    host.close(host.top());
    idle(java.time.Duration.ofSeconds(1));
    assertTrue(search.isDestroyed());
  }

  @Test
  public void okOnAResultPlaysIt() {
    MainActivity main = watch("demo", "demo1234");
    SearchActivity search = search(main, "weather");
    // Down to the results and right to the latest of them, then OK.
    press(search, KeyEvent.KEYCODE_DPAD_DOWN);
    waitFor("a result in focus", () -> focus(search) instanceof EpgCardView);
    ListRow row = results(search);
    for (int i = 1; i < row.getAdapter().size(); i++) {
      press(search, KeyEvent.KEYCODE_DPAD_RIGHT);
      idle(java.time.Duration.ofMillis(100));
    }
    EPG chosen = (EPG) item(focus(search));
    assertEquals(row.getAdapter().get(row.getAdapter().size() - 1), chosen);
    press(search, KeyEvent.KEYCODE_DPAD_CENTER);
    // The programme counts as played once the main activity is on top again and its current EPG
    // has the chosen channel and start.
    waitFor("the programme on the TV screen", () -> host.top().get() == main && main.getCurrentEpg() != null
        && chosen.getChan_id().equals(main.getCurrentEpg().getChan_id())
        && chosen.getStart().equals(main.getCurrentEpg().getStart()));
  }
}
