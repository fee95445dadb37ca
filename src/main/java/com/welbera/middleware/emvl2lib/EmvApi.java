/*
 * Binds Java to a native EMV library. The static block loads the shared library once, when the
 * class is initialised, and every other operation is a native method that passes AIDs, CAPKs,
 * terminal configuration, tag data and process parameters across. Each instance keeps an EMV
 * callback and a driver callback set by the constructors, and setCallback can replace the EMV
 * callback.
 */
package com.welbera.middleware.emvl2lib;

import com.welbera.smartposapi.emv2.NativeEmvDriverCallback;

import java.io.File;

public class EmvApi {
    static {
        // Library loading strategy:
        // 1. Try external library at /data/cloudpossdk/libemvL2.so
        // 2. Try external library at /storage/emulated/0/armax/libemvL2.so
        // 3. Fall back to standard library emv
        if (new File("/data/cloudpossdk/libemvL2.so").exists()){
            // Only existence is checked before loading. If a file is present but cannot be loaded,
            // System.load throws and the later paths are not tried, so class initialisation fails.
            System.load("/data/cloudpossdk/libemvL2.so");
        } else if(new File("/storage/emulated/0/armax/libemvL2.so").exists()){
            System.load("/storage/emulated/0/armax/libemvL2.so");
        } else{
            // loadLibrary resolves the name through the platform library path rather than an
            // absolute file path.
            System.loadLibrary("emv");
        }
    }
    private EmvCallback mCallBack = null;
    private NativeEmvDriverCallback mDriverCallBack = null;

    public EmvApi(EmvCallback cb, NativeEmvDriverCallback driverCallBack)
    {
        this.mCallBack = cb;
        this.mDriverCallBack = driverCallBack;
    }
    /**
     * The EMV callback starts as null here and can be supplied later with setCallback.
     */
    public EmvApi(NativeEmvDriverCallback driverCallBack){
        this.mCallBack = null;
        this.mDriverCallBack = driverCallBack;
    }

    public void setCallback(EmvCallback cb)
    {
        this.mCallBack = cb;
    }

    public native int init(byte[] packageName, int cellType);
    public native int startProcess(EmvStartProcessParam param);
    public native int onlineProcess(byte[] resTag8A, byte[] resData);
    /**
     * tagsLen is passed alongside the array rather than derived from tags.length.
     */
    public native byte[] getKernelData(int[] tags, int tagsLen);
    public native int setKernelData(int tag, byte[] tagValue);

    public native int clearAids();
    public native int addAid(EmvAid aid);
    public native int clearCapk();
    public native int addCapk(EmvCapk capk);

    public native long getECBalance(boolean isCQPboc);
    public native byte[] getCurrencyCode(boolean isCQPboc);

    public native int startGetIccLog(int isCQPboc);
    public native byte[] readIccLog(int isCQPboc, int index);

    public native EmvAid readFirstAid();
    public native EmvAid readNextAid();

    public native EmvCapk readFirstCapk();
    public native EmvCapk readNextCapk();

    public native void restProcess();
    public native byte[] getDataFromIcc(int tag);
    public native int getAidsNum(int cellType);
    public native EmvAid getAid(int index);
    public native int getCapksNum();
    public native EmvCapk getCapk(int index);
    public native int deleteAid(byte[] aid);
    public native int deleteCapk(byte[] aid, int cellType);
    public native EmvTermConfig getTermConfig();
    public native void setTermConfig(EmvTermConfig emvTermConfig);
    public native String getKernelVersion();
    public native void setDebugFlag(byte debugLevel);
    public native int qPBOCExceptionDeal(EmvStartProcessParam param);
    public native int qPBOCExceptionRecClear();
    public native void setCoreData(int cellType, byte[] cellTagValue);

    public native int emvTest();
    public native void SDK_Test();


}
