package net.obveno.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Host-side fixes that let Robolectric 4.18.1 (SDK 35) run activities inside an ActivityGroup and
 * show their managed dialogs, as a device does; registered in robolectric.properties.
 */
public class HostShadows {

    /** SDK 35 asks this with Robolectric's null system context when LocalActivityManager starts a child. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class SandboxActivityAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** A LocalActivityManager child's parent is the real mParent, which ShadowActivity does not see. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }

        /**
         * Android's own managed dialogs, not ShadowActivity's: made once, then prepared with
         * onPrepareDialog(id, dialog, args) before every show.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            Reflector.reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /** Replaces ShadowActivityGroup, whose getCurrentActivity() is always null. */
    @Implements(ActivityGroup.class)
    public static class Group extends ChildActivity {
    }
}
