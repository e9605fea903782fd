package app.galvitia.galvitia;

import android.content.Context;

/**
 * A device counts as a tablet when its smallest screen width is 600dp or more.
 */
public class DeviceTypeResolver {
    private final Context context;

    public DeviceTypeResolver(Context context) {
        this.context = context;
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
