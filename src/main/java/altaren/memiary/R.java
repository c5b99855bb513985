package altaren.memiary;

/**
 * Wrapper class for resource variables.
 */
public final class R {
    public static final class anim {
        public static final int push_left_in = 0x7f040000;
        public static final int push_left_out = 0x7f040001;
        public static final int push_right_in = 0x7f040002;
        public static final int push_right_out = 0x7f040003;
    }
    public static final class array {
        public static final int reminder_memory_count=0x7f080000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int light_blue = 0x7f060000;
        public static final int date_gray = 0x7f060001;
    }
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int memiary = 0x7f020001;
        public static final int notification= 0x7f020002;
    }
    public static final class id {
        public static final int EditMemory5 = 0x7f0a0014;
        public static final int EditMemory4 = 0x7f0a0011;
        public static final int EditMemory3 = 0x7f0a000e;
        public static final int EditMemory2 = 0x7f0a000b;
        public static final int EditMemory1 = 0x7f0a0008;
        public static final int LinearLayout05 = 0x7f0a0012;
        public static final int LinearLayout04 = 0x7f0a000f;
        public static final int LinearLayout03 = 0x7f0a000c;
        public static final int LinearLayout02 = 0x7f0a0009;
        public static final int LinearLayout01 = 0x7f0a0006;
        public static final int edit_password = 0x7f0a0001;
        public static final int edit_username = 0x7f0a0000;
        public static final int submitLogin = 0x7f0a0002;
        public static final int TextViewDate = 0x7f0a0003;
        public static final int TextViewHeader = 0x7f0a0004;
        public static final int MemoryScrollView = 0x7f0a0005;
        public static final int TextView01 = 0x7f0a0007;
        public static final int TextView02 = 0x7f0a000a;
        public static final int TextView03 = 0x7f0a000d;
        public static final int TextView04 = 0x7f0a0010;
        public static final int TextView05 = 0x7f0a0013;
        public static final int errorText = 0x7f0a001a;
        public static final int errorButton = 0x7f0a001b;
        public static final int previousButton = 0x7f0a0015;
        public static final int todayButton = 0x7f0a0016;
        public static final int nextButton = 0x7f0a0017;
        public static final int memoryText = 0x7f0a001c;
        public static final int waitingLayout = 0x7f0a0018;
        public static final int errorLayout = 0x7f0a0019;
		public static final int refreshButton = 0x7f0a001d;
    }
    public static final class layout {
        public static final int login = 0x7f030000;
        public static final int main = 0x7f030001;
        public static final int progress_error = 0x7f030002;
        public static final int widget_layout = 0x7f030003;
    }
    public static final class string {
        public static final int app_name = 0x7f070001;
        public static final int hello = 0x7f070000;
        public static final int one = 0x7f070002;
        public static final int two = 0x7f070003;
        public static final int three = 0x7f070004;
        public static final int four = 0x7f070005;
        public static final int five = 0x7f070006;
        public static final int previous = 0x7f070008;
        public static final int next = 0x7f070007;
        public static final int today = 0x7f070009;
        public static final int what_did_you_do = 0x7f07000a;
        public static final int edit_date = 0x7f07000b;
        public static final int menu_settings = 0x7f07000c;
        public static final int menu_goto_day = 0x7f07000d;
        public static final int username = 0x7f07000e;
        public static final int password = 0x7f07000f;
        public static final int login_main_title = 0x7f070010;
        public static final int login_instructions = 0x7f070011;
        public static final int submit_login_info = 0x7f070012;
        public static final int menu_sync_now = 0x7f070013;
        public static final int what_will_you_do = 0x7f070014;
        public static final int what_did_you_do_on_this_day = 0x7f070015;
        public static final int service_name = 0x7f070016;
        public static final int reminder_title = 0x7f070017;
        public static final int reminder_details = 0x7f070018;
        public static final int service_label = 0x7f070019;
    }
    public static final class style {
        public static final int DialogNoTitle = 0x7f090000;
    }
    public static final class xml {
        public static final int preferences = 0x7f050000;
        public static final int widget = 0x7f050001;
    }
}
