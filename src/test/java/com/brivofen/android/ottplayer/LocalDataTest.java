/*
 * Drives the app through an AppHost against the stub backend, then checks what ended up in the
 * app's SQLite database, default preferences and scheduled alarms. setUp gives each test fresh
 * database singletons and a resynced server clock before it builds a new host, and tearDown stops
 * that host. Tests start the work by signing in, relaunching, firing shadow alarms or sending a
 * boot broadcast. They poll with host.waitFor because the updates finish later than the call that
 * starts them. The static helpers count result rows, read single values, find alarms by their
 * target service and extra, and count logged HTTP requests.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import com.brivofen.android.ottplayer.databasemodule.DBHelper;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateRecommendedDBService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Calendar;

import stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** Channels and EPG into SQLite, the refresh alarms, recommended programmes and the provider. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
  private static final String LAUNCHER = "com.brivofen.android.launcher.whitelabel";
  private static final String PROVIDER = "content://com.brivofen.android.ottplayer.whitelabel.EpgProvider/";
  /**
   * One day in seconds, to match the seconds clock of now(). The start of today is now() / DAY *
   * DAY: for example, 100000 / 86400 * 86400 = 86400.
   */
  private static final long DAY = 86400;

  private AppHost host;

  @Before
  public void setUp() throws Exception {
    // Runs before the host is built, so the app opens this test's own database instances.
    resetDatabase();
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
  }

  @Test
  public void signInLoadsChannelsAndSevenEpgDaysThenGoesOnToTv() {
    host.signIn("demo", "demo1234");
    // Days -4..2, 20 channels a request: the 21 channels take two requests a day.
    assertEquals(14, requests("--> POST", "/epgs/day"));
    ProgressBar progress = lastLogin().findViewById(R.id.loading_progress);
    // A progress value above zero shows that the loading has advanced on the last login screen.
    assertTrue(progress.getProgress() > 0);

    // Start of the current day in seconds, the base for the window from four days back to two days
    // ahead.
    long today = now() / DAY * DAY;
    // Each day's range [day, day + DAY) must hold programmes from exactly 21 distinct channels;
    // one short day returns false and the host polls again.
    host.waitFor("days -4..2 of all 21 channels", () -> {
      for (long day = today - 4 * DAY; day <= today + 2 * DAY; day += DAY) {
        if (count("SELECT DISTINCT chan_id FROM epg WHERE start >= " + day + " AND start < " + (day + DAY)) != 21) {
          return false;
        }
      }
      return true;
    });
    // The channels table holds 20 rows, while the EPG check above covers 21 channels.
    host.waitFor("the channels demo may watch", () -> count("SELECT * FROM channels") == 20);
    // A nonzero stamp marks a finished update; refreshBy resets it to 0 so it can spot the next
    // one.
    assertTrue(defaultPrefs().getLong("last_epg_update_timestamp", 0) > 0);
  }

  @Test
  public void startWithFreshDataOnlyTopsUpComingDaysAndKeepsRecommended() {
    MainActivity first = host.signIn("demo", "demo1234");
    // Waits for the sign-in update first, so that update does not refill the rows deleted below.
    host.waitFor("the sign-in update", () -> defaultPrefs().getLong("last_epg_update_timestamp", 0) > 0);
    // Removes every programme of channel 103, leaving a gap for the relaunch to fill.
    db().delete("epg", "chan_id = '103'", null);
    // Highest row id for channel 101; any reload of 101 would insert rows above it.
    long last101 = scalar("SELECT max(_id) FROM epg WHERE chan_id = '101'");

    // The app starts again (saved credentials) with data less than two days old.
    host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    // The relaunch must reach a new TV screen, not the one opened at sign-in.
    host.waitFor("the TV screen again", () -> host.top().get() instanceof MainActivity && host.top().get() != first);
    host.waitFor("channel 103 again", () -> count("SELECT * FROM epg WHERE chan_id = '103' AND stop > " + now()) > 0);
    // No rows of 103 start before today's midnight, so only today and later were fetched for it.
    assertEquals(0, count("SELECT * FROM epg WHERE chan_id = '103' AND start < " + now() / DAY * DAY));
    // An unchanged max id means the rows of 101 were not reloaded.
    assertEquals(last101, scalar("SELECT max(_id) FROM epg WHERE chan_id = '101'"));
    // Recommended programmes less than six hours old are not fetched again.
    assertEquals(1, requests("--> GET", "/metrics/top"));
  }

  @Test
  public void dailyAndFrequentAlarmsAreApartAndRefreshTheEpg() {
    host.signIn("demo", "demo1234");
    // Both alarms target UpdateEPGDbService and differ only in the is_partial extra; see epgAlarm.
    host.waitFor("both EPG alarms", () -> epgAlarm(false) != null && epgAlarm(true) != null);
    Calendar daily = Calendar.getInstance();
    daily.setTimeInMillis(epgAlarm(false).triggerAtTime);
    // The daily full update is set for hour 10 or 11 of the local calendar.
    assertTrue(daily.get(Calendar.HOUR_OF_DAY) == 10 || daily.get(Calendar.HOUR_OF_DAY) == 11);
    // The frequent alarm is at least 29 minutes after the current time.
    assertTrue(epgAlarm(true).triggerAtTime >= System.currentTimeMillis() + 29 * 60 * 1000);

    // Channel 103 runs out of programmes: the frequent refresh fetches it and no other channel.
    db().delete("epg", "chan_id = '103' AND stop > " + now(), null);
    long last101 = scalar("SELECT max(_id) FROM epg WHERE chan_id = '101'");
    // The frequent alarm carries is_partial = true.
    refreshBy(epgAlarm(true));
    assertTrue(count("SELECT * FROM epg WHERE chan_id = '103' AND stop > " + now()) > 0);
    // The partial update leaves channel 101 untouched because 101 still has coming programmes.
    assertEquals(last101, scalar("SELECT max(_id) FROM epg WHERE chan_id = '101'"));

    refreshBy(epgAlarm(false));
    // The daily, full update inserts new rows for 101, so the max id rises.
    assertTrue(scalar("SELECT max(_id) FROM epg WHERE chan_id = '101'") > last101);
  }

  @Test
  public void bootArmsTheThreeAlarmsAgain() {
    // Two hours ahead; the boot must reuse this stored time rather than compute a new one.
    long stored = System.currentTimeMillis() + 2 * 3600 * 1000;
    // Written to the app preferences, not to the default preferences that hold the update stamp.
    SharedPreferencesHelper.getAppPrefs().edit().putLong("next_frequent_epg_alarm_time", stored).commit();

    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Runs the boot receiver, which is delivered through the main looper.
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(epgAlarm(false));
    // The frequent alarm is set again at exactly the stored time.
    assertEquals(stored, epgAlarm(true).triggerAtTime);
    assertNotNull(alarmFor(UpdateRecommendedDBService.class));
  }

  @Test
  public void recommendedAlarmStoresTheMostWatchedProgrammes() throws IOException {
    host.signIn("demo", "demo1234");
    // The recommended alarm is only checked for after sign-in has armed it.
    host.waitFor("the recommended alarm", () -> alarmFor(UpdateRecommendedDBService.class) != null);
    // Plays counted for the user full make 104 and 105 the backend's most watched channels.
    watch("104");
    watch("105");

    alarms().fireAlarm(alarmFor(UpdateRecommendedDBService.class));
    // Exactly the two watched channels are stored, one row each.
    host.waitFor("the most watched programmes",
        () -> count("SELECT * FROM recommended_epg WHERE chan_id IN ('104', '105')") == 2);
  }

  @Test
  public void providerServesConfigAndRecommendedRowsToTheLauncherOnly() throws IOException {
    // These plays come before sign-in, so the sign-in fetch of recommended programmes already
    // counts them.
    watch("104");
    watch("102");
    host.signIn("demo", "demo1234");
    host.waitFor("channels and recommended rows",
        () -> count("SELECT * FROM channels") == 20 && count("SELECT * FROM recommended_epg") == 2);
    // The provider judges callers by uid: 4242 is mapped to the launcher package here.
    ShadowBinder.setCallingUid(4242);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(4242, LAUNCHER);

    try (Cursor config = query("config")) {
      assertTrue(config.moveToFirst());
      // The config row reports the backend URL that the app uses.
      assertEquals(host.server.baseUrl(), config.getString(config.getColumnIndexOrThrow("base_url")));
    }
    // 102 is locked for demo, so only 104 is offered.
    try (Cursor epg = query("recommended_epg")) {
      assertEquals(1, epg.getCount());
      epg.moveToFirst();
      assertEquals("104", epg.getString(epg.getColumnIndexOrThrow("chan_id")));
    }

    // The same uid now belongs to another package, and the query is rejected with
    // SQLiteAccessPermException.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(4242, "com.example.other");
    assertThrows(SQLiteAccessPermException.class, () -> query("config"));
  }

  @Test
  public void anUpdateThatCannotLoadTheChannelsStillFinishes() throws IOException {
    // Starting and then stopping a server leaves a base URL that nothing answers.
    BackendServer gone = BackendServer.start(0);
    gone.stop();
    // Pointing the app at the stopped server makes the channel load fail.
    SharedPreferencesHelper.getAppPrefs().edit().putString("base_url", gone.baseUrl()).commit();
    Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateEPGDbService.class);
    // handleIntent runs the service's work for this intent.
    UpdateEPGDbService service = Robolectric.buildIntentService(UpdateEPGDbService.class, update).create().handleIntent().get();
    // The test passes once the service has stopped itself after the failed load.
    host.waitFor("the update to stop", () -> shadowOf(service).isStoppedBySelf());
  }

  // ---- helpers ----

  /** Fires the alarm and waits until the update it starts has stored its time stamp. */
  private void refreshBy(ShadowAlarmManager.ScheduledAlarm alarm) {
    // Clearing the stamp first keeps the wait from passing on an earlier update's value.
    defaultPrefs().edit().putLong("last_epg_update_timestamp", 0).commit();
    alarms().fireAlarm(alarm);
    host.waitFor("the EPG update", () -> defaultPrefs().getLong("last_epg_update_timestamp", 0) > 0);
  }

  /**
   * The most recent LoginActivity that the host launched, or null if it launched none.
   */
  private LoginActivity lastLogin() {
    LoginActivity login = null;
    for (var controller : host.launched) {
      if (controller.get() instanceof LoginActivity) {
        login = (LoginActivity) controller.get();
      }
    }
    return login;
  }

  private static long now() {
    // Seconds on the server clock, which resetDatabase aligns with device time.
    return ServerTimeHelper.getCurrentTimeInSecconds();
  }

  private static Cursor query(String path) {
    // PROVIDER plus a path such as "config" or "recommended_epg", with no projection, selection or
    // sort.
    return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
  }

  /** Requests the app sent, as OkHttp logged them. */
  private static int requests(String method, String path) {
    // Counts log lines that start with the method and contain the path, for example a "--> POST"
    // line whose message contains "/epgs/day".
    int requests = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg != null && item.msg.startsWith(method) && item.msg.contains(path)) {
        requests++;
      }
    }
    return requests;
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
  }

  private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
    // The first scheduled alarm whose pending intent names the given service class, or null if
    // there is none.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.getComponent().getClassName().equals(service.getName())) {
        return alarm;
      }
    }
    return null;
  }

  /** The EPG alarm that starts a partial (frequent) or a full (daily) update. */
  private static ShadowAlarmManager.ScheduledAlarm epgAlarm(boolean partial) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      // An alarm without is_partial counts as false, that is, as the daily alarm.
      if (intent.getComponent().getClassName().equals(UpdateEPGDbService.class.getName())
          && intent.getBooleanExtra("is_partial", false) == partial) {
        return alarm;
      }
    }
    return null;
  }

  private static SharedPreferences defaultPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static SQLiteDatabase db() {
    // The DBHelper instance that resetDatabase installed for this test.
    return DBHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  /**
   * Returns the number of rows the query yields, not the value of a COUNT(*).
   */
  static int count(String sql) {
    try (Cursor c = db().rawQuery(sql, null)) {
      return c.getCount();
    }
  }

  static long scalar(String sql) {
    try (Cursor c = db().rawQuery(sql, null)) {
      // Reads the first column of the first row, as used with max(...).
      c.moveToFirst();
      return c.getLong(0);
    }
  }

  /** Another viewer (user full) watches a channel, so the backend counts a play. */
  private void watch(String channel) throws IOException {
    // Uses a token for the user full, so the play comes from a viewer other than demo.
    host.call("GET", "playlists/" + channel + "/playlist.m3u8", host.token("full", "full1234"), null);
  }

  /**
   * The app's database singletons and clock offset outlive a test, while each test has its own
   * files: give this test its own database.
   */
  static void resetDatabase() throws ReflectiveOperationException {
    Context app = RuntimeEnvironment.getApplication();
    setInstance(DBHelper.Companion, new DBHelper(app));
    // DBManager's constructor is not public, so it is reached by reflection.
    Constructor<DBManager> manager = DBManager.class.getDeclaredConstructor(Context.class);
    manager.setAccessible(true);
    setInstance(DBManager.Companion, manager.newInstance(app));
    // Sets the server time to device time, so that now() matches the clock the test uses.
    ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis());
  }

  private static void setInstance(Object holder, Object value) throws ReflectiveOperationException {
    // getDeclaredField searches only the class it is called on, so the instance field is looked up
    // on the holder's superclass.
    Field instance = holder.getClass().getSuperclass().getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(holder, value);
  }
}
