/*
 * Exposes device and app facts to React Native JavaScript through the constants map. The map holds
 * the ANDROID_ID from secure settings, a tablet flag from a DeviceTypeResolver built on the same
 * context, and the app's version name, version code and package name. A failed version lookup
 * falls back to "unknown" instead of failing the module.
 */
package app.galvitia.galvitia;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = ReactNativeDeviceInfoModule.NAME)
public class ReactNativeDeviceInfoModule extends ReactContextBaseJavaModule {
    public static final String NAME = "ReactNativeDeviceInfo";
    private final DeviceTypeResolver deviceTypeResolver;

    public ReactNativeDeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        deviceTypeResolver = new DeviceTypeResolver(reactContext);
    }


    @Override
    public Map<String, Object> getConstants() {
        String versionName = "unknown";
        String buildNumber = "unknown";
        // The name is held in a local and committed last, so if either package lookup throws, both
        // values stay "unknown" rather than one being set alone.
        try {
            String name = this.getPackageInfo().versionName;
            // versionCode is an int turned to text, so a code of 42 becomes "42".
            buildNumber = Integer.toString(this.getPackageInfo().versionCode);
            versionName = name;
        } catch (Exception ignore) {
        }
        Map<String, Object> constants = new HashMap<>();
        constants.put("uniqueId", getUniqueIdSync());
        constants.put("isTablet", deviceTypeResolver.isTablet());
        constants.put("appVersion", versionName);
        constants.put("buildNumber", buildNumber);
        constants.put("bundleId", this.getReactApplicationContext().getPackageName());
        return constants;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    private String getUniqueIdSync() {
        return Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private PackageInfo getPackageInfo() throws Exception {
        return this.getReactApplicationContext()
                .getPackageManager()
                .getPackageInfo(this.getReactApplicationContext().getPackageName(),0);
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }
}
