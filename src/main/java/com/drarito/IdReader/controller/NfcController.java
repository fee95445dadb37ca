/*
 * Wraps an NfcB channel so callers get status values instead of exceptions: open, close and
 * transceive catch IOException, print its stack trace and report failure as false or null, and
 * hasOpen turns any exception into false.
 */
package com.drarito.IdReader.controller;

import android.nfc.tech.NfcB;

import java.io.IOException;

public class NfcController {

	private NfcB mNfcB;
	
	public NfcController(NfcB nfcB){
		this.mNfcB = nfcB;
	}
	
	public boolean open(){
		try {
			mNfcB.connect();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean close(){
		try {
			mNfcB.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean hasOpen(){
		try {
			boolean result = mNfcB.isConnected();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public byte[] transceive(byte[] data){
		try {
			byte[] buffer = mNfcB.transceive(data);
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
			
			// Null means the exchange failed, so callers must check for it before reading a
			// response.
			return null;
		}
	}
}
