package jp.eldeza.apli.alarmclock;

public final class R {
   private R() {
   }

   public static final class color {
      public static int black = 2131034145;
      public static int white = 2131034881;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131165323;
      public static int ic_launcher_foreground = 2131165324;

      private drawable() {
      }
   }

   public static final class id {
      public static int TextView01 = 2131230734;
      public static int btnDel = 2131230819;
      public static int tvPlan = 2131231193;
      public static int webview = 2131231208;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_main = 2131427356;
      public static int content_main = 2131427357;
      public static int listview = 2131427374;
      public static int listview2 = 2131427375;
      public static int main = 2131427381;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_foreground = 2131558401;
      public static int ic_launcher_round = 2131558402;

      private mipmap() {
      }
   }

   public static final class raw {
      public static int sound1 = 2131689472;
      public static int sound10 = 2131689473;
      public static int sound11 = 2131689474;
      public static int sound12 = 2131689475;
      public static int sound13 = 2131689476;
      public static int sound14 = 2131689477;
      public static int sound15 = 2131689478;
      public static int sound16 = 2131689479;
      public static int sound17 = 2131689480;
      public static int sound18 = 2131689481;
      public static int sound19 = 2131689482;
      public static int sound2 = 2131689483;
      public static int sound20 = 2131689484;
      public static int sound21 = 2131689485;
      public static int sound22 = 2131689486;
      public static int sound23 = 2131689487;
      public static int sound24 = 2131689488;
      public static int sound25 = 2131689489;
      public static int sound26 = 2131689490;
      public static int sound27 = 2131689491;
      public static int sound28 = 2131689492;
      public static int sound29 = 2131689493;
      public static int sound3 = 2131689494;
      public static int sound30 = 2131689495;
      public static int sound31 = 2131689496;
      public static int sound32 = 2131689497;
      public static int sound33 = 2131689498;
      public static int sound34 = 2131689499;
      public static int sound35 = 2131689500;
      public static int sound36 = 2131689501;
      public static int sound37 = 2131689502;
      public static int sound38 = 2131689503;
      public static int sound39 = 2131689504;
      public static int sound4 = 2131689505;
      public static int sound40 = 2131689506;
      public static int sound41 = 2131689507;
      public static int sound42 = 2131689508;
      public static int sound43 = 2131689509;
      public static int sound44 = 2131689510;
      public static int sound45 = 2131689511;
      public static int sound46 = 2131689512;
      public static int sound47 = 2131689513;
      public static int sound48 = 2131689514;
      public static int sound49 = 2131689515;
      public static int sound5 = 2131689516;
      public static int sound50 = 2131689517;
      public static int sound6 = 2131689518;
      public static int sound7 = 2131689519;
      public static int sound8 = 2131689520;
      public static int sound9 = 2131689521;

      private raw() {
      }
   }

   public static final class string {
      public static int app_name = 2131755036;

      private string() {
      }
   }

   public static final class style {
      public static int Base_Theme_AlarmClock = 2131820619;
      public static int Theme_AlarmClock = 2131821068;

      private style() {
      }
   }

   public static final class xml {
      public static int backup_rules = 2131951616;
      public static int data_extraction_rules = 2131951617;

      private xml() {
      }
   }
}
