/*
 * Bridges a Flutter UI to the native DEX service. Method-channel calls are moved onto the service
 * executor through runCall and dispatch, and their answers are posted back to the main thread. The
 * event channel pushes a throttled "changed" signal whenever DexService reports a change. dispatch
 * serves a few service-level methods without an engine, returns false for the rest while no swap
 * exists, and coordinates the vault password, engine worker calls and trading-keys files when
 * setting up keys. buildState produces the JSON snapshot the UI reads, with a reduced form while
 * the engine is not running.
 */
package org.fenravik.app.dex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DexChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Channel names have to equal the ones the Flutter side opens, or calls and events never
     * arrive.
     */
    public static final String METHODS = "org.fenravik.app/dex";
    public static final String EVENTS = "org.fenravik.app/dex_events";

    public final Activity activity;
    public final Context context;
    /**
     * Shares DexService's executor, so the blocking work in dispatch runs off the main thread.
     */
    public final ExecutorService executor = DexService.getExecutor();
    /**
     * Flutter's Result and EventSink are answered through this main-looper handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between onListen and onCancel; register's delayed check uses it to tell
     * whether the UI ever subscribed.
     */
    public EventChannel.EventSink eventSink;
    public boolean notifyScheduled;

    /**
     * Wires one instance to both channels and starts the service if it was enabled. Five minutes
     * (300000 ms) later, if no Dart listener has attached, it asks the service on the executor
     * whether it should stop.
     */
    public static void register(Activity activity, BinaryMessenger messenger) {
        DexChannel channel = new DexChannel(activity);
        new MethodChannel(messenger, METHODS).setMethodCallHandler(channel);
        new EventChannel(messenger, EVENTS).setStreamHandler(channel);
        new File(activity.getFilesDir(), "dex-selfcheck");
        DexService.startIfEnabled(activity.getApplicationContext());
        channel.handler.postDelayed(() -> {
            if (channel.eventSink == null) {
                channel.executor.execute(() -> DexService.shouldStop(channel.context));
            }
        }, 5 * 60 * 1000L);
    }

    public DexChannel(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        // Service changes reach Dart only while this listener is registered.
        DexService.addListener(changeNotifier);
    }

    @Override
    public void onCancel(Object arguments) {
        // Removal comes before the sink is cleared, so the notifier stops being triggered before
        // notifyChanged finds no sink.
        DexService.removeListener(changeNotifier);
        eventSink = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // On API 33 and later, "start" also asks for the notification permission, but it does not
        // wait for the answer; the call below proceeds either way.
        if ("start".equals(call.method) && Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7101);
            } catch (RuntimeException exception) {
            }
        }
        executor.execute(() -> runCall(call, result));
    }

    /**
     * error starts as "unknown" and is cleared only when dispatch returns.
     * UnsupportedOperationException answers notImplemented; any other Throwable, Errors included,
     * becomes a "DEX" error whose message is the exception's simple class name.
     */
    public final void runCall(MethodCall call, MethodChannel.Result result) {
        Object value = null;
        String error = "unknown";
        try {
            value = dispatch(call);
            error = null;
        } catch (UnsupportedOperationException ignore) {
            error = "unknown";
        } catch (Throwable failure) {
            error = failure.getClass().getSimpleName();
        }
        Object finalValue = value;
        String finalError = error;
        // Exactly one of the three Result methods is called per call, always on the main thread.
        handler.post(() -> {
            if ("unknown".equals(finalError)) {
                result.notImplemented();
            } else if (finalError != null) {
                result.error("DEX", finalError, null);
            } else {
                result.success(finalValue);
            }
        });
    }

    public final Object dispatch(MethodCall call) throws JSONException {
        // The swap and service are captured once, so both switches below work on the same pair.
        DexSwap swapNow = currentSwap();
        DexService service = DexService.getInstance();
        switch (call.method) {
            case "start": {
                String daemon = argString(call, "daemon");
                String home = argString(call, "home");
                // argString gives "" for missing values, so invalid or absent settings are simply
                // not saved and the old ones stay.
                if (DexConfig.isHostPort(daemon)) {
                    DexService.prefs(context).edit().putString("daemon", daemon).apply();
                }
                // The home value is stored only when it is 90 to 110 letters or digits.
                if (home.matches("[0-9A-Za-z]{90,110}")) {
                    DexService.prefs(context).edit().putString("home", home).apply();
                }
                if (!DexService.isRunning()) {
                    DexService.start(context);
                }
                // Returns true whether the service was started now or was already running.
                return true;
            }
            case "stop":
                return DexService.tryDisable(context);
            case "stopIfIdle":
                return DexService.shouldStop(context);
            case "selfCheck":
                throw new UnsupportedOperationException();
            case "state":
                // The state goes back as a JSON string, not as a map.
                return buildState(swapNow, service).toString();
            case "marketRelays": {
                // Relays come from the overrides in the service data directory, so this works
                // without an engine.
                JSONArray relayList = new JSONArray(new DexConfig.Overrides(DexService.dataDirFor(context))
                        .getRelays());
                return new JSONObject().put("network", DexConfig.networkName()).put("relays", relayList)
                        .toString();
            }
        }
        // Everything below needs a running engine
        if (swapNow == null || service == null) {
            // Because unknown names reach the default case only after this check, an unknown
            // method returns false rather than notImplemented while no engine runs.
            return false;
        }
        DexEngine engine = service.getEngine();
        switch (call.method) {
            case "watch":
                swapNow.setWalletAddress(argString(call, "network"), argString(call, "address"),
                        argString(call, "name"));
                return true;
            case "back":
                // Only a Boolean true clears; null or any other value counts as false.
                swapNow.resetSwap(Boolean.TRUE.equals(call.argument("clear")));
                return true;
            case "setForm":
                // The presence of "base" selects a full form update over a partial one.
                if (call.hasArgument("base")) {
                    swapNow.applyForm(argString(call, "base"), argString(call, "side"),
                            argString(call, "coin"), argString(call, "amount"), argString(call, "via"));
                } else {
                    swapNow.updateForm(argString(call, "side"), argString(call, "coin"),
                            argString(call, "amount"));
                }
                return true;
            case "swap":
                swapNow.startSwap();
                return true;
            case "paid":
                swapNow.setPaymentState(argString(call, "what"));
                return true;
            case "stopWaiting":
                return swapNow.stopOffer(argString(call, "folder"));
            case "cancelTrade":
                return swapNow.cancelTrade(argString(call, "tradeDir"));
            case "approve":
                return swapNow.checkCoinReady(argString(call, "tradeDir"));
            case "setAutoApprove":
                swapNow.setAutoApproveAsync(Boolean.TRUE.equals(call.argument("on")));
                return true;
            case "approveAll":
                swapNow.pollEngine();
                return true;
            case "routeAnswer":
                swapNow.answerRouteAsk(Boolean.TRUE.equals(call.argument("go")));
                return true;
            case "xmzShown":
                swapNow.setXmzWallet(argString(call, "name"), argString(call, "balance"),
                        Boolean.TRUE.equals(call.argument("old")));
                return true;
            case "withdraw":
                return swapNow.sendCoin(argString(call, "coin"), argString(call, "address"));
            case "returnXmz":
                return swapNow.sendXmz(argString(call, "address"));
            case "retryReturns": {
                DexAuto autoNow = service.getAuto();
                if (autoNow == null) {
                    return false;
                }
                // State is reset before polling so the retry starts from scratch.
                autoNow.resetState();
                autoNow.poll();
                return true;
            }
            case "words": {
                String words = service.getVault().readPassword();
                // Null when the vault password cannot be read.
                return words == null ? null : engine.getKeyFor(words);
            }
            case "createKeys":
                // Refuses when keys already exist or creation is already under way.
                if (Boolean.TRUE.equals(engine.callOnWorker(() -> engine.hasKeys() || engine.isKeysBusy(), true))) {
                    return false;
                }
                // Reuses the stored vault password or creates and saves a new one; an unreadable
                // vault gives null and the call returns false.
                String wordsPlain = service.getVault().exists()
                        ? service.getVault().readPassword() : service.getVault().generateAndSavePassword();
                if (wordsPlain == null) {
                    return false;
                }
                return Boolean.TRUE.equals(engine.callOnWorker(
                        () -> engine.createTradingKeys(wordsPlain), false));
            case "confirmBackup":
                return swapNow.isRecoverySetUp();
            case "setupDerived": {
                byte[] entropy = DexFiles.fromHex(argString(call, "entropy"));
                // Anything other than exactly 16 bytes, or a null from fromHex, is refused.
                if (entropy == null || entropy.length != 16) {
                    return false;
                }
                File tradingKeys = new File(service.getDexDir(), "trading-keys.json");
                // A stale keys file is set aside only when the service is locked, the marker file
                // exists and the engine has neither ready nor pending keys. If the engine reports
                // either, the rename is skipped and the check below refuses instead.
                if (tradingKeys.isFile() && service.isLocked()
                        && DexSwap.tradingKeysFile(service.getDexDir()).isFile()) {
                    if (!Boolean.TRUE.equals(engine.callOnWorker(() -> engine.isKeysReady() || engine.isKeysBusy(), true))
                            && !tradingKeys.renameTo(new File(service.getDexDir(),
                            "trading-keys.unreadable-" + System.currentTimeMillis() + ".json"))) {
                        return false;
                    }
                }
                if (Boolean.TRUE.equals(engine.callOnWorker(() -> engine.hasKeys() || engine.isKeysBusy(), true))) {
                    return false;
                }
                String blob = engine.encodeWithKeys(entropy);
                // The raw entropy is zeroed right after encoding, whether or not a blob came back.
                Arrays.fill(entropy, (byte) 0);
                if (blob == null) {
                    return false;
                }
                // An existing vault whose password cannot be read has to be quarantined first; if
                // that fails, setup stops here.
                if (service.getVault().exists() && service.getVault().readPassword() == null
                        && !service.getVault().quarantineUnreadable()) {
                    return false;
                }
                String words = service.getVault().exists()
                        ? service.getVault().readPassword() : service.getVault().generateAndSavePassword();
                if (words == null) {
                    return false;
                }
                // The marker is written before key creation starts and deleted if it fails, so it
                // remains only beside a creation that started.
                JSONObject marker = new JSONObject()
                        .put("schema", "fenravik-app-dex-derived-v1")
                        .put("tag", "fenravik-wallet-app/dex/trading-keys/v1")
                        .put("xmzWallet", argString(call, "xmzAddress"));
                if (!DexFiles.writeText(DexSwap.tradingKeysFile(service.getDexDir()), marker.toString())) {
                    return false;
                }
                boolean ok = Boolean.TRUE.equals(engine.callOnWorker(() -> engine.startKeyCreation(blob, words), false));
                if (ok) {
                    service.clearLocked();
                } else {
                    DexSwap.tradingKeysFile(service.getDexDir()).delete();
                }
                return ok;
            }
            case "restoreKeys": {
                String words = argString(call, "words");
                // Restoring is refused while keys are ready or being created.
                if (Boolean.TRUE.equals(engine.callOnWorker(() -> engine.isKeysReady() || engine.isKeysBusy(), true))) {
                    return false;
                }
                File tradingKeys = new File(service.getDexDir(), "trading-keys.json");
                // An existing keys file is tolerated only in the locked state, and it is then
                // renamed aside with a timestamp.
                if (tradingKeys.isFile()) {
                    if (!service.isLocked()) {
                        return false;
                    }
                    // Keep the unreadable file aside under a new name
                    if (!tradingKeys.renameTo(new File(service.getDexDir(),
                            "trading-keys.unreadable-" + System.currentTimeMillis() + ".json"))) {
                        return false;
                    }
                }
                if (service.getVault().exists() && service.getVault().readPassword() == null
                        && !service.getVault().quarantineUnreadable()) {
                    return false;
                }
                String recoveryWords = service.getVault().exists()
                        ? service.getVault().readPassword() : service.getVault().generateAndSavePassword();
                if (recoveryWords == null) {
                    return false;
                }
                boolean ok = Boolean.TRUE.equals(engine.callOnWorker(
                        () -> engine.startKeyCreation(words, recoveryWords), false));
                if (ok) {
                    service.clearLocked();
                }
                return ok;
            }
            case "linkEnable":
                service.setWebLink(Boolean.TRUE.equals(call.argument("on")));
                return true;
            case "linkAccept": {
                DexBridge bridge = service.getBridge();
                String pairingId = argString(call, "id");
                // False when the web link is off or the confirmation does not come back as true.
                return bridge != null && Boolean.TRUE.equals(engine
                        .callOnWorker(() -> bridge.confirmPairing(pairingId), false));
            }
            case "linkRefuse": {
                DexBridge bridge = service.getBridge();
                String pairingId = argString(call, "id");
                if (bridge != null) {
                    // The refusal runs later on the engine; true is returned even without a
                    // bridge.
                    engine.post(() -> bridge.refusePairing(pairingId));
                }
                return true;
            }
            case "linkRemoteDisconnect": {
                DexBridge bridge = service.getBridge();
                if (bridge != null) {
                    engine.post(() -> bridge.disconnectRemote());
                }
                return true;
            }
            case "linkDisconnect": {
                DexBridge bridge = service.getBridge();
                if (bridge != null) {
                    engine.post(() -> bridge.forgetToken());
                }
                return true;
            }
            case "linkScan": {
                DexBridge bridge = service.getBridge();
                String qrText = argString(call, "code");
                if (bridge == null) {
                    // Answers with a message string instead of a boolean, so the UI can show the
                    // reason; "" means success.
                    return "Switch on \"Use with the DEX web page\" first.";
                }
                String error = engine.callOnWorker(() -> bridge.connectFromCode(qrText),
                        "The app is busy. Try again.");
                return error == null ? "" : error;
            }
            case "askAnswer": {
                DexBridge bridge = service.getBridge();
                String askId = argString(call, "id");
                boolean go = Boolean.TRUE.equals(call.argument("yes"));
                if (bridge == null) {
                    return false;
                }
                DexBridge.Ask taken = engine.callOnWorker(() -> bridge.answerAsk(askId, go),
                        null);
                // A refused ask returns true once found. An accepted one also has to be taken as
                // an offer on the swap.
                return taken != null && (!go || swapNow.takeOffer(taken.offerId, taken.amount));
            }
            case "setHome":
                DexAuto autoNow = service.getAuto();
                return autoNow != null && autoNow.saveWalletAddress(argString(call, "network"),
                        argString(call, "address"), argString(call, "name"));
            case "refresh":
                swapNow.attachEngine();
                return true;
            case "tick":
                swapNow.tick();
                return true;
            default:
                // runCall reports this as notImplemented.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Held as one field so removeListener receives the very object passed to addListener; a fresh
     * method reference would be a different object.
     */
    public final Runnable changeNotifier = this::scheduleNotify;

    /**
     * Coalesces bursts: the first change schedules one notifyChanged 300 ms later, and further
     * changes before it runs are dropped. For example five changes within 100 ms produce a single
     * "changed" event.
     */
    public final void scheduleNotify() {
        if (notifyScheduled) {
            return;
        }
        notifyScheduled = true;
        handler.postDelayed(this::notifyChanged, 300);
    }

    public final void notifyChanged() {
        // The flag is cleared before sending, so any later change schedules a new event.
        notifyScheduled = false;
        EventChannel.EventSink sink = eventSink;
        if (sink != null) {
            sink.success("changed");
        }
    }

    public final JSONObject buildState(DexSwap swap, DexService service) throws JSONException {
        String homeAddress = DexService.prefs(context).getString("home", "");
        // Without a swap, without a service, or when refreshState fails, only the offered coins,
        // network, home, whether a keys file exists and the enabled setting are sent, with "on"
        // false.
        if (swap == null || service == null || !swap.refreshState()) {
            JSONArray offered = new JSONArray();
            for (String coin : DexSwap.COINS) {
                long chainId = DexSwap.coinChainId(coin);
                // Coins whose chain id is 0 are left out of the offered list.
                if (chainId == 0) {
                    continue;
                }
                offered.put(new JSONObject().put("coin", coin)
                        .put("label", DexSwap.displayCoin(coin))
                        .put("network", DexConfig.chainName(chainId)));
            }
            return new JSONObject()
                    .put("on", false)
                    .put("network", DexConfig.networkName())
                    .put("coins", offered)
                    .put("home", homeAddress)
                    .put("keysExist", new File(DexService.dataDirFor(context),
                            "trading-keys.json").isFile())
                    .put("enabled", DexService.prefs(context).getBoolean("enabled", false));
        }
        JSONObject link = new JSONObject()
                .put("enabled", DexService.isWebLinkEnabled(context))
                .put("port", service.getBridgePort());
        DexBridge bridge = service.getBridge();
        DexEngine engine = service.getEngine();
        if (bridge != null && engine != null) {
            // All bridge values are read in one worker call so they belong together; the positions
            // 0 to 4 must match the casts below.
            Object[] live = engine.callOnWorker(() -> new Object[]{bridge.isPaired(),
                    bridge.getOrigin(), bridge.currentPairing(), bridge.currentAsk(),
                    bridge.remoteStatus()}, null);
            // Without an answer the link object keeps only "enabled" and "port".
            if (live != null) {
                link.put("connected", live[0]).put("origin", live[1]);
                DexBridge.Pairing pairing = (DexBridge.Pairing) live[2];
                if (pairing != null) {
                    link.put("pairing", new JSONObject().put("id", pairing.id).put("code", pairing.code)
                            .put("origin", pairing.origin).put("remote", pairing.scanned)
                            .put("relay", pairing.relay));
                }
                if (live[4] != null) {
                    link.put("remote", live[4]);
                }
                DexBridge.Ask ask = (DexBridge.Ask) live[3];
                if (ask != null) {
                    link.put("ask", new JSONObject().put("id", ask.id).put("side", ask.side)
                            .put("coin", ask.coin).put("xmz", ask.xmz));
                }
            }
        }
        // The full state extends the swap's own JSON with "on", "home", "vaultLost" and "link".
        return swap.buildStateJson()
                .put("on", true)
                .put("home", homeAddress)
                .put("vaultLost", service.isLocked())
                .put("link", link);
    }

    public final DexSwap currentSwap() {
        DexService service = DexService.getInstance();
        // Null unless the service exists and has an engine.
        return service == null || service.getEngine() == null ? null : service.getSwap();
    }

    public static String argString(MethodCall call, String name) {
        Object value = call.argument(name);
        // Missing or non-string arguments become "", so callers never receive null.
        return value instanceof String ? (String) value : "";
    }
}
