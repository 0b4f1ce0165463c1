// The start: boots the app under Robolectric as Android would (Application, then MainActivity)
// with the Flutter stand-in, and plays the Dart UI from standard input. Each line is one of:
//   CHANNEL METHOD [JSON arguments]   a method call; its reply is printed
//   listen CHANNEL                    print every event of that channel as it arrives
//   cancel CHANNEL                    stop listening
//   wait SECONDS                      let time pass
//   turnOff                           tap the swap notification's Turn off action
// The relay and chain stand-ins run beside it and overrides.json points the app at them.
package org.fenravik.app.stubs;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.fenravik.app.dex.DexService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) throws Exception {
        System.setProperty("relay.port", args.length > 0 ? args[0] : "0");
        System.setProperty("chain.port", args.length > 1 ? args[1] : "0");
        org.junit.runner.Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** overrides.json in the app's data folder: relays, chain RPC and daemons on this machine. */
    public static void writeOverrides(Servers servers) throws Exception {
        JSONObject rpc = new JSONObject();
        for (String chain : new String[] {"11155111", "97", "501000102"}) rpc.put(chain, servers.chainUrl());
        File dir = Host.dataDir();
        dir.mkdirs();
        Files.writeString(new File(dir, "overrides.json").toPath(), new JSONObject()
                .put("relays", new JSONArray().put(servers.relayUrl())).put("rpc", rpc)
                .put("daemon", "127.0.0.1:28081").put("xmrDaemon", "127.0.0.1:38081").toString());
    }

    @Test
    public void run() throws Exception {
        Servers servers = new Servers(Integer.getInteger("relay.port", 0), Integer.getInteger("chain.port", 0));
        Host host = Host.bootWithStandIns(servers);
        System.out.println("ready: relay " + servers.relayUrl() + ", chain " + servers.chainUrl() + ", data " + Host.dataDir());
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        Map<String, List<Object>> listened = new HashMap<>();
        Map<String, Integer> printed = new HashMap<>();
        while (true) {
            String line = lines.poll();
            if (line == null) {
                host.idle(20);
            } else if (line.equals("\u0004")) {
                break;
            } else if (!line.isBlank()) {
                System.out.println("> " + line);
                run(host, line.trim(), listened, printed);
            }
            for (Map.Entry<String, List<Object>> entry : listened.entrySet()) {
                List<Object> events = entry.getValue();
                for (int i = printed.getOrDefault(entry.getKey(), 0); i < events.size(); i++) {
                    System.out.println("event " + entry.getKey() + ": " + events.get(i));
                }
                printed.put(entry.getKey(), events.size());
            }
        }
        if (host.service != null) host.service.destroy();
        servers.stop();
    }

    private static void run(Host host, String line, Map<String, List<Object>> listened, Map<String, Integer> printed) {
        String[] parts = line.split("\\s+", 3);
        try {
            if (parts[0].equals("listen") && parts.length > 1) {
                List<Object> events = host.listen(parts[1]);
                if (events == null) System.out.println("nothing serves " + parts[1]);
                else listened.put(parts[1], events);
            } else if (parts[0].equals("cancel") && parts.length > 1) {
                host.messenger.cancel(parts[1], null);
                listened.remove(parts[1]);
                printed.remove(parts[1]);
            } else if (parts[0].equals("wait") && parts.length > 1) {
                host.idle((long) (Double.parseDouble(parts[1]) * 1000));
            } else if (parts[0].equals("turnOff")) {
                host.deliverToService(new Intent(host.app, DexService.class).setAction(DexService.ACTION_STOP));
            } else if (parts.length >= 2) {
                Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
                System.out.println(host.call(parts[0], parts[1], arguments));
            } else {
                System.out.println("? CHANNEL METHOD [JSON] | listen CHANNEL | cancel CHANNEL | wait SECONDS | turnOff");
            }
        } catch (Exception e) {
            System.out.println("? " + e);
        }
    }

    /** JSON arguments as the standard codec hands them to Java: maps, lists, strings, numbers. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
