/*
 * Turns an integer type code into a WelberaBankOperation; VI218 (1) is the only code handled,
 * through Vi218.getInstance, and the two overloads differ only in whether a Context is forwarded
 * to it.
 */
package com.welbera.interfaces.factory;

import android.content.Context;

import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.implement.Vi218;

public class WelberaBankOperationFactory {

    public static final int VI218 = 1;

    public static WelberaBankOperation createOpration(Context context,int epasstype){
        WelberaBankOperation mWelberaBankOperation = null;
        switch (epasstype){
            case VI218:
                mWelberaBankOperation = Vi218.getInstance(context);
                break;
        }
        // Any code other than VI218 matches no case, so null is returned and callers must check
        // for it.
        return mWelberaBankOperation;
    }

    public static WelberaBankOperation createOpration(int epasstype){
        WelberaBankOperation mWelberaBankOperation = null;
        switch (epasstype){
            case VI218:
                mWelberaBankOperation = Vi218.getInstance();
                break;
        }
        return mWelberaBankOperation;
    }

}
