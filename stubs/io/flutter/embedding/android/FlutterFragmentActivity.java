// Stand-in for the Flutter engine (io.flutter is served by no registry). The real one hosts Flutter in
// a fragment of a FragmentActivity; for the members this app calls it behaves as FlutterActivity.
package io.flutter.embedding.android;

public class FlutterFragmentActivity extends FlutterActivity {}
