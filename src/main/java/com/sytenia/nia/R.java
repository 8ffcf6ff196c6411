package com.sytenia.nia;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558446;
    }

    public static final class layout {
        private layout() {
        }

        public static final int accounts_activity = 2131361818;
    }

    public static final class id {
        private id() {
        }

        public static final int spinner = 2131231169;
    }
}
