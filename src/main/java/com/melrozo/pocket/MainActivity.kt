/*
 * Hosts the Flutter UI, inheriting all behaviour from FlutterActivity unchanged.
 */
package com.melrozo.pocket

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
