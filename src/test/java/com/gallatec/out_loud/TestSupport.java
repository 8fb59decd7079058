package com.gallatec.out_loud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.android.vending.billing.BillingService;
import com.gallatec.out_loud.helpers.AlarmScheduler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/** Device set-up and waits shared by the tests. */
public class TestSupport {

    /** Runs the main looper until the condition holds (loaders query on a background thread). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a text-to-speech engine service so that TextToSpeech.getEngines() lists it. */
    public static void registerTtsEngine(String packageName) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName engine = new ComponentName(packageName, packageName + ".TtsService");
        pm.addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(engine, filter);
    }

    /** Sets the billing stand-in's answer, as only a test may. */
    public static void setUnlocked(boolean unlocked) {
        BillingService.setPurchased(BillingService.UNLOCKER, unlocked);
    }

    /** Clears the process-wide state that outlives one test. */
    public static void reset() {
        AlarmScheduler.getSettingsObservable().deleteObservers();
        AlarmScheduler.getSelectedProfileObservable().deleteObservers();
        BillingService.setPurchased(BillingService.UNLOCKER, false);
    }
}
