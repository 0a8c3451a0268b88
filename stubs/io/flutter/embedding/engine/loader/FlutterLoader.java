// Stand-in for the Flutter engine (io.flutter is served by no registry): only the members this app calls.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    /** Flutter bundles the Dart side's assets under flutter_assets/ in the APK's assets. */
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
