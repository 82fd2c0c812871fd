package com.belnovia.server;

/**
 * Server constants.
 */
public class Constant {
    /** Why a device mapping was disabled (devicemap.disable_cause; -1 is none). */
    public enum DisableCause {
        /**
         * The number is stored in devicemap.disable_cause, so existing values must not change.
         */
        BAD_ATTEMPTS(1);

        private final int value;

        DisableCause(int value) {
            this.value = value;
        }
    }

    private Constant() {}

    public static int getDisableCauseIntValue(DisableCause cause) {
        return cause.value;
    }
}
