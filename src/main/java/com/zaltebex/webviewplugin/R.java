package com.zaltebex.webviewplugin;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_web_view = 2131361820;
        public static final int activity_web_view_notitle = 2131361821;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623969;

        private string() {
        }
    }

    public static final class id {
        public static final int closeButton = 2131230791;
        public static final int title = 2131231123;
        public static final int webView = 2131231168;

        private id() {
        }
    }
}
