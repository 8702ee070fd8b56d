package com.ixbevan.borough;

/** CSS injected into each finished trusted page of the game screen. */
final class NativePageStyles {
    private NativePageStyles() {}

    /** Hides the site's own header, navigation and footer; a game under /arcade/ fills the screen. */
    static String forPath(String path) {
        String css = "header,nav,footer{display:none!important}";
        if ((path == null ? "/" : path).startsWith("/arcade/")) {
            css += "html,body{margin:0!important;padding:0!important;height:100%;overflow:hidden}"
                    + "main,canvas{width:100vw!important;height:100vh!important;max-width:none!important}";
        }
        return css;
    }
}
