package kd.bos.message.service.utils;

/**
 * Results of a DingTalk todo or process instance.
 */
public enum TodoResult {
    AGREE("agree");

    private final String number;

    TodoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
