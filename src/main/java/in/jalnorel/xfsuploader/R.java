package in.jalnorel.xfsuploader;

public final class R {
    public static final class array {
        public static final int pref_example_list_titles=0x7f060000;
        public static final int pref_example_list_values=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int audio=0x7f020000;
        public static final int blue_folder_icons=0x7f020001;
        public static final int blue_music_sidebar=0x7f020002;
        public static final int file=0x7f020003;
        public static final int file2=0x7f020004;
        public static final int folder=0x7f020005;
        public static final int folder2=0x7f020006;
        public static final int greenprogress=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_launcher_settings=0x7f020009;
        public static final int ic_menu_preferences=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int logo=0x7f02000c;
        public static final int movies_sidebar=0x7f02000d;
        public static final int plus=0x7f02000e;
        public static final int stub=0x7f02000f;
        public static final int video=0x7f020010;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090000;
        public static final int RelativeLayout1=0x7f090026;
        public static final int addtoqueue=0x7f090028;
        public static final int ballance=0x7f090005;
        public static final int cb=0x7f09001f;
        public static final int copytoclipboard=0x7f09002d;
        public static final int createfolder=0x7f090029;
        public static final int deleteitem=0x7f09002b;
        public static final int fdButtonCancel=0x7f090018;
        public static final int fdButtonSelect=0x7f090019;
        public static final int fdLinearLayoutCreate=0x7f09001a;
        public static final int fdLinearLayoutList=0x7f090016;
        public static final int fdLinearLayoutSelect=0x7f090017;
        public static final int fdrowimage=0x7f09001d;
        public static final int fdrowtext=0x7f09001e;
        public static final int image=0x7f090020;
        public static final int list2=0x7f090011;
        public static final int listView1=0x7f090027;
        public static final int path=0x7f09001c;
        public static final int pb1=0x7f090025;
        public static final int queue=0x7f090014;
        public static final int relativeLayout01=0x7f090015;
        public static final int selectall=0x7f09002a;
        public static final int settings=0x7f09002c;
        public static final int space=0x7f090008;
        public static final int start_button=0x7f090013;
        public static final int tab1=0x7f090010;
        public static final int tab2=0x7f090012;
        public static final int tab3=0x7f090002;
        public static final int tabhost=0x7f090001;
        public static final int table1=0x7f090009;
        public static final int tableRow1=0x7f09000a;
        public static final int tableRow2=0x7f090003;
        public static final int tableRow3=0x7f090006;
        public static final int text=0x7f090021;
        public static final int text2=0x7f090023;
        public static final int textView1=0x7f09000b;
        public static final int textView2=0x7f09000c;
        public static final int textView3=0x7f09000d;
        public static final int textView4=0x7f09000e;
        public static final int textView5=0x7f09000f;
        public static final int textView6=0x7f090004;
        public static final int textView7=0x7f090007;
        public static final int textViewFilename=0x7f09001b;
        public static final int textsize=0x7f090022;
        public static final int textspeed=0x7f090024;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int file_dialog_main=0x7f030001;
        public static final int file_dialog_row=0x7f030002;
        public static final int item=0x7f030003;
        public static final int item2=0x7f030004;
        public static final int save_btn=0x7f030005;
        public static final int settingslayout=0x7f030006;
    }
    public static final class menu {
        public static final int mainmenu=0x7f080000;
    }
    public static final class string {
        public static final int Files=0x7f050003;
        public static final int app_name=0x7f050001;
        public static final int cant_read_folder=0x7f050007;
        public static final int file_name=0x7f050004;
        public static final int location=0x7f050008;
        public static final int menu_settings=0x7f050002;
        public static final int no_data=0x7f050005;
        public static final int pref_default_display_name=0x7f05000c;
        public static final int pref_header_general=0x7f05000a;
        public static final int pref_title_display_name=0x7f05000b;
        public static final int select=0x7f050006;
        public static final int site=0x7f050000;
        public static final int title_activity_settings=0x7f050009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int tallerBarStyle=0x7f070002;
    }
    public static final class xml {
        public static final int pref_general=0x7f040000;
    }
}
