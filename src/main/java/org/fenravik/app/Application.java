/*
 * Application class that extends FlutterApplication and adds no behaviour of its own.
 */
package org.fenravik.app;

import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {}
