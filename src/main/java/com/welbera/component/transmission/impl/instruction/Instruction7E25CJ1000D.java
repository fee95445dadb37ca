/*
 * Instruction7E25 variant that builds no frame for the version and encryption queries, marking
 * those instances disabled instead, and passes every other BasicInstruction to the parent.
 */
package com.welbera.component.transmission.impl.instruction;

import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.TransmissionException;

public class Instruction7E25CJ1000D extends Instruction7E25{

	public Instruction7E25CJ1000D(BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		super(basicInstruction, params);
	}
	public Instruction7E25CJ1000D(byte[] sendData) {
		super(sendData);
	}

	public Instruction7E25CJ1000D(String way, String parameter) {
		super(way, parameter);
	}

	/**
	 * Because the parent method is not called for these two cases, basicInstruction and sendData
	 * are not set by this call.
	 */
	@Override
	protected void setBasicInstruction(BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		switch (basicInstruction) {
		case GET_DEVICE_APP_VERSION:
			setEnable(false);
			break;
		case IS_ENCRYPT:
			setEnable(false);
			break;
		default:
			super.setBasicInstruction(basicInstruction, params);
		}
	}
	
}
