// Stand-in for the iflytek speech SDK: told when a synthesizer, recognizer or dialog is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
