package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stubs.backend.BackendServer;

/**
 * Plays the host's part for the app under Robolectric: the stand-in backend on 127.0.0.1, the app's
 * URL settings pointed at it, started activities and services launched as Android would launch them,
 * and the main looper run while the app waits for the network.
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
    for (ActivityController<? extends Activity> controller : launched) {
      if (!controller.get().isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
    server.stop();
  }

  public <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    launched.add(controller);
    return controller.get();
  }

  /** Launches what the app started since the last call: services run, the last activity shows. */
  @SuppressWarnings("unchecked")
  public Activity follow() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Activity shown = null;
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      runService(intent);
    }
    for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
      try {
        Class<? extends Activity> type =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        shown = launch(type, intent);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    return shown;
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
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idle();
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
