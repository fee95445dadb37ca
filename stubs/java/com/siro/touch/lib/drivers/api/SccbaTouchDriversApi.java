/*
 * Declares the pin-pad, key-download, IC-card, magnetic-stripe, fingerprint, ID-card and signature
 * calls of a touch-pad driver; most return a String array, the key and pin-pad setup calls return
 * an int, and setCancel returns nothing.
 */
package com.siro.touch.lib.drivers.api;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the host app's touch-pad driver contract, written from Sccba, which implements
 * it: the members Sccba overrides, with their signatures.
 */
public interface SccbaTouchDriversApi {
    String[] SCCBA_Connect(BluetoothDevice device);

    String[] SCCBA_Disconnect();

    String[] SCCBA_ReadPin(int iEncryType, int iTimes, int iLength, String strVoice, int EndType, String strTimes);

    int SCCBA_InitPinPad();

    int SCCBA_UpdateMKey(int ZmkIndex, int ZmkLength, String Zmk, String CheckValue);

    int SCCBA_CommUpdateMKey(int ZmkIndex, int ZmkLength, String Zmk, String CheckValue, String channel);

    int SCCBA_DownLoadWKey(int MKeyIndex, int WKeyIndex, int WKeyLength, String Key, String CheckValues);

    int SCCBA_CommDownLoadWKey(int MKeyIndex, int WKeyIndex, int WKeyLength, String Key, String CheckValue, String channel);

    int SCCBA_ActiveWKey(int MKeyIndex, int WKeyIndex);

    String[] SCCBA_GetICCInfo(int ICType, String AIDList, String tagList, String strTimeout);

    String[] SCCBA_GetARQC(int ICType, String TxData, String AIDList,String strTimeout);

    String[] SCCBA_GetARQCByChannel(String channel, int ICType, String TxData, String AIDList, String strTimeout);

    String[] SCCBA_ARPCExeScript(int ICType, String Txdata, String ARPC, String CDol2);

    String[] SCCBA_GetTrDetail(int ICType, int NOLog,String strTimeout);

    String[] SCCBA_GetLoadLog(int ICType, int NOLog, String AIDList, String strTimeout);

    String[] SCCBA_MsfRead(String readModel, String strTimeout);

    String[] SCCBA_MsfWrite(String trackData1, String trackData2, String trackData3);

    String[] SCCBA_ReadFinger(String fingerImagPath, String fingerType, String strTimeout);

    String[] SCCBA_ReadFingerByType(String channel, String fingerImgPath, String fingerType, String strTimeout);

    String[] SCCBA_ReadIDFullInfo(String strPhotoPath, String strTimeout);

    String[] SCCBA_ReadAPRPInfo(String strPhotoPath, String strTimeout);

    String[] SCCBA_getSignature(String strSignPath, String strTime);

    void setCancel(boolean bCancel);

    String[] SCCBA_GetICAndARQCInfo(int ICType, String AIDList, String tagList, String TxData, String strTimeout);

    String[] SCCBA_ReadIDAndAPRPInfo(String strPhotoPath, String strTimeout);

    String[] SCCBA_cancel();

    String[] SCCBA_Ansi98GetPin(int MKeyIndex, int WkeyIndex, int iTimesint, int iLength, int pinType, int EndType, String account, String strTimeout);

    String[] SCCBA_CommGetPinPadSN(String channel, String strTimeout);

    String[] SCCBA_DownLoadPublickey(int pinType, int MKeyIndex, String mpublickey, String strTimeout);
}
