package com.dalvovik.dalvovik;

import android.app.Application;

import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;

/**
 * The application object, named in the manifest. It holds the one VolleySingleton, which nothing
 * else hands a context.
 */
public class MusicApplication extends Application {

    private static MusicApplication instance;
    private VolleySingleton volleySingleton;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized VolleySingleton getVolleySingleton() {
        if (instance.volleySingleton == null) {
            instance.volleySingleton = new VolleySingleton(instance);
        }
        return instance.volleySingleton;
    }
}
