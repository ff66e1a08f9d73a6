/*
 * Maps the six template usage-scene codes to localized display names. Each constant pairs a
 * MultiLangEnumBridge label with a lowercase code, and the static getName(String) walks values()
 * in declaration order to find that code.
 */
package kd.bos.message.util;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

/**
 * @Description 模板使用场景枚举
 */
public enum TemplateSceneEnum {
    DEFAULT(new MultiLangEnumBridge("缺省", "TemplateSceneEnum_0", "bos-message-formplugin"), "default"),
    TODO(new MultiLangEnumBridge("待办", "TemplateSceneEnum_1", "bos-message-formplugin"), "todo"),
    REMINDER(new MultiLangEnumBridge("催办", "TemplateSceneEnum_2", "bos-message-formplugin"), "reminder"),
    TRANSFER(new MultiLangEnumBridge("转交", "TemplateSceneEnum_3", "bos-message-formplugin"), "transfer"),
    CIRCULATION(new MultiLangEnumBridge("传阅", "TemplateSceneEnum_4", "bos-message-formplugin"), "circulation"),
    COORDINATE(new MultiLangEnumBridge("协办", "TemplateSceneEnum_5", "bos-message-formplugin"), "coordinate");

    private MultiLangEnumBridge name;

    private String number;

    TemplateSceneEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getNumber(){
        return this.number;
    }

    /**
     * Compares with equals, so the match is case-sensitive: "reminder" returns the REMINDER label,
     * while "Reminder", an unknown code or null returns null.
     */
    public static String getName(String number) {
        if (number == null) {
            return null;
        }
        for (TemplateSceneEnum templateSceneEnum : TemplateSceneEnum.values()) {
            if(number.equals(templateSceneEnum.getNumber())){
                return templateSceneEnum.getName();
            }
        }
        return null;
    }

    /**
     * The label is loaded through loadKDString on each call, so nothing resolved here is cached on
     * the constant.
     */
    public String getName() {
        return name.loadKDString();
    }
}
