package kd.bos.message.service.utils;

/**
 * Status codes of a DingTalk todo.
 */
public enum TodoStatus {
    /**
     * The numbers equal the constant names, so name() and getNumber() give the same text.
     */
    COMPLETED("COMPLETED"),
    CANCELED("CANCELED");

    private final String number;

    TodoStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
