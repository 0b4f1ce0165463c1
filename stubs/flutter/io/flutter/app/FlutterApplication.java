// Stand-in for the Flutter engine's FlutterApplication (no registry serves the Flutter embedding).
package io.flutter.app;

/**
 * Empty here, unlike Flutter's, which starts loading the engine on create.
 */
public class FlutterApplication extends android.app.Application {}
