/*
 * Builds hex-string command frames for a card reader with an IC card slot and two PSAM slots.
 * Static factories create an instance for power on, power off, or sending a command under the OCS,
 * ETC or SSC action codes; setters add timeout, display text, buzzer and voice options, and
 * generateCommand serialises everything into one hex string. Checks run only inside
 * generateCommand, which also writes defaults into null fields, so the instance changes when it is
 * called. apduErrorCode2Msg turns a reader status code into a message.
 */
package com.welbera.interfaces.transportobject;

import com.welbera.utils.DataFormatUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;

import java.io.UnsupportedEncodingException;

public class APDU {

    private static final String TAG = APDU.class.getSimpleName();

    /**
     * Slot codes are one byte written as two hex characters; generateCommand rejects any
     * cardSlotFlag of another length.
     */
    public static final String CARD_SLOT_IC = "00";
    public static final String CARD_SLOT_PSAM_1 = "01";
    public static final String CARD_SLOT_PSAM_2 = "02";
    private String cardSlotFlag;

    /**
     * The OCS and ETC send-command codes are both 03, so their two factories produce identical
     * frames and differ only in the log line.
     */
    public static final String ACTION_POWER_ON = "00";
    public static final String ACTION_SEND_COMMAND_FOR_SSC = "01";
    public static final String ACTION_POWER_OFF = "02";
    public static final String ACTION_SEND_COMMAND_FOR_OCS = "03";
    public static final String ACTION_SEND_COMMAND_FOR_ETC = "03";
    public String actionFlag;

    /**
     * Buzzer and voice flags are one byte each; a null flag is replaced by BUZZER_NOT_SOUND or
     * VOICE_NOT_PLAY when the frame is built.
     */
    public static final String BUZZER_SOUND = "01";
    public static final String BUZZER_NOT_SOUND = "00";
    private String buzzerFlag;

    public static final String VOICE_NOT_PLAY = "00";
    public static final String VOICE_PLEASE_INSERT_CARD = "0C";
    public static final String VOICE_NOT_PULL_OUT_CARD = "0D";
    private String voiceFlag;

    private Integer sleepSecondAfterVoiceBeginPlay;

    /**
     * Left null unless setTimeout is called; both generators pass it with 10 to
     * DataFormatUtil.getTimeoutHex and place the result right after the fixed header.
     */
    private Integer timeout;
    /**
     * Display lines, each encoded as GBK and preceded by its byte count.
     */
    private String text1;
    private String text2;

    /**
     * Hex strings whose byte lengths are taken as character count divided by two, so claInsP1P2
     * must be 8 characters and lc and le 2 each.
     */
    private String aId;
    private String claInsP1P2;
    private String lc;
    private String data;
    private String le;

    /**
     * Power on and power off carry no command body, so generateCommand writes only the slot, the
     * action and the aId length and bytes for them.
     */
    public static APDU getIncetanceForPowerOn(String cardSlotFlag) {
        LogUtil.i(TAG, "上电");
        return new APDU(cardSlotFlag, ACTION_POWER_ON);
    }

    public static APDU getIncetanceForPowerOff(String cardSlotFlag) {
        LogUtil.i(TAG, "下电");
        return new APDU(cardSlotFlag, ACTION_POWER_OFF);
    }

    public static APDU getIncetanceForSendOCSCommond(String claInsP1P2,
                                                     String lc, String data, String le, String cardSlotFlag) {
        LogUtil.i(TAG, "一卡通");
        return new APDU(cardSlotFlag, ACTION_SEND_COMMAND_FOR_OCS,
                claInsP1P2, lc, data, le);
    }

    public static APDU getIncetanceForSendETCCommond(String claInsP1P2,
                                                     String lc, String data, String le, String cardSlotFlag) {
        LogUtil.i(TAG, "ETC");
        return new APDU(cardSlotFlag, ACTION_SEND_COMMAND_FOR_ETC,
                claInsP1P2, lc, data, le);
    }

    public static APDU getIncetanceForSendSSCCommond(String claInsP1P2,
                                                     String lc, String data, String le, String cardSlotFlag) {
        LogUtil.i(TAG, "社保卡");
        return new APDU(cardSlotFlag, ACTION_SEND_COMMAND_FOR_SSC, claInsP1P2,
                lc, data, le);
    }


    /**
     * Fields not passed here stay null and are later filled with defaults or rejected by
     * generateCommand.
     */
    private APDU(String cardSlotFlag, String actionFlag) {
        this.actionFlag = actionFlag;
        this.cardSlotFlag = cardSlotFlag;
    }

    private APDU(String cardSlotFlag, String actionFlag, String claInsP1P2, String lc, String data, String le) {
        this.claInsP1P2 = claInsP1P2;
        this.lc = lc;
        this.data = data;
        this.le = le;
        this.cardSlotFlag = cardSlotFlag;
        this.actionFlag = actionFlag;
    }

    public APDU(String cardSlotFlag, String actionFlag, String buzzerFlag, String text1, String text2, String voiceFlag, Integer sleepSecondAfterVoiceBeginPlay, String aId, String claInsP1P2, String lc, String data, String le) {
        this.cardSlotFlag = cardSlotFlag;
        this.actionFlag = actionFlag;
        this.buzzerFlag = buzzerFlag;
        this.text1 = text1;
        this.text2 = text2;
        this.voiceFlag = voiceFlag;
        this.sleepSecondAfterVoiceBeginPlay = sleepSecondAfterVoiceBeginPlay;
        this.aId = aId;
        this.claInsP1P2 = claInsP1P2;
        this.lc = lc;
        this.data = data;
        this.le = le;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Overwrites all five display and sound fields at once, so passing null for one resets it to
     * its default when the frame is built.
     */
    public void setTextAndVoice(String buzzerFlag, String text1, String text2, String voiceFlag, Integer sleepSecondAfterVoiceBeginPlay) {
        this.buzzerFlag = buzzerFlag;
        this.text1 = text1;
        this.text2 = text2;
        this.voiceFlag = voiceFlag;
        this.sleepSecondAfterVoiceBeginPlay = sleepSecondAfterVoiceBeginPlay;
    }

    public void setText1(String text) {
        this.text1 = text;
    }

    public void setText2(String text) {
        this.text2 = text;
    }

    public void setBuzzerFlag(String buzzerFlag) {
        this.buzzerFlag = buzzerFlag;
    }

    /**
     * Frame order is the fixed header 0A30B146, the timeout, a length byte and the body, then each
     * text's byte count and GBK bytes, then buzzer, sleep seconds and voice. A missing slot or
     * action flag throws NullPointerException and any wrong-sized field throws RuntimeException;
     * defaults are assigned into null fields, so a second call finds them already set.
     */
    public String generateCommand() throws UnsupportedEncodingException {
        StringBuilder cmd = new StringBuilder();
        cmd.append("0A30B146");
        cmd.append(DataFormatUtil.getTimeoutHex(timeout, 10));

        if(cardSlotFlag==null){
            throw new NullPointerException("cardSlotFlag 不能为null");
        }
        if(cardSlotFlag.length()!=2){
            throw new RuntimeException("cardSlotFlag 长度错误, 应该为2");
        }

        if(actionFlag==null){
            throw new NullPointerException("actionFlag 不能为null");
        }
        if(actionFlag.length()!=2){
            throw new RuntimeException("actionFlag 长度错误, 应该为2");
        }

        // An empty aId gives an aId length byte of 00 with nothing after it.
        if(aId == null){
            aId = "";
        }

        if(actionFlag.equals(ACTION_POWER_ON) || actionFlag.equals(ACTION_POWER_OFF)){
            // Length byte counts slot, action and aId-length bytes plus aId bytes, and the aId
            // length is in bytes too. With an empty aId this gives 2+1+0=3, written as "03".
            cmd.append(Util.int2Hex(2+1+aId.length()/2, 2));
            cmd.append(cardSlotFlag);
            cmd.append(actionFlag);
            cmd.append(Util.int2Hex(aId.length() / 2, 2));
            cmd.append(aId);
        }
        else {
            //卡槽[1]
            //动作[1]
            //aid长度[1]
            //aid[var]
            //claInsP1P2[4]
            //lc[1]
            //le[1]
            //data[var]
            if(claInsP1P2==null || claInsP1P2.length() != 8){
                throw new RuntimeException("claInsP1P2 长度错误, 应该为8");
            }

            // Missing lc and le default to 00 before their size check, so only non-null values of
            // the wrong size are rejected.
            if(lc==null){
                lc = "00";
            }

            if(lc.length() != 2){
                throw new RuntimeException("lc 长度错误, 应该为2");
            }

            if(le==null){
                le = "00";
            }

            if(le.length() != 2){
                throw new RuntimeException("le 长度错误, 应该为2");
            }

            if(data==null){
                data = "";
            }

            // Counts the slot, action and aId-length bytes, which are not part of l.
            int fixLenth = 3;

            // Example: an empty aId, an 8-character claInsP1P2, lc and le of 00 and 10 characters
            // of data give l = 22, so the length byte is 3 + 11 = 14 (0x0E).
            int l = aId.length() + claInsP1P2.length() + lc.length() + le.length() + data.length();

            cmd.append(Util.int2Hex(fixLenth+l/2, 2));
            cmd.append(cardSlotFlag);
            cmd.append(actionFlag);
            cmd.append(Util.int2Hex(aId.length() / 2, 2));
            cmd.append(aId);

            cmd.append(claInsP1P2);
            cmd.append(lc);
            cmd.append(le);
            cmd.append(data);
        }

        if(text1 == null){
            text1 = "";
        }

        if(text2==null){
            text2 = "";
        }

        // Lengths count GBK bytes, not characters: the two-character 上电 encodes to 4 bytes, so it
        // is written as 04 followed by 8 hex characters.
        byte[] bytes = text1.getBytes("GBK");
        cmd.append(Util.int2Hex(bytes.length, 2));
        cmd.append(Util.byte2HexStr(bytes));

        bytes = text2.getBytes("GBK");
        cmd.append(Util.int2Hex(bytes.length, 2));
        cmd.append(Util.byte2HexStr(bytes));

        if(buzzerFlag==null){
            buzzerFlag = BUZZER_NOT_SOUND;
        }
        if(buzzerFlag.length()!=2){
            throw new RuntimeException("buzzerFlag 长度错误, 应该为2");
        }
        cmd.append(buzzerFlag);

        if(sleepSecondAfterVoiceBeginPlay==null){
            sleepSecondAfterVoiceBeginPlay = 0;
        }
        // The sleep time takes one byte, and a null value has already been turned into 0.
        cmd.append(Util.int2Hex(sleepSecondAfterVoiceBeginPlay, 2));

        if(voiceFlag==null){
            voiceFlag = VOICE_NOT_PLAY;
        }
        if(voiceFlag.length()!=2){
            throw new RuntimeException("voiceFlag 长度错误, 应该为2");
        }
        cmd.append(voiceFlag);

        return cmd.toString();
    }

    /**
     * Older layout with no length byte and no text, buzzer or voice fields. Power on or off stops
     * after the action flag, so power on in slot 00 gives 0A30B146, the timeout, then 0000; other
     * actions add the aId and command fields with the same defaults and checks as generateCommand.
     */
    public String oldGenerateCommand() {
        StringBuilder command = new StringBuilder();
        command.append("0A30B146");
        command.append(DataFormatUtil.getTimeoutHex(timeout, 10));

        if(cardSlotFlag==null){
            throw new NullPointerException("cardSlotFlag 不能为null");
        }
        if(cardSlotFlag.length()!=2){
            throw new RuntimeException("cardSlotFlag 长度错误, 应该为2");
        }
        command.append(cardSlotFlag);

        if(actionFlag==null){
            throw new NullPointerException("actionFlag 不能为null");
        }
        if(actionFlag.length()!=2){
            throw new RuntimeException("actionFlag 长度错误, 应该为2");
        }
        command.append(actionFlag);

        if(actionFlag.equals(ACTION_POWER_ON) || actionFlag.equals(ACTION_POWER_OFF)){
            return command.toString();
        }

        if(aId == null){
            aId = "";
        }
        command.append(Util.int2Hex(aId.length() / 2, 2));
        command.append(aId);

        if(claInsP1P2==null || claInsP1P2.length() != 8){
            throw new RuntimeException("claInsP1P2 长度错误, 应该为8");
        }
        command.append(claInsP1P2);

        if(lc==null){
            lc = "00";
        }

        if(lc.length() != 2){
            throw new RuntimeException("lc 长度错误, 应该为2");
        }
        command.append(lc);

        if(le==null){
            le = "00";
        }

        if(le.length() != 2){
            throw new RuntimeException("le 长度错误, 应该为2");
        }
        command.append(le);


        if(data==null){
            data = "";
        }

        command.append(data);
        return command.toString();
    }

    /**
     * Null gives null, empty gives empty, and any code not listed below gives 未知 (unknown).
     */
    public static String apduErrorCode2Msg(String s) {
        if(s==null){
            return null;
        }
        if(s.equals("")){
            return "";
        }
        if(s.equals("0000")){
            return "未上电";
        }
        if(s.equals("6982")){
            return "操作条件不满足,没有校验PIN";
        }
        // The remaining tries come from the fourth character halved: 63C6 takes 6 and reports 3
        // tries left.
        if(s.startsWith("63C")){
            return "执行失败, 还剩"+(Util.hexStr2Int(s.substring(3,4))/2)+"次可试机会";
        }
        if(s.equals("9302")){
            return "MAC无效";
        }
        if(s.equals("9403")){
            return "密钥未找到";
        }
        if(s.equals("6901")){
            return "交易不接受";
        }
        return "未知";
    }

}
