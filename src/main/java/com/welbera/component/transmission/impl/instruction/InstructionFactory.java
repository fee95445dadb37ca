/*
 * Builds a fresh instruction object of the requested concrete class for a basic instruction, so a
 * caller that holds one instruction can make another of the same kind.
 */
package com.welbera.component.transmission.impl.instruction;

import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;

/**指令集工厂
 */
public class InstructionFactory {

    /**获取新的指令
     * @param instructionClass 指令的类对象
     * @param basicInstruction 基本指令
     * @param params 参数
     * @return 建一个新的指令
     * @throws TransmissionException 传输异常
     */
    public static Instruction getNewInstruction(
            Class<? extends Instruction> instructionClass, Instruction.BasicInstruction basicInstruction, Object... params) throws TransmissionException {
        Instruction instruction;
        // Classes are compared with ==, so a subclass of a listed class does not match and ends in
        // code 3401. Each branch calls the (BasicInstruction, Object...) constructor, so that
        // constructor's TransmissionException passes straight through.
        if (instructionClass == Instruction7E25.class) {
            instruction = new Instruction7E25(basicInstruction, params);
        } else if (instructionClass == Instruction0A30.class) {
            instruction = new Instruction0A30(basicInstruction, params);
        } else if (instructionClass == Instruction7E25Vi528.class) {
            instruction = new Instruction7E25Vi528(basicInstruction, params);
        } else if (instructionClass == Instruction7E25CJ1000D.class) {
            instruction = new Instruction7E25CJ1000D(basicInstruction, params);
        } else {
            throw new TransmissionException("未做支持的指令集", ExceptionSerialNumUtil.get(3401));
        }
        return instruction;
    }
}
