package com.melvitix.jsunion.common.peripheral;

/**
 * 电子签名中的一个笔迹点, 由 Task.OnSignedListener 交给调用方
 */
public class Spot {
}
