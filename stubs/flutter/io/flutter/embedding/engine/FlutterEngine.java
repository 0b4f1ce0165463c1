// Stand-in for the Flutter engine: one messenger, and the plugins attached to it.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public static final class Plugins {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final List<FlutterPlugin> attached = new ArrayList<>();

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /**
         * Adds duplicates, unlike Flutter, which skips a plugin whose class is already added.
         */
        public void add(FlutterPlugin plugin) {
            attached.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        public void removeAll() {
            for (FlutterPlugin plugin : attached) plugin.onDetachedFromEngine(binding);
            attached.clear();
        }
    }
}
