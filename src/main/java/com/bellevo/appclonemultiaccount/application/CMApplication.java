/*
 * Sets up process-wide state in a fixed order before any screen or service runs: the static
 * context, the image loader, the saved language, the controller's handler, and logging when the
 * setting has it on.
 */
package com.bellevo.appclonemultiaccount.application;

import android.app.Application;
import android.content.Context;

import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.ui.activity.LanguageActivity;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.talvalia.helper.LogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the shared context, the image loader, the saved language and the
 * controller's handler, and resumes logging where the user left it on.
 */
public class CMApplication extends Application {

    private static CMApplication sInstance;

    public static Context getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance and getContext, which return the same object, are non-null for
        // everything that follows.
        sInstance = this;
        AppContext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        LanguageActivity.applyLanguage(this, false);
        // Creating the handler here is what makes AppCloneController.getHandler non-null for the
        // service and the screens.
        AppCloneController.init();
        if (SettingsUtils.isLogEnabled()) {
            LogHelper.startLog();
        }
    }
}
