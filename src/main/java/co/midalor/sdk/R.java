package co.midalor.sdk;

public final class R {

    public static final class id {
        public static final int css_attribute;
        public static final int scene_fragment_content;

        static {
            css_attribute = 2131689476;
            scene_fragment_content = 2131689492;
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837675;
    }

    public static final class string {
        public static final int app_name = 2131230843;
        public static final int downloading_new_skin_for_application = 2131230918;
        public static final int error_no_network_dialog_message = 2131230919;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361975;
        public static final int GGTheme = 2131362028;
    }
}
