/*
 * Runs the swap engine in a foreground service and relays its state to notifications and to
 * registered UI Runnables. onStartCommand builds the engine, DexSwap and DexAuto once, and
 * publishes the live object in the static instance that posted tasks compare against, so work
 * queued before onDestroy does nothing afterwards. pollTask fires every 15 s on the main looper
 * and hands runTick to the single dex-channel executor. Engine callbacks compute status on the
 * caller's thread, then post notification and wake-lock updates to the main looper. Bridge
 * toggling, approval re-checks and vault unlocking run through engine.post.
 */
package org.fenravik.app.dex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenravik.app.R;

/** Foreground service that keeps swaps running in the background, ticks
 *  them on the dex-channel thread, and posts swap notifications. */
public class DexService extends Service implements DexEngine.Listener, DexBridge.Listener {
  /**
   * Sent by the ongoing notification's "Turn off" action; onStartCommand routes it to tryDisable
   * instead of setup.
   */
  public static final String ACTION_STOP = "org.fenravik.app.dex.STOP";

  // The live service instance, or null when it is not running.
  public static volatile DexService instance;

  /** Whether the Dex service is running. */
  public static boolean isRunning() { return instance != null; }

  /**
   * Stores enabled=true first so that startIfEnabled can bring the service back later; the intent
   * carries no action, so onStartCommand takes the setup path.
   */
  public static void start(Context context) {
    prefs(context).edit().putBoolean("enabled", true).apply();
    ContextCompat.startForegroundService(context, new Intent(context, DexService.class));
  }

  public static void startIfEnabled(Context context) {
    if (!isRunning() && prefs(context).getBoolean("enabled", false)) {
      try {
        ContextCompat.startForegroundService(context, new Intent(context, DexService.class));
      } catch (Exception ignored) {
        // Start may be refused, e.g. from the background.
      }
    }
  }

  public DexEngine engine;
  public DexVault swapVault;

  /**
   * UI callbacks, guarded by synchronizing on the list itself; each notifyListeners call posts
   * every entry to the main looper.
   */
  public static final List<Runnable> LISTENERS = new ArrayList<>();
  public static final Handler MAIN = new Handler(Looper.getMainLooper());

  public static void addListener(Runnable r) {
    synchronized (LISTENERS) { LISTENERS.add(r); }
  }

  public static void removeListener(Runnable r) {
    synchronized (LISTENERS) { LISTENERS.remove(r); }
  }

  public static void notifyListeners() {
    List<Runnable> copy;
    // The copy is taken under the lock and posted outside it, so adding or removing a listener
    // meanwhile cannot disturb the loop.
    synchronized (LISTENERS) { copy = new ArrayList<>(LISTENERS); }
    for (Runnable r : copy) MAIN.post(r);
  }

  /**
   * Reads engine once into a local because onDestroy may run concurrently; the derived strings are
   * computed here and only the notification work is posted to the main thread.
   */
  @Override public void engineChanged() {
    DexEngine e = engine;
    if (e == null) return;
    String status = statusMessage(e);
    boolean running = e.hasApprovedTrade();
    String pending = pendingTradeId(e);
    // lastTradeId changes only to a new non-empty id, so repeated changes for the same waiting
    // trade schedule a single alert; the alert itself fires only if the trade is still waiting
    // about 8 s later.
    if (!pending.isEmpty() && !pending.equals(lastTradeId)) {
      lastTradeId = pending;
      // Re-checked on the engine thread after a delay before alerting.
      MAIN.postDelayed(() -> scheduleAttention(e, pending), 8000);
    }
    MAIN.post(() -> updateForeground(status, running));
    notifyListeners();
  }

  @Override public void bridgeChanged() {
    notifyListeners();
  }

  /** Text for the ongoing notification, from the engine's current state. */
  public static String statusMessage(DexEngine e) {
    JSONObject state = e.selectedTradeJson();
    JSONObject snapshot = state.optJSONObject("snapshot");
    // A selected trade counts as active only when it is configured and has a snapshot with a stage
    // that is not done; otherwise the text depends on whether keys exist.
    if (state.optBoolean("configured") && snapshot != null && snapshot.has("stage")
        && !snapshot.optBoolean("done")) {
      if (e.selectedTrade.needsApproval()) return "A swap is waiting for your approval.";
      return "Swap in progress: " + DexText.statusText(snapshot) + ". Keep this on until it finishes.";
    }
    if (!e.hasKeys()) return "Swap is on. Open Swap in the app to set it up.";
    return "Swap is on.";
  }

  /** Id of the first unfinished trade awaiting approval, or "". */
  public static String pendingTradeId(DexEngine e) {
    // Returns the first matching trade in the engine's list order, skipping entries that are not
    // objects.
    JSONArray trades = e.tradesJson();
    for (int i = 0; i < trades.length(); i++) {
      JSONObject trade = trades.optJSONObject(i);
      if (trade != null && trade.optBoolean("awaitingApproval") && !trade.optBoolean("done")) {
        return trade.optString("tradeId");
      }
    }
    return "";
  }

  /**
   * Written on the main thread in onStartCommand and cleared in onDestroy, but read on the
   * dex-channel thread, hence volatile.
   */
  public volatile DexAuto auto;

  public volatile DexSwap swap;
  public File dataDir;

  /**
   * Created lazily in updateForeground and released there or in onDestroy.
   */
  public PowerManager.WakeLock wakeLock;

  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * Two channels: "dex_link" at low importance for the ongoing status, "dex_ask" at high
   * importance for alerts that need the user.
   */
  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel ongoing = new NotificationChannel(
        "dex_link",
        "Swaps running",
        NotificationManager.IMPORTANCE_LOW);
    ongoing.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(ongoing);
    // Per-trade approval alerts.
    NotificationChannel ask = new NotificationChannel(
        "dex_ask",
        "Swap requests",
        NotificationManager.IMPORTANCE_HIGH);
    ask.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(ask);
  }

  @Override public void onDestroy() {
    // Cleared first so that pollTask, checkApproval, updateForeground, notifyAttention and
    // toggleBridge, if already queued, see instance != this and return.
    instance = null;
    MAIN.removeCallbacks(pollTask);
    swap = null;
    auto = null;
    // The bridge is detached from the fields before stop so that concurrent readers see no bridge
    // rather than a stopping one.
    DexBridge b = bridge;
    bridge = null;
    bridgePort = 0;
    if (b != null) b.stop();
    DexEngine e = engine;
    if (e != null) e.shutdown();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(7102);
    notifyListeners();
    super.onDestroy();
  }

  public final PendingIntent contentIntent(int requestCode) {
    // Falls back to an empty Intent when the package has no launch activity. Separate request
    // codes (1 for status, 3 for alerts) keep the two PendingIntents distinct.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) launch = new Intent();
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(this, requestCode, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Runs on the engine thread: alerts only if the trade is still the one
   *  awaiting approval. */
  public final void checkApproval(String tradeId, DexEngine e) {
    if (instance != this) return;
    if (!tradeId.equals(pendingTradeId(e))) return; // resolved/newer since
    MAIN.post(this::notifyApprovalNeeded);
  }

  public final void notifyApprovalNeeded() {
    notifyUser("A swap is waiting for your approval", "Open Fenravik Wallet, Swap, and check the amounts.");
  }

  /** Updates the ongoing notification and holds a wake lock while a trade
   *  is approved. */
  public final void updateForeground(String status, boolean running) {
    if (instance != this) return;
    // Skips rebuilding the notification when the text is unchanged.
    if (!status.equals(statusText)) showStatus(status);
    if (running) {
      // The lock is acquired only when not already held, so repeated updates while running do not
      // stack acquisitions.
      if (wakeLock == null || !wakeLock.isHeld()) {
        if (wakeLock == null) {
          PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
          wakeLock = pm.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, "fenravik:dex-trade");
        }
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses after six hours even if running
        // never turns false.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
      }
      return;
    }
    // Reached only when no approved trade remains.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }

  public static void runPoll(DexService svc) { svc.runTick(); }

  public static DexService getInstance() { return instance; }

  public static DexService current() { return instance; }

  public static Handler getMainHandler() { return MAIN; }

  public static ExecutorService getExecutorService() { return EXEC; }

  /**
   * Last text shown; onStartCommand reuses it on later starts and updateForeground compares
   * against it.
   */
  public String statusText = "";
  /**
   * Every call goes through startForeground with id 7101, which both meets the foreground-start
   * deadline and replaces the visible text. The "Turn off" action targets this service with
   * ACTION_STOP under request code 2.
   */
  public final void showStatus(String text) {
    statusText = text;
    Intent stopIntent = new Intent(this, DexService.class)
        .setAction(ACTION_STOP);
    PendingIntent stop = PendingIntent.getService(this, 2, stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, "dex_link")
        .setContentTitle("Fenravik swaps")
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSmallIcon(R.drawable.ic_dex_swap)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setGroup("dex_link")
        .setContentIntent(contentIntent(1))
        .addAction(0, "Turn off", stop)
        .build();
    try {
      // From API 34 (UPSIDE_DOWN_CAKE) a foreground service type is passed, here special use.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(7101, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(7101, n);
      }
    } catch (RuntimeException e) {
      // Foreground start refused: stop instead of running unnoticed.
      stopSelf();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // tryDisable refuses while a trade is approved or unfinished journals exist; the user then
      // gets an alert instead of a silent no-op.
      if (!tryDisable(this)) {
        notifyUser("A swap is still running",
            "Trading stays on until the swap finishes or refunds. Turning it off now could delay your funds.");
      }
      return START_NOT_STICKY;
    }
    // Called on every start, before any setup, so the foreground promise made by
    // startForegroundService is kept promptly; a later start shows the text already there.
    showStatus(engine == null ? "Starting…" : statusText);
    // Setup happens only on the first start of this instance; later start intents only refresh the
    // notification.
    if (engine == null) {
      instance = this;
      dataDir = dataDirFor(this);
      DexFiles.prepareDir(dataDir);
      swapVault = new DexVault(dataDir);
      // The daemon address comes from the "daemon" preference, "" when never set.
      String daemonUrl = prefs(this).getString("daemon", "");
      engine = new DexEngine(this, daemonUrl);
      engine.addListenerOnThread(this);
      engine.startServicesAsync();
      DexEngine e = engine;
      // DexSwap runs its background tasks on the shared dex-channel executor, the same single
      // thread runTick uses, and reports changes through notifyListeners.
      DexSwap s = new DexSwap(e, dataDir, task -> EXEC.execute(task),
          DexService::notifyListeners);
      DexAuto a = new DexAuto(e, dataDir, s::isRunningSwap,
          DexService::notifyListeners);
      // Links the two so swap and Auto can coordinate; DexAuto already received s::isRunningSwap
      // above.
      s.setAuto(a);
      swap = s;
      auto = a;
      // The first tick comes after 15 s; pollTask then reschedules itself.
      MAIN.postDelayed(pollTask, 15000);
      // Restores the web link from preferences on each fresh setup.
      if (isWebLinkEnabled(this)) setWebLink(true);
      refreshVault();
    }
    return START_STICKY;
  }

  public final void notifyUser(String title, String text) {
    Notification n = new NotificationCompat.Builder(this, "dex_ask")
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(R.drawable.ic_dex_swap)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setGroup("dex_ask")
        .setContentIntent(contentIntent(3))
        .build();
    try {
      NotificationManager nm =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // All alerts share id 7102, so a newer alert replaces the previous one.
      nm.notify(7102, n);
    } catch (RuntimeException ignored) {
      // Notification refused; nothing else to do.
    }
  }

  /**
   * A single thread, so ticks and swap tasks never run concurrently; a slow tick delays the queued
   * ones instead. Being static, it outlives any single service instance.
   */
  public static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r ->
      new Thread(r, "dex-channel"));
  public volatile int bridgePort;
  public volatile DexBridge bridge;
  /**
   * Last awaiting-approval trade id that scheduled an alert; see engineChanged.
   */
  public String lastTradeId = "";

  // Set when the vault had no password to unlock the trading keys.
  public volatile boolean locked;


  public final void refreshWallet(DexEngine e) {
    // Nothing to do without keys, when the wallet is already ready, or while key work is in
    // progress.
    if (!e.hasKeys() || e.isXmzWalletReady() || e.isKeysBusy()) return;
    String password = swapVault.readPassword();
    // A null password sets locked; a later call with a stored password clears it and creates the
    // trading keys.
    locked = password == null;
    if (password != null) e.createTradingKeys(password);
    notifyListeners();
  }

  public final void toggleBridge(boolean on, DexEngine e) {
    // Runs on the engine thread. bridge is set only if start() succeeds, and bridgePort 0 means no
    // bridge. The field is read once, as onDestroy may clear it meanwhile, and a destroyed service
    // starts none.
    DexBridge running = bridge;
    if (on && running == null && instance == this) {
      DexBridge b = new DexBridge(e, new File(dataDir, "web-page.json"), this);
      // A failed start leaves bridge null and bridgePort 0.
      if (b.start()) {
        bridge = b;
        bridgePort = b.getPort();
      }
    } else if (!on && running != null) {
      // The token is discarded before stopping the running bridge.
      running.forgetToken();
      running.stop();
      bridge = null;
      bridgePort = 0;
    }
    notifyListeners();
  }

  /** Persists the web link setting and starts or stops the bridge on the
   *  engine thread. */
  public void setWebLink(boolean on) {
    // The preference is written even when the engine is not up yet, so the next setup in
    // onStartCommand starts the bridge from it.
    prefs(this).edit().putBoolean("web_link", on).apply();
    DexEngine e = engine;
    if (e == null) return;
    e.post(() -> toggleBridge(on, e));
  }

  public File getDexDir() { return dataDir; }

  public DexSwap getSwap() { return swap; }

  public DexAuto getAuto() { return auto; }

  public DexBridge getBridge() { return bridge; }

  public int getBridgePort() { return bridgePort; }

  /** Busy = a swap is running or Auto has a pending payout. */
  public boolean isBusy() {
    DexSwap w = swap;
    DexAuto a = auto;
    // && binds tighter than ||: busy if a swap is running, or if Auto has a pending payout. Both
    // fields are read once into locals since onDestroy can null them.
    return w != null && w.isRunningSwap() || a != null && a.hasPendingPayout();
  }

  public DexEngine getEngine() { return engine; }

  @Override public void attention(String tradeId, String title, String text) {
    // Posted to the main thread; notifyAttention drops it if this instance is no longer the live
    // one.
    MAIN.post(() -> notifyAttention(title, text));
  }

  public final void notifyAttention(String title, String text) {
    if (instance != this) return;
    notifyUser(title, text);
  }

  public final void scheduleAttention(DexEngine e, String tradeId) {
    // Hops to the engine thread so checkApproval reads trade state there rather than on the main
    // thread.
    e.post(() -> checkApproval(tradeId, e));
  }

  // Ticks swap and Auto on the channel thread every 15 s while this
  // instance is live.
  public final Runnable pollTask = new Runnable() {
    @Override public void run() {
      // Stops rescheduling once another instance, or none, is live; onDestroy also removes the
      // pending callback.
      if (getInstance() != DexService.this) return;
      getExecutorService().execute(() -> runPoll(DexService.this));
      getMainHandler().postDelayed(this, 15000);
    }
  };

  public final void runTick() {
    // Fields are read once into locals because onDestroy may clear them on the main thread during
    // a tick.
    DexSwap s = swap;
    DexAuto a = auto;
    if (instance != this || s == null || a == null) return;
    try {
      // A running swap advances with tick; otherwise its state is only refreshed, and Auto is
      // polled in both cases.
      if (s.isRunningSwap()) s.tick();
      else s.refreshState();
      a.poll();
      DexBridge b = bridge;
      DexEngine e = engine;
      if (b != null && e != null) {
        s.refreshSoon();
        DexSwap sw = s;
        // The snapshot is taken on this thread and the captured view is handed to the bridge on
        // the engine thread.
        JSONObject view = sw.walletSnapshot();
        e.post(() -> b.setAppWallets(view));
      }
    } catch (RuntimeException ignored) {
      // Retried on the next tick.
    }
  }

  public static SharedPreferences prefs(Context ctx) {
    // One private "dex" preferences file holds the enabled, web_link and daemon keys.
    return ctx.getSharedPreferences("dex", Context.MODE_PRIVATE);
  }

  /** Turns the service off unless an approved trade exists or, before the
   *  journals are scanned, an unfinished trade journal is on disk. */
  public static boolean tryDisable(Context ctx) {
    DexService svc = instance;
    // callOnWorker runs the check on the engine's worker; Boolean.TRUE.equals treats any result
    // other than TRUE as false.
    if (svc != null && svc.engine != null && Boolean.TRUE.equals(svc.engine.callOnWorker(
        () -> svc.engine.hasApprovedTrade(), false))) return false;
    // Until the engine reports its journals scanned, unfinished journals on disk also block
    // turning off. With no live service, neither check runs and disabling proceeds.
    if (svc != null && svc.engine != null && !Boolean.TRUE.equals(svc.engine.callOnWorker(
        () -> svc.engine.isJournalsScanned(), false))
        && hasUnfinishedTrades(dataDirFor(ctx))) return false;
    // enabled is cleared before stopping so that startIfEnabled will not restart the service.
    prefs(ctx).edit().putBoolean("enabled", false).apply();
    ctx.stopService(new Intent(ctx, DexService.class));
    return true;
  }

  /** Stops the service when it is idle: the engine is idle with no pending
   *  work, nothing is busy and the web link is off. Returns true when the
   *  service is already gone. */
  public static boolean shouldStop(Context ctx) {
    DexService svc = instance;
    // A missing instance counts as already stopped.
    if (svc == null) return true;
    DexEngine e = svc.engine;
    // An absent engine, or a worker result other than TRUE, keeps the service running.
    if (e == null || !Boolean.TRUE.equals(e.callOnWorker(
        () -> e.isIdle() && !e.isKeysBusy(), false))) return false;
    if (svc.isBusy()) return false;
    if (isWebLinkEnabled(ctx)) return false;
    // Only after all idle checks pass does it try to disable, which can still refuse.
    return tryDisable(ctx);
  }

  public static File dataDirFor(Context ctx) {
    // Data lives in files/dex/<network name>, so each network keeps separate state.
    return new File(new File(ctx.getFilesDir(), "dex"),
        DexConfig.networkName());
  }

  public static boolean hasUnfinishedTrades(File root) {
    // Layout is evm-trades/<network>/<trade>; listFiles returns null for a missing or unreadable
    // directory, which counts as no trades.
    File[] networks = new File(root, "evm-trades").listFiles();
    if (networks == null) return false;
    for (File network : networks) {
      File[] trades = network.listFiles();
      if (trades == null) continue;
      for (File trade : trades) {
        // A trade counts as unfinished when it has journal.json and none of the finished,
        // cancelled or abandoned marker files; a trade with a journal and a cancelled marker is
        // skipped.
        if (new File(trade, "journal.json").isFile()
            && !new File(trade, "finished").exists()
            && !new File(trade, "cancelled").exists()
            && !new File(trade, "abandoned").exists()) return true;
      }
    }
    return false;
  }

  public static boolean isWebLinkEnabled(Context ctx) {
    return prefs(ctx).getBoolean("web_link", false);
  }

  public void refreshVault() {
    DexEngine e = engine;
    if (e == null) return;
    // Runs refreshWallet on the engine thread, like the other engine-state work.
    e.post(() -> refreshWallet(e));
  }

  public DexVault getVault() { return swapVault; }

  public boolean isLocked() { return locked; }

  /**
   * Only resets the flag; the next refreshWallet without a stored password sets it again.
   */
  public void clearLocked() { locked = false; }

  /**
   * Returns the same shared executor as getExecutorService.
   */
  public static ExecutorService getExecutor() { return EXEC; }
}
