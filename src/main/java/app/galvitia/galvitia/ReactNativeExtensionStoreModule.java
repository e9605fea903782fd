/*
 * Gives JavaScript a small string key-value store backed by Android SharedPreferences. Each
 * appGroup names its own private preferences file. Set, get and remove each open the file for the
 * given group and report back through the callback, with the error first and then the value.
 * Writes use apply, so the callback runs before the change reaches disk, but later reads in this
 * process already see it. The opt map is accepted but not read.
 */
package app.galvitia.galvitia;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = ReactNativeExtensionStoreModule.NAME)
public class ReactNativeExtensionStoreModule extends ReactContextBaseJavaModule {

    public static final String NAME = "ReactNativeExtensionStore";
    private final ReactApplicationContext reactContext;

    private SharedPreferences getSharedPreferences(String appGroup) {
        return reactContext.getApplicationContext().getSharedPreferences(appGroup, Context.MODE_PRIVATE);
    }

    public ReactNativeExtensionStoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setItem(String key, @Nullable String value, String appGroup, @Nullable ReadableMap opt, final Callback callback) {
        SharedPreferences sharedPref = getSharedPreferences(appGroup);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Passing a null value through putString removes the key, so setItem with null behaves
        // like removeItem.
        editor.putString(key, value);
        editor.apply();
        callback.invoke();
    }

    @ReactMethod
    public void getItem(String key, String appGroup, @Nullable ReadableMap opt, final Callback callback) {
        SharedPreferences sharedPref = getSharedPreferences(appGroup);
        // A null default marks a missing key, because a key that holds a string never yields null
        // here.
        String item = sharedPref.getString(key, null);

        if (item == null) {
            // A missing key reports error code 1 with a message; a found key passes null as the
            // error and the string as the value.
            callback.invoke(1, "token does not exist");
        } else {
            callback.invoke(null, item);
        }
    }

    @ReactMethod
    public void removeItem(String key, String appGroup, @Nullable ReadableMap opt, final Callback callback) {
        SharedPreferences sharedPref = getSharedPreferences(appGroup);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removing a key that is not stored is not an error, and the callback still runs.
        editor.remove(key);
        editor.apply();

        callback.invoke();
    }
}
