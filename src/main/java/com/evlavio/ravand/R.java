package com.evlavio.ravand;

public final class R {
    
    private R() {}
    
    public static final class color {
        public static int ic_launcher_background = 2131099719;
        public static int launch_background = 2131099720;
        public static int launch_background_dark = 2131099721;
        public static int launcher_background = 2131099722;
        public static int notification_accent = 2131099735;
        public static int ravand_widget_accent = 2131099747;
        public static int ravand_widget_muted = 2131099748;
        public static int ravand_widget_surface = 2131099749;
        public static int ravand_widget_text = 2131099750;
        
        private color() {}
    }
    
    public static final class drawable {
        public static int ic_launcher = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_notification = 2131230841;
        public static int ic_ravand_notification_large = 2131230842;
        public static int ic_ravand_notification_v2 = 2131230843;
        public static int launch_background = 2131230844;
        public static int launch_icon = 2131230845;
        public static int ravand_widget_action_dark = 2131230859;
        public static int ravand_widget_action_light = 2131230860;
        public static int ravand_widget_alarms_icon = 2131230861;
        public static int ravand_widget_alarms_surface = 2131230862;
        public static int ravand_widget_alarms_surface_dark = 2131230863;
        public static int ravand_widget_books_icon = 2131230864;
        public static int ravand_widget_books_surface = 2131230865;
        public static int ravand_widget_books_surface_dark = 2131230866;
        public static int ravand_widget_budget_badge = 2131230867;
        public static int ravand_widget_budget_cta = 2131230868;
        public static int ravand_widget_budget_icon = 2131230869;
        public static int ravand_widget_budget_metric_card = 2131230870;
        public static int ravand_widget_budget_surface = 2131230871;
        public static int ravand_widget_budget_surface_dark = 2131230872;
        public static int ravand_widget_calendar_icon = 2131230873;
        public static int ravand_widget_calendar_surface = 2131230874;
        public static int ravand_widget_calendar_surface_dark = 2131230875;
        public static int ravand_widget_cycle_badge = 2131230876;
        public static int ravand_widget_cycle_cta = 2131230877;
        public static int ravand_widget_cycle_icon = 2131230878;
        public static int ravand_widget_cycle_surface = 2131230879;
        public static int ravand_widget_cycle_surface_dark = 2131230880;
        public static int ravand_widget_education_icon = 2131230881;
        public static int ravand_widget_education_surface = 2131230882;
        public static int ravand_widget_education_surface_dark = 2131230883;
        public static int ravand_widget_fitness_badge = 2131230884;
        public static int ravand_widget_fitness_cta = 2131230885;
        public static int ravand_widget_fitness_icon = 2131230886;
        public static int ravand_widget_fitness_metric_card = 2131230887;
        public static int ravand_widget_fitness_surface = 2131230888;
        public static int ravand_widget_fitness_surface_dark = 2131230889;
        public static int ravand_widget_focus_badge = 2131230890;
        public static int ravand_widget_focus_cta = 2131230891;
        public static int ravand_widget_focus_ring = 2131230892;
        public static int ravand_widget_focus_surface = 2131230893;
        public static int ravand_widget_focus_surface_dark = 2131230894;
        public static int ravand_widget_goals_icon = 2131230895;
        public static int ravand_widget_goals_surface = 2131230896;
        public static int ravand_widget_goals_surface_dark = 2131230897;
        public static int ravand_widget_habits_icon = 2131230898;
        public static int ravand_widget_habits_surface = 2131230899;
        public static int ravand_widget_habits_surface_dark = 2131230900;
        public static int ravand_widget_health_chip = 2131230901;
        public static int ravand_widget_health_metric_card = 2131230902;
        public static int ravand_widget_loading_background = 2131230903;
        public static int ravand_widget_medications_badge = 2131230904;
        public static int ravand_widget_medications_cta = 2131230905;
        public static int ravand_widget_medications_icon = 2131230906;
        public static int ravand_widget_medications_surface = 2131230907;
        public static int ravand_widget_medications_surface_dark = 2131230908;
        public static int ravand_widget_notes_icon = 2131230909;
        public static int ravand_widget_notes_surface = 2131230910;
        public static int ravand_widget_notes_surface_dark = 2131230911;
        public static int ravand_widget_nutrition_icon = 2131230912;
        public static int ravand_widget_nutrition_surface = 2131230913;
        public static int ravand_widget_nutrition_surface_dark = 2131230914;
        public static int ravand_widget_soft_chip = 2131230915;
        public static int ravand_widget_surface_dark = 2131230916;
        public static int ravand_widget_surface_light = 2131230917;
        public static int ravand_widget_task_check = 2131230918;
        public static int ravand_widget_tasks_badge = 2131230919;
        public static int ravand_widget_tasks_cta = 2131230920;
        public static int ravand_widget_tasks_icon = 2131230921;
        public static int ravand_widget_tasks_surface = 2131230922;
        public static int ravand_widget_tasks_surface_dark = 2131230923;
        public static int ravand_widget_today_icon = 2131230924;
        public static int ravand_widget_today_surface = 2131230925;
        public static int ravand_widget_today_surface_dark = 2131230926;
        public static int ravand_widget_travel_badge = 2131230927;
        public static int ravand_widget_travel_cta = 2131230928;
        public static int ravand_widget_travel_icon = 2131230929;
        public static int ravand_widget_travel_metric_card = 2131230930;
        public static int ravand_widget_travel_surface = 2131230931;
        public static int ravand_widget_travel_surface_dark = 2131230932;
        public static int ravand_widget_water_badge = 2131230933;
        public static int ravand_widget_water_cta = 2131230934;
        public static int ravand_widget_water_icon = 2131230935;
        public static int ravand_widget_water_surface = 2131230936;
        public static int ravand_widget_water_surface_dark = 2131230937;
        public static int ravand_widget_weight_badge = 2131230938;
        public static int ravand_widget_weight_cta = 2131230939;
        public static int ravand_widget_weight_icon = 2131230940;
        public static int ravand_widget_weight_surface = 2131230941;
        public static int ravand_widget_weight_surface_dark = 2131230942;
        public static int ravand_widget_wellbeing_badge = 2131230943;
        public static int ravand_widget_wellbeing_cta = 2131230944;
        public static int ravand_widget_wellbeing_icon = 2131230945;
        public static int ravand_widget_wellbeing_surface = 2131230946;
        public static int ravand_widget_wellbeing_surface_dark = 2131230947;
        
        private drawable() {}
    }
    
    public static final class font {
        public static int ravand_iranyekan = 2131296256;
        
        private font() {}
    }
    
    public static final class id {
        public static int widget_action = 2131362005;
        public static int widget_chronometer = 2131362006;
        public static int widget_count = 2131362007;
        public static int widget_detail = 2131362008;
        public static int widget_family_icon = 2131362009;
        public static int widget_heading = 2131362010;
        public static int widget_more = 2131362011;
        public static int widget_progress = 2131362012;
        public static int widget_root = 2131362013;
        public static int widget_row_1 = 2131362014;
        public static int widget_row_2 = 2131362015;
        public static int widget_row_3 = 2131362016;
        public static int widget_rows = 2131362017;
        public static int widget_signature = 2131362018;
        public static int widget_task_check = 2131362019;
        public static int widget_task_item = 2131362020;
        public static int widget_task_time = 2131362021;
        public static int widget_task_title = 2131362022;
        public static int widget_tasks_list = 2131362023;
        public static int widget_value = 2131362024;
        
        private id() {}
    }
    
    public static final class layout {
        public static int ravand_alarms_widget_preview = 2131558449;
        public static int ravand_books_widget_preview = 2131558450;
        public static int ravand_budget_widget_preview = 2131558451;
        public static int ravand_calendar_widget_preview = 2131558452;
        public static int ravand_cycle_widget_preview = 2131558453;
        public static int ravand_education_widget_preview = 2131558454;
        public static int ravand_fitness_widget_preview = 2131558455;
        public static int ravand_focus_widget_preview = 2131558456;
        public static int ravand_goals_widget_preview = 2131558457;
        public static int ravand_habits_widget_preview = 2131558458;
        public static int ravand_medications_widget_preview = 2131558459;
        public static int ravand_notes_widget_preview = 2131558460;
        public static int ravand_nutrition_widget_preview = 2131558461;
        public static int ravand_tasks_widget_preview = 2131558462;
        public static int ravand_today_widget_preview = 2131558463;
        public static int ravand_travel_widget_preview = 2131558464;
        public static int ravand_water_widget_preview = 2131558465;
        public static int ravand_weight_widget_preview = 2131558466;
        public static int ravand_wellbeing_widget_preview = 2131558467;
        public static int ravand_widget_alarms_native = 2131558468;
        public static int ravand_widget_books_native = 2131558469;
        public static int ravand_widget_budget_native = 2131558470;
        public static int ravand_widget_calendar_native = 2131558471;
        public static int ravand_widget_compact = 2131558472;
        public static int ravand_widget_cycle_native = 2131558473;
        public static int ravand_widget_education_native = 2131558474;
        public static int ravand_widget_fitness_native = 2131558475;
        public static int ravand_widget_focus_native = 2131558476;
        public static int ravand_widget_goals_native = 2131558477;
        public static int ravand_widget_habits_native = 2131558478;
        public static int ravand_widget_large = 2131558479;
        public static int ravand_widget_loading = 2131558480;
        public static int ravand_widget_medications_native = 2131558481;
        public static int ravand_widget_medium = 2131558482;
        public static int ravand_widget_notes_native = 2131558483;
        public static int ravand_widget_nutrition_native = 2131558484;
        public static int ravand_widget_task_item = 2131558485;
        public static int ravand_widget_tasks_live = 2131558486;
        public static int ravand_widget_tasks_native = 2131558487;
        public static int ravand_widget_today_native = 2131558488;
        public static int ravand_widget_travel_native = 2131558489;
        public static int ravand_widget_water_native = 2131558490;
        public static int ravand_widget_weight_native = 2131558491;
        public static int ravand_widget_wellbeing_native = 2131558492;
        
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        
        private mipmap() {}
    }
    
    public static final class string {
        public static int app_name = 2131755038;
        public static int default_web_client_id = 2131755067;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755083;
        public static int google_app_id = 2131755084;
        public static int google_crash_reporting_api_key = 2131755085;
        public static int google_storage_bucket = 2131755086;
        public static int project_id = 2131755087;
        public static int ravand_widget_content_description = 2131755088;
        public static int widget_alarms_description = 2131755091;
        public static int widget_alarms_preview_subtitle = 2131755092;
        public static int widget_alarms_preview_title = 2131755093;
        public static int widget_books_description = 2131755094;
        public static int widget_books_preview_subtitle = 2131755095;
        public static int widget_books_preview_title = 2131755096;
        public static int widget_budget_description = 2131755097;
        public static int widget_budget_preview_subtitle = 2131755098;
        public static int widget_budget_preview_title = 2131755099;
        public static int widget_calendar_description = 2131755100;
        public static int widget_calendar_preview_subtitle = 2131755101;
        public static int widget_calendar_preview_title = 2131755102;
        public static int widget_cycle_description = 2131755103;
        public static int widget_cycle_preview_subtitle = 2131755104;
        public static int widget_cycle_preview_title = 2131755105;
        public static int widget_education_description = 2131755106;
        public static int widget_education_preview_subtitle = 2131755107;
        public static int widget_education_preview_title = 2131755108;
        public static int widget_fitness_description = 2131755109;
        public static int widget_fitness_preview_subtitle = 2131755110;
        public static int widget_fitness_preview_title = 2131755111;
        public static int widget_focus_description = 2131755112;
        public static int widget_focus_preview_subtitle = 2131755113;
        public static int widget_focus_preview_title = 2131755114;
        public static int widget_goals_description = 2131755115;
        public static int widget_goals_preview_subtitle = 2131755116;
        public static int widget_goals_preview_title = 2131755117;
        public static int widget_habits_description = 2131755118;
        public static int widget_habits_preview_subtitle = 2131755119;
        public static int widget_habits_preview_title = 2131755120;
        public static int widget_loading = 2131755121;
        public static int widget_medications_description = 2131755122;
        public static int widget_medications_preview_subtitle = 2131755123;
        public static int widget_medications_preview_title = 2131755124;
        public static int widget_notes_description = 2131755125;
        public static int widget_notes_preview_subtitle = 2131755126;
        public static int widget_notes_preview_title = 2131755127;
        public static int widget_nutrition_description = 2131755128;
        public static int widget_nutrition_preview_subtitle = 2131755129;
        public static int widget_nutrition_preview_title = 2131755130;
        public static int widget_preview_sample = 2131755131;
        public static int widget_tasks_description = 2131755132;
        public static int widget_tasks_preview_subtitle = 2131755133;
        public static int widget_tasks_preview_title = 2131755134;
        public static int widget_today_description = 2131755135;
        public static int widget_today_preview_subtitle = 2131755136;
        public static int widget_today_preview_title = 2131755137;
        public static int widget_travel_description = 2131755138;
        public static int widget_travel_preview_subtitle = 2131755139;
        public static int widget_travel_preview_title = 2131755140;
        public static int widget_water_description = 2131755141;
        public static int widget_water_preview_subtitle = 2131755142;
        public static int widget_water_preview_title = 2131755143;
        public static int widget_weight_description = 2131755144;
        public static int widget_weight_preview_subtitle = 2131755145;
        public static int widget_weight_preview_title = 2131755146;
        public static int widget_wellbeing_description = 2131755147;
        public static int widget_wellbeing_preview_subtitle = 2131755148;
        public static int widget_wellbeing_preview_title = 2131755149;
        
        private string() {}
    }
    
    public static final class style {
        public static int AlarmRingTheme = 2131820544;
        public static int LaunchTheme = 2131820707;
        public static int NormalTheme = 2131820708;
        
        private style() {}
    }
    
    public static final class xml {
        public static int network_security_config = 2131951617;
        public static int ravand_budget_widget_info = 2131951618;
        public static int ravand_cycle_widget_info = 2131951619;
        public static int ravand_fitness_widget_info = 2131951620;
        public static int ravand_focus_widget_info = 2131951621;
        public static int ravand_medications_widget_info = 2131951622;
        public static int ravand_share_paths = 2131951623;
        public static int ravand_tasks_widget_info = 2131951624;
        public static int ravand_travel_widget_info = 2131951625;
        public static int ravand_water_widget_info = 2131951626;
        public static int ravand_weight_widget_info = 2131951627;
        public static int ravand_wellbeing_widget_info = 2131951628;
        
        private xml() {}
    }
}
