package com.belritra.datacapture.parser;

public final class R {

    private R() {

    }

    public static final class raw {

        public static final int beep = 2131689472;
        public static final int flashlight_turn_off_icon = 2131689473;
        public final static int flashlight_turn_off_icon_pressed = 2131689474;
        public final static int flashlight_turn_on_icon = 2131689475;
        public final static int flashlight_turn_on_icon_pressed = 2131689476;
        
        private raw() {
            
        }
    }
}
