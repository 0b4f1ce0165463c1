// Plays the Android host and the Dart UI around the app under Robolectric: boots Application and
// MainActivity, starts and stops the services the app asks for (as Android would after
// startForegroundService and stopService), lets time pass on the main looper, and sends method
// calls through the Flutter stand-in's messenger, waiting for their replies.
package org.fenravik.app.stubs;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.fenravik.app.MainActivity;
import org.fenravik.app.dex.DexService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** One reply: kind is "success", "error" or "notImplemented". */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override public String toString() {
            return kind.equals("success") ? String.valueOf(value)
                    : kind.equals("error") ? "error " + code + ": " + message : kind;
        }
    }

    public final Application app;
    public final ActivityController<MainActivity> activity;
    public final BinaryMessenger messenger;
    public ServiceController<DexService> service;
    private int startId;

    private Host(ActivityController<MainActivity> activity) {
        this.app = RuntimeEnvironment.getApplication();
        this.activity = activity;
        this.messenger = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** The app's files folder for this network, where overrides.json goes. */
    public static File dataDir() {
        return DexService.dataDirFor(RuntimeEnvironment.getApplication());
    }

    /** Points nativeLibraryDir at the folder of the stand-in programs and boots MainActivity. */
    public static Host boot(File programs) {
        AndroidKeyStoreStandIn.install();
        if (programs != null) {
            // On Android this folder holds the native libraries that the installer extracts from
            // the package, but here it points at the scripts that Programs writes.
            RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = programs.getAbsolutePath();
        }
        return new Host(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Boots with the stand-in programs, and overrides.json pointing the app at them and at servers. */
    public static Host bootWithStandIns(Servers servers) throws Exception {
        Console.writeOverrides(servers);
        return boot(Programs.write(new File("target/programs")));
    }

    /** Sends one method call and lets time pass until its reply arrives (at most timeoutMs). */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        return await(send(channel, method, arguments), timeoutMs);
    }

    /** Sends one method call; its reply fills in the returned Reply when it arrives. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply.value = result; reply.kind = "success"; }
            @Override public void error(String code, String message, Object details) {
                reply.code = code; reply.message = message; reply.kind = "error";
            }
            @Override public void notImplemented() { reply.kind = "notImplemented"; }
        });
        return reply;
    }

    /** Lets time pass until the reply has arrived (at most timeoutMs). */
    public Reply await(Reply reply, long timeoutMs) {
        for (long waited = 0; reply.kind == null && waited < timeoutMs; waited += 20) idle(20);
        if (reply.kind == null) {
            reply.kind = "error";
            reply.code = "TIMEOUT";
            reply.message = "no reply in " + timeoutMs + " ms";
        }
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 60_000);
    }

    /** Listens to an event channel; each event lands in the returned list, as it arrives. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        boolean served = messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { events.add("error " + code + ": " + message); }
            @Override public void endOfStream() { events.add("end"); }
        });
        return served ? events : null;
    }

    /** Lets ms of time pass, in real time and on the main looper's clock, serving service starts. */
    public void idle(long ms) {
        for (long passed = 0; passed < ms; passed += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            serveServices();
        }
    }

    private void serveServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            // Unlike Android, this never checks that a service started with startForegroundService
            // calls startForeground in time, and starts reach the service only while idle runs.
            if (service == null) service = Robolectric.buildService(DexService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            // Every stopService destroys the service at once, while Android keeps a service that
            // still has bound clients.
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** Delivers an intent to the running service, as a tap on its notification action would. */
    public void deliverToService(Intent intent) {
        if (service != null) service.withIntent(intent).startCommand(0, ++startId);
        idle(50);
    }
}
