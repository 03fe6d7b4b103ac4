// Stand-in for the analytics library (YandexMetrica): the served library can't run here, and this
// one records and sends nothing.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void onPauseActivity(Activity activity) {
    }

    public static void onResumeActivity(Activity activity) {
    }
}
