/*
 * Extends UmengMessageService with an empty onMessage, so incoming push messages get no handling
 * here.
 */
package com.renlario.hyapp.third;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;

public class HYUmengMessageService extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
    }
}
