package com.elvinex.d2r;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int widget_background = 0x7F010000;
    }

    public static final class layout {
        private layout() {}

        public static int widget_2x2 = 0x7F030000;
        public static int widget_4x2 = 0x7F030001;
    }

    public static final class id {
        private id() {}

        public static int widget_card = 0x7F020000;
        public static int widget_content = 0x7F020001;
        public static int widget_title = 0x7F020014;
        public static int widget_hero_0 = 0x7F020009;
        public static int widget_name_0 = 0x7F02000D;
        public static int widget_refresh = 0x7F020010;
        public static int widget_stats_0 = 0x7F020011;
        public static int widget_hero_1 = 0x7F02000A;
        public static int widget_name_1 = 0x7F02000E;
        public static int widget_stats_1 = 0x7F020012;
        public static int widget_hero_2 = 0x7F02000B;
        public static int widget_name_2 = 0x7F02000F;
        public static int widget_stats_2 = 0x7F020013;
        public static int widget_exp_0 = 0x7F020002;
        public static int widget_gold_0 = 0x7F020006;
        public static int widget_exp_1 = 0x7F020003;
        public static int widget_gold_1 = 0x7F020007;
        public static int widget_exp_2 = 0x7F020004;
        public static int widget_gold_2 = 0x7F020008;
        public static int widget_message = 0x7F02000C;
        public static int widget_footer = 0x7F020005;
    }

    public static final class string {
        private string() {}

        public static int dmAndroidWidgetDescription = 0x7F05002D;
        public static int dmAndroidWidgetTitle = 0x7F05003C;
        public static int dmAndroidWidgetName2x2 = 0x7F050037;
        public static int dmAndroidWidgetName4x2 = 0x7F050038;
        public static int dmAndroidWidgetStats = 0x7F05003B;
        public static int dmAndroidWidgetExp = 0x7F050032;
        public static int dmAndroidWidgetGold = 0x7F050035;
        public static int dmAndroidWidgetExpUnknown = 0x7F050033;
        public static int dmAndroidWidgetGoldUnknown = 0x7F050036;
        public static int dmAndroidWidgetRefresh = 0x7F05003A;
        public static int dmAndroidWidgetFooter = 0x7F050034;
        public static int dmAndroidWidgetClassAmazon = 0x7F050025;
        public static int dmAndroidWidgetClassSorceress = 0x7F05002B;
        public static int dmAndroidWidgetClassNecromancer = 0x7F050029;
        public static int dmAndroidWidgetClassPaladin = 0x7F05002A;
        public static int dmAndroidWidgetClassBarbarian = 0x7F050027;
        public static int dmAndroidWidgetClassDruid = 0x7F050028;
        public static int dmAndroidWidgetClassAssassin = 0x7F050026;
        public static int dmAndroidWidgetClassWarlock = 0x7F05002C;
        public static int dmAndroidWidgetPartial = 0x7F050039;
        public static int dmAndroidWidgetError = 0x7F050030;
        public static int dmAndroidWidgetErrorHint = 0x7F050031;
        public static int dmAndroidWidgetEmpty = 0x7F05002E;
        public static int dmAndroidWidgetEmptyHint = 0x7F05002F;
        public static int etr_start_missing_data = 0x7F05004B;
        public static int etr_start_missing_modules = 0x7F05004C;
        public static int etr_start_missing_shaders = 0x7F05004D;
        public static int etr_start_damaged_files = 0x7F05004A;
        public static int dmTcCancel = 0x7F050049;
        public static int dmAndroidImporting = 0x7F05000A;
        public static int dmAndroidImportFailed = 0x7F050008;
        public static int dmAndroidImportVersion = 0x7F050009;
        public static int dmAndroidMissingData = 0x7F050010;
        public static int dmAndroidMissingModules = 0x7F050011;
        public static int dmAndroidMissingShaders = 0x7F050013;
        public static int dmAndroidMissingOverlay = 0x7F050012;
        public static int dmAndroidInvalidOverlay = 0x7F05000B;
        public static int dmAndroidGraphicsFailed = 0x7F050005;
        public static int dmAndroidHostStopped = 0x7F050006;
        public static int dmAndroidStartFailed = 0x7F050022;
        public static int dmAndroidBind = 0x7F050003;
        public static int dmAndroidPermission = 0x7F050017;
        public static int dmAndroidMissingConfig = 0x7F05000F;
        public static int dmAndroidStorage = 0x7F050023;
        public static int dmInputTitle = 0x7F050041;
        public static int dmAndroidLibrary = 0x7F05000C;
        public static int dmQtyTitle = 0x7F050048;
        public static int dmAndroidName = 0x7F050015;
        public static int dmNameTitle = 0x7F050046;
        public static int dmCancel = 0x7F05003D;
        public static int dmNameBlankRandom = 0x7F050042;
        public static int dmConfirm = 0x7F05003E;
        public static int dmNameEdge = 0x7F050043;
        public static int dmNameTooShort = 0x7F050047;
        public static int dmNamePickIme = 0x7F050044;
        public static int dmNameRule = 0x7F050045;
        public static int dmAndroidQuantityRange = 0x7F05001D;
        public static int dmHudLife = 0x7F05003F;
        public static int dmHudMana = 0x7F050040;
        public static int dmAndroidMove = 0x7F050014;
        public static int dmAndroidAction = 0x7F050000;
        public static int dmAndroidSkill1 = 0x7F05001E;
        public static int dmAndroidSkill2 = 0x7F05001F;
        public static int dmAndroidSkill3 = 0x7F050020;
        public static int dmAndroidSkill4 = 0x7F050021;
        public static int dmAndroidPotion1 = 0x7F050019;
        public static int dmAndroidPotion2 = 0x7F05001A;
        public static int dmAndroidPotion3 = 0x7F05001B;
        public static int dmAndroidPotion4 = 0x7F05001C;
        public static int dmAndroidNext = 0x7F050016;
        public static int dmAndroidDifficulty = 0x7F050004;
        public static int dmAndroidAttack = 0x7F050001;
        public static int dmAndroidSwap = 0x7F050024;
        public static int dmAndroidMenu = 0x7F05000E;
        public static int dmAndroidMap = 0x7F05000D;
        public static int dmAndroidBack = 0x7F050002;
        public static int dmAndroidPortal = 0x7F050018;
        public static int dmAndroidHudLevel = 0x7F050007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F040000;
    }

    public static final class xml {
        private xml() {}

        public static int widget_2x2_info = 0x7F060000;
        public static int widget_4x2_info = 0x7F060001;
    }
}
