package kd.bos.message.api;

/**
 * The message centre and the preset channels the module names.
 */
public enum MessageChannels {
    MC("msgcenter"),
    SYSNOTICE("sysnotice"),
    EMAIL("email"),
    KINGDEE_SKY("kingdee_sky"),
    DINGDING("dingding"),
    YUNZHIJIAECO("yunzhijiaeco"),
    YUNZHIJIAUP("yunzhijiaup");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The constant with that number, else null. */
    public static MessageChannels getChannelValueOf(String number) {
        for (MessageChannels channel : values()) {
            // A null number matches no constant and gives null, because equals is called on the
            // constant's own number, never on the argument.
            if (channel.number.equals(number)) {
                return channel;
            }
        }
        return null;
    }
}
