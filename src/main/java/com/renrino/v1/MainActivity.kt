/*
 * Declares an Android activity that hosts the Flutter UI, inheriting all of FlutterActivity's
 * behavior unchanged.
 */
package com.renrino.v1

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
