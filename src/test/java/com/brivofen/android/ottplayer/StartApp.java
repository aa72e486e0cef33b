package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): not a test, run only by name. It starts the stand-in backend, launches the
 * launcher activity, types the user and password given as -Duser and -Dpassword into the form,
 * presses the login button and saves a PNG of each screen the app reaches under target/screens/.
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

  private void save(AppHost host, Activity activity) throws Exception {
    settle(host);
    File file = new File("target/screens",
        String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
    AppHost.screenshot(activity, file);
    System.out.println("screen: " + file.getAbsolutePath());
  }
}
