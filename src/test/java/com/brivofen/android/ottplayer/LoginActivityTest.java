/*
 * Follows the first launch of LoginActivity from a main intent: it forwards to WelcomeActivity,
 * whose login button opens a new LoginActivity with the sign-in form. host.follow() supplies each
 * next started screen, and waitFor polls until the form is shown.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
  }

  @Test
  public void launcherShowsWelcomeOnceThenTheLoginForm() {
    LoginActivity first = host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    // The screen that the first launch started.
    Activity welcome = host.follow();
    assertTrue(welcome instanceof WelcomeActivity);

    welcome.findViewById(R.id.welcome_login_button).performClick();
    Activity login = host.follow();
    assertTrue(login instanceof LoginActivity);
    // Once the login form opens, both the welcome screen and the first LoginActivity are finished.
    assertTrue(welcome.isDestroyed() && first.isDestroyed());

    // Polled, because the form layout shows only after loading.
    host.waitFor("the login form", () -> login.findViewById(R.id.loading_layout_login).isShown());
    assertNotNull((EditText) login.findViewById(R.id.login_view_username));
    assertNotNull((EditText) login.findViewById(R.id.login_view_password));
    Button button = login.findViewById(R.id.login_view_login_button);
    assertEquals(View.VISIBLE, button.getVisibility());
  }
}
