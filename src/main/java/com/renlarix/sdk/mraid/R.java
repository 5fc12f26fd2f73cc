package com.renlarix.sdk.mraid;

public final class R {
  private R() {}

  public static final class anim {
    public static final int renlarix_bounce_edge_bottom = 2130772000;

    public static final int renlarix_bounce_edge_left = 2130772001;

    public static final int renlarix_bounce_edge_right = 2130772002;

    public static final int renlarix_bounce_edge_top = 2130772003;

    public static final int renlarix_close_pulltab = 2130772004;

    private anim() {}
  }

  public static final class drawable {
    public static final int renlarix_mraid_close_btn = 2131231894;

    public static final int renlarix_mraid_transparent_close_btn = 2131231895;

    private drawable() {}
  }

  public static final class id {
    public static final int closeBtn = 2131362168;

    private id() {}
  }
}
