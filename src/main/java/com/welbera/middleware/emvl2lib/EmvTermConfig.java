/*
 * A mutable holder for terminal-wide settings, with one getter and one setter per field and no
 * validation. EmvApi returns it from getTermConfig and takes it in setTermConfig. Until a setter
 * is called, the arrays stay null and the numeric fields stay 0.
 */
package com.welbera.middleware.emvl2lib;

import java.util.Arrays;

public class EmvTermConfig {
	private byte[] capability;					//9F33
	private byte[] countryCode;					//9F1A
	private byte[] extCapability;				//9F40
	private byte[] merchCateCode;				//9F15
	private byte[] merchId;						//9F16
	private byte[] merchName;					//9F4E
	private byte[] referCurrCode;				//9F3C
	/**
	 * This is the only long field; the conversion value is kept as a number rather than as a byte
	 * array like most of the other fields.
	 */
	private long referCurrCon;					//9F73
	/**
	 * The exponents and the terminal type are plain ints, unlike the byte-array codes around them,
	 * and no setter checks their range.
	 */
	private int referCurrExp;					//9F3D
	private byte[] termId;						//9F1C
	private int termType;						//9F35
	private byte[] transCurrCode;				//5F2A
	private int transCurrExp;					//5F36
	private byte[] ics;
	
	/**
	 * Each getter hands back the stored array itself, not a copy, so a caller who edits it changes
	 * this configuration.
	 */
	public byte[] getCapability() {
		return capability;
	}
	
	public byte[] getCountryCode() {
		return countryCode;
	}
	
	public byte[] getExtCapability() {
		return extCapability;
	}
	
	public byte[] getMerchCateCode() {
		return merchCateCode;
	}
	
	public byte[] getMerchId() {
		return merchId;
	}
	
	public byte[] getMerchName() {
		return merchName;
	}
	
	public byte[] getReferCurrCode() {
		return referCurrCode;
	}
	
	public long getReferCurrCon() {
		return referCurrCon;
	}
	
	public int getReferCurrExp() {
		return referCurrExp;
	}
	
	public byte[] getTermId() {
		return termId;
	}
	
	public int getTermType() {
		return termType;
	}
	
	public byte[] getTransCurrCode() {
		return transCurrCode;
	}
	
	public int getTransCurrExp() {
		return transCurrExp;
	}
	
	public byte[] getIcs() {
		return ics;
	}
	
	/**
	 * Each setter stores the caller's array itself, so later changes to that array are seen here;
	 * null is accepted and simply clears the field.
	 */
	public void setCapability(byte[] capability) {
		this.capability = capability;
	}
	
	public void setCountryCode(byte[] countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setExtCapability(byte[] extCapability) {
		this.extCapability = extCapability;
	}
	
	public void setMerchCateCode(byte[] merchCateCode) {
		this.merchCateCode = merchCateCode;
	}
	
	public void setMerchId(byte[] merchId) {
		this.merchId = merchId;
	}
	
	public void setMerchName(byte[] merchName) {
		this.merchName = merchName;
	}
	
	public void setReferCurrCode(byte[] referCurrCode) {
		this.referCurrCode = referCurrCode;
	}
	
	/**
	 * Any long is accepted; no range check is made.
	 */
	public void setReferCurrCon(long referCurrCon) {
		this.referCurrCon = referCurrCon;
	}
	
	public void setReferCurrExp(int referCurrExp) {
		this.referCurrExp = referCurrExp;
	}
	
	public void setTermId(byte[] termId) {
		this.termId = termId;
	}
	
	public void setTermType(int termType) {
		this.termType = termType;
	}
	
	public void setTransCurrCode(byte[] transCurrCode) {
		this.transCurrCode = transCurrCode;
	}
	
	public void setTransCurrExp(int transCurrExp) {
		this.transCurrExp = transCurrExp;
	}
	
	public void setIcs(byte[] ics) {
		this.ics = ics;
	}

	/**
	 * Lists every field except ics, so two configurations that differ only in ics print the same.
	 */
	@Override
	public String toString() {
		return "EmvTermConfig{" +
				"capability=" + Arrays.toString(capability) +
				", countryCode=" + Arrays.toString(countryCode) +
				", extCapability=" + Arrays.toString(extCapability) +
				", merchCateCode=" + Arrays.toString(merchCateCode) +
				", merchId=" + Arrays.toString(merchId) +
				", merchName=" + Arrays.toString(merchName) +
				", referCurrCode=" + Arrays.toString(referCurrCode) +
				", referCurrCon=" + referCurrCon +
				", referCurrExp=" + referCurrExp +
				", termId=" + Arrays.toString(termId) +
				", termType=" + termType +
				", transCurrCode=" + Arrays.toString(transCurrCode) +
				", transCurrExp=" + transCurrExp +
				'}';
	}

}
