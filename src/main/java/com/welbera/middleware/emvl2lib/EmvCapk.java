/*
 * Holds one CAPK entry: expiry date, RID, index, checksum and an EmvPubkey that is either RSA or
 * SM2. The constructors that receive a key derive the algorithm and hash indicators from its type.
 * The typed getters check that same type before casting and return null on a mismatch. EmvApi
 * accepts this type in addCapk and returns it from getCapk, readFirstCapk and readNextCapk.
 */
package com.welbera.middleware.emvl2lib;

import java.util.Arrays;

public class EmvCapk {
    // Algorithm indicator constants
    /** RSA algorithm */
    public static final int CAPK_PK_ALGORITHM_RSA = 1;
    /** SM2 algorithm */
    public static final int CAPK_PK_ALGORITHM_SM2 = 4;
    /** SHA-1 hash algorithm */
    public static final int CAPK_HASH_ALGORITHM_SHA1 = 1;
    /** SM3 hash algorithm */
    public static final int CAPK_HASH_ALGORITHM_SM3 = 7;

    /**
     * mExpiredDate, mRid, mIndex and mHashValue are set only by the two longer constructors; the
     * key-only constructor leaves them null or 0.
     */
    private byte[] mExpiredDate = null;
    private byte[] mRid = null;
    private byte mIndex;         // key index under the RID
    private byte mPkAlgorithm;
    private byte mHashAlgorithm;
    private byte mDisable;       // disable flag, never set here
    private byte[] mHashValue;          // CAPK checksum

    /**
     * This is null after the four-argument constructor, and every typed getter below calls
     * getEmvType on it, so those getters throw NullPointerException for such an object.
     */
    private EmvPubkey mPubkey;

    /**
     * getEmvType is called on the key at once, so a null key throws NullPointerException. Example:
     * an RSA key gives mPkAlgorithm 1 and mHashAlgorithm 1, while any other type, not only SM2,
     * gives 4 and 7.
     */
    public EmvCapk(EmvPubkey pubkey) {
        this.mPubkey = pubkey;
        // Automatically set algorithm based on public key type
        if(this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            this.mPkAlgorithm = CAPK_PK_ALGORITHM_RSA;
            this.mHashAlgorithm = CAPK_HASH_ALGORITHM_SHA1;
        } else {
            this.mPkAlgorithm = CAPK_PK_ALGORITHM_SM2;
            this.mHashAlgorithm = CAPK_HASH_ALGORITHM_SM3;
        }
    }
    /**
     * No key is given, so mPubkey stays null and both algorithm indicators stay at 0.
     */
    public EmvCapk(byte[] expiredDate, byte[] rId, byte index, byte[] checkValue) {
        this.mExpiredDate = expiredDate;
        this.mRid = rId;
        this.mIndex = index;
        this.mHashValue = checkValue;
    }
    /**
     * Applies the same RSA-or-else rule as the key-only constructor, so a null key throws here as
     * well.
     */
    public EmvCapk(byte[] expiredDate, byte[] rId, byte index, EmvPubkey pubkey, byte[] checkValue){
        this.mExpiredDate = expiredDate;
        this.mRid = rId;
        this.mIndex = index;
        this.mPubkey = pubkey;
        this.mHashValue = checkValue;
        // Automatically set algorithm based on public key type
        if(this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            this.mPkAlgorithm = CAPK_PK_ALGORITHM_RSA;
            this.mHashAlgorithm = CAPK_HASH_ALGORITHM_SHA1;
        } else {
            this.mPkAlgorithm = CAPK_PK_ALGORITHM_SM2;
            this.mHashAlgorithm = CAPK_HASH_ALGORITHM_SM3;
        }
    }

    public EmvRsaPubkey getRsaKey() {
        // The type test guards the cast, so a key of another type yields null instead of a
        // ClassCastException.
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? (EmvRsaPubkey) this.mPubkey : null;
    }

    public byte[] getRsaModulus() {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? ((EmvRsaPubkey) this.mPubkey).getPubkeyModulus() : null;
    }

    public  byte[] getRsaExp() {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? ((EmvRsaPubkey) this.mPubkey).getPubkeyExp() : null;
    }

    public EmvSm2Pubkey getSm2Key() {
        // Mirrors getRsaKey for SM2. The algorithm indicators treat every non-RSA key as SM2, but
        // these getters require an exact SM2 type match.
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? (EmvSm2Pubkey) this.mPubkey : null;
    }

    public  byte[] getSm2KeyX()  {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) this.mPubkey).getX() : null;
    }

    public  byte[] getSm2KeyY()  {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) this.mPubkey).getY() : null;
    }

    public  byte[] getSm2KeyXY()  {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) this.mPubkey).getXY() : null;
    }

    public byte[] getSm2EccParamFlag()  {
        return this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) this.mPubkey).getEccParamFlag() : null;
    }

    public byte[] getRid() {
        return this.mRid;
    }

    public byte getIndex(){
        return this.mIndex;
    }

    public byte getDisable() {
        return this.mDisable;
    }

    public byte getPkAlgorithm(){
        return this.mPkAlgorithm;
    }

    public byte getHashAlgorithm(){
        return this.mHashAlgorithm;
    }

    public byte[] getExpiredDate(){
        return this.mExpiredDate;
    }

    public byte[] getHashValue(){
        return this.mHashValue;
    }

    public EmvPubkey getPubkey(){
        return this.mPubkey;
    }

    /**
     * Arrays print as signed decimal lists and null arrays print as null; the key prints through
     * its own toString, and string concatenation turns a null key into null.
     */
    @Override
    public String toString() {
        return "EmvCapk{" +
                "mExpiredDate=" + Arrays.toString(mExpiredDate) +
                ", mRid=" + Arrays.toString(mRid) +
                ", mIndex=" + mIndex +
                ", mPkAlgorithm=" + mPkAlgorithm +
                ", mHashAlgorithm=" + mHashAlgorithm +
                ", mDisable=" + mDisable +
                ", mHashValue=" + Arrays.toString(mHashValue) +
                ", mPubkey=" + mPubkey +
                '}';
    }
}
