package com.welbera.device;

import com.melvitix.jsunion.common.peripheral.IFunction;

/**
 * Adds no fields or methods beyond what IFunction supplies.
 */
public class WelberaPeripheral implements IFunction {

}
