package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivofen.android.ottplayer.leanback.PlaybackFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): not a test, run only by name. It starts the stand-in backend, launches the
 * launcher activity, types the user and password given as -Duser and -Dpassword into the form,
 * presses the login button and saves a PNG of each screen the app reaches under target/screens/; the
 * TV screen's once its first channel plays with the mini guide over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartApp {
  private int shots;

  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    try {
      Activity screen = host.launch(LoginActivity.class,
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
      Activity shown = host.follow();
      if (shown instanceof WelcomeActivity) {
        save(host, shown);
        shown.findViewById(R.id.welcome_login_button).performClick();
        shown = host.follow();
      }
      LoginActivity login = (LoginActivity) (shown instanceof LoginActivity ? shown : screen);
      host.waitFor("the login form", () -> login.findViewById(R.id.loading_layout_login).isShown());
      ((EditText) login.findViewById(R.id.login_view_username)).setText(System.getProperty("user", "demo"));
      ((EditText) login.findViewById(R.id.login_view_password)).setText(System.getProperty("password", "demo1234"));
      save(host, login);
      ((Button) login.findViewById(R.id.login_view_login_button)).performClick();

      Activity last = login;
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        host.follow();
        Activity top = host.top() == null ? null : host.top().get();
        if (top != null && top != last) {
          last = top;
          settle(host);
          if (top instanceof MainActivity) {
            showMiniGuide(host, (MainActivity) top);
          }
          save(host, top);
          if (top instanceof MainActivity) {
            break;
          }
        }
        Thread.sleep(50);
      }
      if (!(last instanceof MainActivity)) {
        save(host, last);
      }
    } finally {
      host.stop();
    }
  }

  private static void settle(AppHost host) throws InterruptedException {
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      host.follow();
      Thread.sleep(50);
    }
  }

  /**
   * Runs the app's clock on while the first channel starts (AppHost gives its video view the surface)
   * until its mini guide shows by itself (channel, programme, start and end time) for half a second.
   */
  private static void showMiniGuide(AppHost host, MainActivity main) throws InterruptedException {
    PlaybackFragment fragment = (PlaybackFragment) main.getSupportFragmentManager()
        .findFragmentByTag(main.getString(R.string.playback_tag));
    int[] texts = {R.id.mini_epg_channel_name, R.id.fast_scroll_program_title,
        R.id.fast_scroll_progress_start_time, R.id.fast_scroll_progress_end_time};
    long end = System.currentTimeMillis() + 60000;
    for (int shown = 0; shown < 5 && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      host.follow();
      boolean guide = fragment.isControlsOverlayVisible();
      for (int id : texts) {
        TextView text = main.findViewById(id);
        guide &= text != null && text.isShown() && text.getText().length() > 0;
      }
      shown = guide ? shown + 1 : 0;
      Thread.sleep(20);
    }
  }

  private void save(AppHost host, Activity activity) throws Exception {
    settle(host);
    File file = new File("target/screens",
        String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
    AppHost.screenshot(activity, file);
    System.out.println("screen: " + file.getAbsolutePath());
  }
}
