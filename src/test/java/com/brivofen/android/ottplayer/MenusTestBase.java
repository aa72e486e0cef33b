package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.PageRow;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivofen.android.ottplayer.utils.ToastUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the menu tests: a TV screen without touch mode, key presses, waiting while the app's
 * timers run, and the backend as another client of the same account sees it.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
abstract class MenusTestBase {
  protected AppHost host;
  private final java.util.Map<String, String> tokens = new java.util.HashMap<>();

  @Before
  public void setUpHost() throws Exception {
    // A TV has no touch screen: focus is given to views as on the device.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    host = new AppHost();
  }

  @After
  public void tearDownHost() {
    // The update check (HockeyApp, static) may still be on its way to its dialog; it is taken
    // down here, not by the next test's first screen. Images still loading finish while their
    // screens are open: a logo that fails after the backend stops retries on a closed screen.
    long stopped = System.currentTimeMillis();
    waitFor("the update check to finish", () -> System.currentTimeMillis() - stopped > 300);
    net.hockeyapp.android.UpdateManager.unregister();
    shadowOf(Looper.getMainLooper()).idle();
    host.stop();
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
  }

  /** Signs in and waits for the live programme on the TV screen. */
  protected MainActivity watch(String user, String password) {
    MainActivity main = host.signIn(user, password);
    host.waitFor("a programme playing", () -> main.getCurrentEpg() != null);
    return main;
  }

  /** Waits until the app shows toasts again (it drops one within two seconds of the last). */
  protected void toastsReady() {
    waitFor("the last toast to pass", () -> System.currentTimeMillis() - ToastUtil.INSTANCE.getToastTimestamp()
        > ToastUtil.INSTANCE.getToastDuration() + 100);
    ShadowToast.reset();
  }

  protected static View focus(Activity activity) {
    return activity.getWindow().getDecorView().findFocus();
  }

  /**
   * A key press as the window passes it on: an arrow nobody handles moves the focus, as the
   * framework's input stage does after the activity's dispatchKeyEvent.
   */
  protected static void press(Activity activity, int keyCode) {
    keyDown(activity, keyCode);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  protected static void keyDown(Activity activity, int keyCode) {
    if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
      int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
          : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
          : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
          : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
      View focused = focus(activity);
      if (direction != 0 && focused != null) {
        View next = focused.focusSearch(direction);
        if (next == null || next == focused || !next.requestFocus(direction)) {
          activity.getWindow().getDecorView().dispatchUnhandledMove(focused, direction);
        }
      }
    }
  }

  /**
   * Presses a key on the TV screen and returns the menu activity it opens. The TV screen ignores
   * keys for a moment after its overlay hides, so the key is pressed again if nothing opened, as a
   * viewer would.
   */
  protected <T extends Activity> T open(Activity from, int keyCode, Class<T> type) {
    for (int i = 0; i < 5 && !type.isInstance(host.top().get()); i++) {
      press(from, keyCode);
      long pressed = System.currentTimeMillis();
      waitFor(type.getSimpleName(), () -> type.isInstance(host.top().get())
          || System.currentTimeMillis() - pressed > 2000);
    }
    return shown(type);
  }

  @SuppressWarnings("unchecked")
  protected <T extends Activity> T shown(Class<T> type) {
    waitFor(type.getSimpleName(), () -> host.top() != null && type.isInstance(host.top().get()));
    return (T) host.top().get();
  }

  /** Like AppHost.waitFor, but lets the app's clock run, so its delayed steps happen. */
  protected void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      backToTvInAndroidOrder();
      host.follow();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  protected void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
    backToTvInAndroidOrder();
    host.follow();
  }

  /**
   * A menu hands its choice back to the TV screen with CLEAR_TOP; Android then delivers the intent
   * to the TV screen after onStart and before onResume (onResume restarts the last programme when no
   * new one was asked for). AppHost resumes first, so that return is played here in Android's order.
   */
  private void backToTvInAndroidOrder() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent next = app.peekNextStartedActivity();
    if (next != null && next.getComponent() == null) {
      // For another app, such as the permission request of the search's microphone: none here.
      app.getNextStartedActivity();
      return;
    }
    if (next == null || next.getComponent() == null
        || !MainActivity.class.getName().equals(next.getComponent().getClassName())
        || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
      return;
    }
    ActivityController<? extends Activity> tv = null;
    for (ActivityController<? extends Activity> controller : host.launched) {
      if (controller.get() instanceof MainActivity && !controller.get().isDestroyed()) {
        tv = controller;
      }
    }
    if (tv == null || host.top() == tv) {
      return;
    }
    app.getNextStartedActivity();
    while (host.top() != tv) {
      host.top().pause().stop().destroy();
    }
    tv.restart().newIntent(next).resume();
  }

  protected static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(views(group.getChildAt(i), type));
      }
    }
    return found;
  }

  protected static BrowseSupportFragment browse(FragmentActivity menu) {
    return (BrowseSupportFragment) menu.getSupportFragmentManager().getFragments().get(0);
  }

  /** The names of a browse screen's pages, in header order. */
  protected static List<String> headers(BrowseSupportFragment browse) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < browse.getAdapter().size(); i++) {
      Object row = browse.getAdapter().get(i);
      names.add(row instanceof PageRow ? ((PageRow) row).getHeaderItem().getName() : null);
    }
    return names;
  }

  /** Up or down the focused headers to the named page, and waits until the page is chosen. */
  protected void header(Activity menu, BrowseSupportFragment browse, String name) {
    int at = headers(browse).indexOf(name);
    for (int i = 0; i < 20 && browse.getHeadersSupportFragment().getSelectedPosition() != at; i++) {
      press(menu, browse.getHeadersSupportFragment().getSelectedPosition() < at
          ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
      idle(Duration.ofMillis(300));
    }
    waitFor(name + " chosen", () -> browse.getSelectedPosition() == at);
  }

  /** The item a leanback list shows in the given view. */
  protected static Object item(View view) {
    while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
      view = (View) view.getParent();
    }
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view.getParent();
    return ((androidx.leanback.widget.ItemBridgeAdapter.ViewHolder) list.getChildViewHolder(view)).getItem();
  }

  // ---- the backend as another client of the account sees it ----

  /** One request to the backend, signed in as the given user; the reply's JSON or null. */
  protected JsonElement api(String user, String password, String method, String route, String body) {
    String text = apiText(user, password, method, route, body);
    return text.isEmpty() ? null : new JsonParser().parse(text);
  }

  /** The "data" list of a backend reply, as JSON objects. */
  protected List<JsonObject> apiList(String user, String password, String route) {
    List<JsonObject> list = new ArrayList<>();
    api(user, password, "GET", route, null).getAsJsonObject().getAsJsonArray("data")
        .forEach(e -> list.add(e.getAsJsonObject()));
    return list;
  }

  protected String apiText(String user, String password, String method, String route, String body) {
    try {
      // One session per user and test: the backend ends the oldest of more than three.
      String token = tokens.get(user);
      if (token == null) {
        token = host.token(user, password);
        tokens.put(user, token);
      }
      return host.call(method, route, token, body);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Whether the backend lets the user sign in with this password. */
  protected boolean signsIn(String user, String password) {
    try {
      host.token(user, password);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
