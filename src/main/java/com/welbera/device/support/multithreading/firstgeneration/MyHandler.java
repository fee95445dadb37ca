/*
 * Handler whose postTask drops all pending callbacks and messages first, so each new task replaces
 * any still waiting.
 */
package com.welbera.device.support.multithreading.firstgeneration;

import android.os.Handler;
import android.os.Looper;

public class MyHandler extends Handler {
	
	public MyHandler(Looper looper){
		super(looper);
	}
	
	public boolean postTask(Runnable r){
		removeCallbacksAndMessages(null);
		return post(r);
	}
}
