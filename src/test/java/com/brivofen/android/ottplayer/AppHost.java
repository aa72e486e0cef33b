package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

import com.brivofen.android.ottplayer.controller.BaseChannelController;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.backend.BackendServer;

/**
 * Plays the host's part for the app under Robolectric: the stand-in backend on 127.0.0.1, the app's
 * URL settings pointed at it, started activities and services launched as Android would launch them,
 * the window system's part (surfaces for shown SurfaceViews, the focused view) and the main looper run
 * while the app waits for the network.
 */
public class AppHost {
  public final BackendServer server;
  public final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

  public AppHost() throws IOException {
    server = BackendServer.start(0);
    BuildConfig.CONFIG_URL = server.configUrl();
    BuildConfig.UPDATE_URL = server.updateUrl();
  }

  public void stop() {
    while (top() != null) {
      close(top());
    }
    server.stop();
    // A right PIN unlocks channels for minutes in the app-wide ChannelController; the next test
    // in this JVM starts with them locked again.
    try {
      Field unlocked = BaseChannelController.class.getDeclaredField("temporaryUnlockedChannels");
      unlocked.setAccessible(true);
      ((Map<?, ?>) unlocked.get(ChannelController.INSTANCE)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Signs the user in at the backend as another device of the account does; its token. */
  public String token(String user, String password) throws IOException {
    JsonObject login = new JsonObject();
    login.addProperty("email", user);
    login.addProperty("password", password);
    login.addProperty("grant_type", "client_credentials");
    return new JsonParser().parse(call("POST", "users/login", null, login.toString()))
        .getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString();
  }

  /** One request to the backend, with a token when given; the reply's text, or an IOException unless 200. */
  public String call(String method, String route, String token, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
    connection.setRequestMethod(method);
    if (token != null) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (status != 200) {
        throw new IOException(method + " " + route + ": " + status + " " + text);
      }
      return text;
    }
  }

  /**
   * Signs in as a user would: the launcher activity, past the welcome screen, the form filled in and
   * the login button pressed; returns the TV screen once the app has reached it.
   */
  public MainActivity signIn(String user, String password) {
    LoginActivity first = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    Activity shown = follow();
    if (shown instanceof WelcomeActivity) {
      shown.findViewById(R.id.welcome_login_button).performClick();
      shown = follow();
    }
    LoginActivity login = shown instanceof LoginActivity ? (LoginActivity) shown : first;
    waitFor("the login form", () -> login.findViewById(R.id.loading_layout_login).isShown());
    ((EditText) login.findViewById(R.id.login_view_username)).setText(user);
    ((EditText) login.findViewById(R.id.login_view_password)).setText(password);
    login.findViewById(R.id.login_view_login_button).performClick();
    waitFor("the TV screen", () -> top() != null && top().get() instanceof MainActivity);
    return (MainActivity) top().get();
  }

  /** Starts an activity on top of the others, as the launcher or the app itself would. */
  public <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<? extends Activity> below = top();
    if (below != null) {
      below.pause();
    }
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    if (below != null) {
      below.stop();
    }
    launched.add(controller);
    return controller.get();
  }

  /** The activity on top, or null. */
  public ActivityController<? extends Activity> top() {
    for (int i = launched.size() - 1; i >= 0; i--) {
      if (!launched.get(i).get().isDestroyed()) {
        return launched.get(i);
      }
    }
    return null;
  }

  /** Launches what the app started since the last call, and closes what it finished. */
  public Activity follow() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      runService(intent);
    }
    Activity shown = null;
    for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
      shown = start(intent);
    }
    for (ActivityController<? extends Activity> controller : new ArrayList<>(launched)) {
      if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
        close(controller);
      }
    }
    showWindows();
    return shown;
  }

  /**
   * The window system's part, as Android does it: a SurfaceView gets its surface once its screen
   * shows, and Activity.getCurrentFocus() answers the window's focused view (Robolectric's
   * ShadowActivity keeps its own field, which otherwise stays null).
   */
  private void showWindows() {
    for (ActivityController<? extends Activity> controller : launched) {
      Activity activity = controller.get();
      if (!activity.isDestroyed()) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
      }
    }
    ActivityController<? extends Activity> top = top();
    if (top != null) {
      createSurfaces(top.get().getWindow().getDecorView());
    }
  }

  private static void createSurfaces(View view) {
    if (view instanceof SurfaceView && view.isShown()) {
      ShadowSurfaceView shadow = shadowOf((SurfaceView) view);
      if (!(shadow.getFakeSurfaceHolder() instanceof ShownHolder)) {
        ShownHolder holder = new ShownHolder(view);
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
          holder.addCallback(callback);
        }
        try {
          Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
          field.setAccessible(true);
          field.set(shadow, holder);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
          callback.surfaceCreated(holder);
        }
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        createSurfaces(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  /**
   * A SurfaceView's holder once its surface exists: it hands out that surface and its frame, as
   * Android's does.
   */
  private static class ShownHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Surface surface = new Surface(new SurfaceTexture(false));
    private final View view;

    ShownHolder(View view) {
      this.view = view;
    }

    @Override
    public Surface getSurface() {
      return surface;
    }

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, view.getWidth(), view.getHeight());
    }
  }

  @SuppressWarnings("unchecked")
  private Activity start(Intent intent) {
    ComponentName component = intent.getComponent();
    Class<? extends Activity> type;
    int launchMode;
    try {
      type = (Class<? extends Activity>) Class.forName(component.getClassName());
      launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      while (top() != null) {
        close(top());
      }
    } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (int i = launched.size() - 1; i >= 0; i--) {
        ActivityController<? extends Activity> controller = launched.get(i);
        if (!controller.get().isDestroyed() && controller.get().getClass() == type) {
          while (top() != controller) {
            close(top());
          }
          if (!singleTop) {
            close(controller);
          }
          break;
        }
      }
    }
    ActivityController<? extends Activity> current = top();
    if (singleTop && current != null && current.get().getClass() == type) {
      current.newIntent(intent);
      return current.get();
    }
    return launch(type, intent);
  }

  /** Finishes an activity; the one below comes back to the front. */
  public void close(ActivityController<? extends Activity> controller) {
    boolean wasTop = controller == top();
    controller.pause().stop().destroy();
    ActivityController<? extends Activity> below = top();
    if (wasTop && below != null) {
      below.restart().resume();
    }
  }

  @SuppressWarnings("unchecked")
  public void runService(Intent intent) {
    try {
      Class<? extends Service> type =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
      } else {
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper (and what the app starts) until the condition holds. */
  public void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idle();
      follow();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Draws the activity's window into a PNG file and returns it. */
  public static File screenshot(Activity activity, File file) throws IOException {
    View root = activity.getWindow().getDecorView();
    int width = root.getWidth() > 0 ? root.getWidth() : 1920;
    int height = root.getHeight() > 0 ? root.getHeight() : 1080;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
