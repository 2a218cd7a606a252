package si.garratia.paywall.townnews;

public final class R {
	public static final class string {
		public static final int app_name=0x7f080275;

		public static final int townnews_authentication_required=0x7f0803b2;

		public static final int townnews_cancel=0x7f0803b3;

		public static final int townnews_hint_password=0x7f0803b4;

		public static final int townnews_hint_username=0x7f0803b5;

		public static final int townnews_invalid_username_or_password=0x7f0803b6;

		public static final int townnews_login=0x7f0803b7;

	}

	public static final class style {
		public static final int TownNewsDialog=0x7f0a011f;

	}

	public static final class id {
		public static final int townNewsCancel=0x7f0f0146;

		public static final int townNewsError=0x7f0f0145;

		public static final int townNewsLoginButton=0x7f0f0143;

		public static final int townNewsPassword=0x7f0f0141;

		public static final int townNewsPasswordClear=0x7f0f0142;

		public static final int townNewsProgress=0x7f0f0144;

		public static final int townNewsTitle=0x7f0f013e;

		public static final int townNewsUsername=0x7f0f013f;

		public static final int townNewsUsernameClear=0x7f0f0140;
	}

	public static final class drawable {

		public static final int clear_text=0x7f0200b5;

		public static final int clear_text_selected=0x7f0200b6;

		public static final int town_news_cancel_selector=0x7f020224;

		public static final int town_news_clear_image_selector=0x7f020225;

		public static final int town_news_login_button_selector=0x7f020226;

		public static final int town_news_text_field=0x7f020227;

	}

	public static final class color {
		public static final int townnews_background=0x7f0d00db;

		public static final int townnews_button=0x7f0d00dc;

		public static final int townnews_button_selected=0x7f0d00dd;

		public static final int townnews_button_text=0x7f0d00de;

		public static final int townnews_button_text_loading=0x7f0d00df;

		public static final int townnews_cancel_selected=0x7f0d00e0;

		public static final int townnews_edit_text_line=0x7f0d00e1;

		public static final int townnews_error=0x7f0d00e2;

		public static final int townnews_hint_text=0x7f0d00e3;

		public static final int townnews_main_text=0x7f0d00e4;

	}

	public static final class layout {
		public static final int paywall_dialog=0x7f030081;

	}

	public static final class dimen {
		public static final int town_news_clear_text_right_padding=0x7f0900b5;

		public static final int town_news_clear_text_top_margin=0x7f0900b6;

		public static final int town_news_edit_text_bottom_padding=0x7f0900b7;

		public static final int town_news_edit_text_right_padding=0x7f0900b8;

		public static final int townnews_button_topbottom_padding=0x7f0900b9;

		public static final int townnews_cancel_text=0x7f0900ba;

		public static final int townnews_cancel_top_margin=0x7f0900bb;

		public static final int townnews_error=0x7f0900bc;

		public static final int townnews_main_padding=0x7f0900bd;

		public static final int townnews_progress_right_margin=0x7f0900be;

		public static final int townnews_text=0x7f0900bf;

		public static final int townnews_title=0x7f0900c0;

		public static final int townnews_topbotom_margin=0x7f0900c1;

	}
}
