/*
 * Maps the four message type codes to localized display names. Each constant pairs a
 * MultiLangEnumBridge label with a lowercase code, and the static getName(String) scans values()
 * for that code.
 */
package kd.bos.message.util;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

/**
 * @Description 消息类型
 */
public enum MsgTypeEnum {
    ALARM(new MultiLangEnumBridge("报警", "MsgTypeEnum_0", "bos-message-formplugin"), "alarm"),
    MESSAGE(new MultiLangEnumBridge("通知", "MsgTypeEnum_1", "bos-message-formplugin"), "message"),
    TASK(new MultiLangEnumBridge("任务", "MsgTypeEnum_2", "bos-message-formplugin"), "task"),
    WARNING(new MultiLangEnumBridge("预警", "MsgTypeEnum_3", "bos-message-formplugin"), "warning");

    private MultiLangEnumBridge name;

    private String number;

    MsgTypeEnum(MultiLangEnumBridge name,String number) {
        this.name = name;
        this.number = number;
    }

    public String getNumber(){
        return this.number;
    }
    /**
     * The match is exact and case-sensitive: "task" returns the TASK label, while "Task", an
     * unknown code or null returns null.
     */
    public static String getName(String number){
        if(number == null){
            return null;
        }
        for(MsgTypeEnum msgTypeEnum : MsgTypeEnum.values()){
            if(number.equals(msgTypeEnum.getNumber())){
                return msgTypeEnum.getName();
            }
        }
        return null;
    }

    /**
     * The label is loaded through loadKDString on every call rather than stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

}
