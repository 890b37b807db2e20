/*
 * Puts an IBinder into a Bundle on any Android version: API 18 and later call Bundle.putBinder
 * directly, and older releases reach the putIBinder method by reflection.
 */
package com.dralerio.droidservices;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;

class BundleCompat {

    static class BundleBinderHelper {
        public static void putBinder(Bundle bundle, String key, IBinder binder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                putBinderApi18(bundle, key, binder);
            } else {
                putBinderReflect(bundle, key, binder);
            }

        }

        /**
         * Looks for putIBinder first among Bundle's own declared methods, then among public
         * inherited ones; any lookup or invoke failure is rethrown as a RuntimeException, so a
         * failed put is never silent.
         */
        private static void putBinderReflect(Bundle bundle, String key, IBinder binder) {
            try {
                Method $putBinder = null;
                try {
                    $putBinder = Bundle.class.getDeclaredMethod("putIBinder", String.class, IBinder.class);
                } catch (NoSuchMethodException e) {
                }
                if ($putBinder == null) {
                    $putBinder = Bundle.class.getMethod("putIBinder", String.class, IBinder.class);
                }
                $putBinder.invoke(bundle, key, binder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private static void putBinderApi18(Bundle bundle, String key, IBinder binder) {
            bundle.putBinder(key, binder);
        }
    }
}
