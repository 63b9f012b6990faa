// Stand-in for the iflytek speech SDK: text to speech without sound. Each text it is asked to speak is
// logged and kept in spokenTexts (the last 50, oldest first); the listener hears begin and completed on
// the main looper. The init listener is told SUCCESS on the main looper after creation.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeechSynthesizer {
    public static final List<String> spokenTexts = Collections.synchronizedList(new ArrayList<String>());

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        Log.i("SpeechSynthesizer", "speak: " + text);
        spokenTexts.add(text);
        while (spokenTexts.size() > 50) {
            spokenTexts.remove(0);
        }
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSpeakBegin();
                    listener.onCompleted(null);
                }
            });
        }
        return ErrorCode.SUCCESS;
    }
}
