package com.melvitix.base;

import android.os.Bundle;

/**
 * Stand-in for the host app's callback contract of DeviceInterface.
 */
public interface DeviceOptCallBacks {
    void onSucceed(Bundle bundle);

    void onError(Bundle bundle);
}
