/*
 * Describes one device kind: its name prefix, type and generation numbers, the Instruction and
 * EncryptAndDecrypt classes to use, and its program-update configuration.
 */
package com.welbera.component.transmission.define;

public interface Device {
	String getDeviceNamePrefix();

	int getDeviceTpye();

	int getDeviceGeneration();

	Class<? extends Instruction> getInstructionClass();

	Class<? extends EncryptAndDecrypt> getEncryptAndDecryptClass();

	void setConfigOfUpdateDeviceProgram(
			ConfigOfUpdateDeviceProgram configOfUpdateDeviceProgram);

	ConfigOfUpdateDeviceProgram getConfigOfUpdateDeviceProgram();

}
