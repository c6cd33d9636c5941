package com.belnorex.yysharelib;

import java.io.Serializable;

/** Third-party sign-in data handed between screens. */
public class ThirdLogin {
    /** The third-party account a sign-in found. */
    public static class AuthResult implements Serializable {
        /**
         * Serializable so it can travel as an Intent or Bundle extra between screens.
         */
        public String openId;
        public String unionId;
        public String nickName;
        public String iconUrl;
    }
}
