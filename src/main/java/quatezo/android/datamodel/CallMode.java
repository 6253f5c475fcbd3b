package quatezo.android.datamodel;

import quatezo.android.app.UserInfo;

/**
 * The ways a call can be placed. The same modes are stored as int codes in UserInfo (callMode and
 * fallbackModes); toUserInfoCode and fromUserInfoCode convert between the two.
 */
public class CallMode {

    public enum Type {
        VOIP,
        CTI,
        CALLBACK,
        CALLTHROUGH,
        DIRECTCALL,
        CALLTHROUGH_DTMF,
        CALLBACK_DTMF,
        INVALID;

        public boolean isVoip() {
            return this == VOIP;
        }

        public boolean isCti() {
            return this == CTI;
        }

        public boolean isCallback() {
            return this == CALLBACK;
        }

        public boolean isCallthrough() {
            return this == CALLTHROUGH;
        }

        public boolean isDirectCall() {
            return this == DIRECTCALL;
        }

        public boolean isCallbackDtmf() {
            return this == CALLBACK_DTMF;
        }

        public boolean isCallthroughDtmf() {
            return this == CALLTHROUGH_DTMF;
        }

        public boolean isValid() {
            return this != INVALID;
        }

        /**
         * Parses the name of a mode, ignoring case, as written by toString(). Null or an unknown
         * name gives INVALID.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return INVALID;
        }

        /**
         * The UserInfo.CALLMODE_* code of this mode; INVALID gives CALLMODE_INVALID (0).
         */
        public int toUserInfoCode() {
            switch (this) {
                case VOIP:
                    return UserInfo.CALLMODE_VOIP;
                case CTI:
                    return UserInfo.CALLMODE_CTI;
                case CALLBACK:
                    return UserInfo.CALLMODE_CALLBACK;
                case CALLTHROUGH:
                    return UserInfo.CALLMODE_CALLTHROUGH;
                case DIRECTCALL:
                    return UserInfo.CALLMODE_DIRECTCALL;
                case CALLTHROUGH_DTMF:
                    return UserInfo.CALLMODE_CALLTHROUGH_DTMF;
                case CALLBACK_DTMF:
                    return UserInfo.CALLMODE_CALLBACK_DTMF;
                default:
                    return UserInfo.CALLMODE_INVALID;
            }
        }

        /**
         * The mode of a UserInfo.CALLMODE_* code; an unknown code gives INVALID.
         */
        public static Type fromUserInfoCode(int code) {
            for (Type type : values()) {
                if (type != INVALID && type.toUserInfoCode() == code) {
                    return type;
                }
            }
            return INVALID;
        }
    }
}
