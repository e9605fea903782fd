/*
 * Builds the native modules that React Native registers for the app (extension store, device info
 * and widget center), each constructed around the given React context.
 */
package app.galvitia.galvitia;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's native modules with React Native, which calls this once per context.
 */
public class GalvitiaPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, and each call builds new module instances, so
        // each context gets its own set.
        return Arrays.<NativeModule>asList(
                new ReactNativeExtensionStoreModule(reactContext),
                new ReactNativeDeviceInfoModule(reactContext),
                new ReactNativeWidgetCenterModule(reactContext));
    }
}
