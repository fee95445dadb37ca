/*
 * Holds settings for updating a device program: a device name prefix, a minimum version, a program
 * name and the host program version, each with a getter and setter.
 */
package com.welbera.component.transmission.define;

public interface ConfigOfUpdateDeviceProgram {
	String getNamePrefix();

	void setNamePrefix(String namePrefix);

	int[] getMinVersion();

	void setMinVersion(int[] minVersion);

	String getProgramName();

	void setProgramName(String programName);

	/**
	 *  获取上位机程序版本.
	 * 
	 * @return int[] int[2]分别表示大版本和小版本
	 */
	int[] getProgramVersion();

	/**
	 * 设置上位机程序版本.
	 * 
	 * @param programVersion
	 *            int[2]分别表示大版本和小版本
	 */
	void setProgramVersion(int[] programVersion);

}
