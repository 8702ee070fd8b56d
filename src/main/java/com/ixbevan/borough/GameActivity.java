/*
 * Hosts one web game in a WebView screen that is built in code, with a toolbar holding back and
 * share buttons and a thin progress bar below it. onCreate reads the game URL and title from the
 * launching intent and closes at once unless the URL passes trusted. It then builds the layout,
 * creates the WebView through createWeb, and either restores the saved WebView state or calls
 * load. The WebView client keeps main-frame navigation on the one allowed host, injects per-path
 * styles when a page finishes, and swaps the page for a retry panel on errors. The fields web,
 * fullscreen and failed are shared by these callbacks, and back, retry and onDestroy all check web
 * for null because a crashed renderer clears it.
 */
package com.ixbevan.borough;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class GameActivity extends NativeActivity {
    private WebView web;
    private ProgressBar progress;
    private FrameLayout stage;
    private LinearLayout root;
    private LinearLayout toolbar;
    /**
     * The page element currently shown full screen; it is non-null exactly while it is attached to
     * stage, and fullscreenCallback must be told when it goes.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private String url;
    private String title;
    /**
     * Uptime in milliseconds at the latest load start, used to log how long a page took to become
     * ready.
     */
    private long started;
    /**
     * Set by showFailure so that a later onPageFinished for the failed load neither hides the
     * progress bar nor injects styles; createWeb and load clear it.
     */
    private boolean failed;

    /**
     * Accepts only https URLs on the one fixed host, on the default port and without user info. A
     * port of -1 means none was given and 443 is the https default, so both pass, while a URL
     * carrying user@ before the host is refused because getUserInfo is then non-null.
     */
    static boolean trusted(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "games.example".equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (title == null) title = "Boplet";
        // A missing or off-host URL ends the screen before any view is built, so every later
        // method can assume url is set.
        if (url == null || !trusted(Uri.parse(url))) { finish(); return; }

        root = column(); setRoot(root);
        toolbar = row();
        toolbar.setPadding(dp(10), dp(5), dp(10), dp(5));
        toolbar.setBackgroundColor(card);
        FrameLayout back = new FrameLayout(this);
        back.setId(R.id.game_back); back.setContentDescription(tr("Back to games"));
        back.addView(new UiIcon(this, "back", ink), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        interactive(back, card, 22, this::back);
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView name = text(tr(title), 18, ink);
        name.setGravity(Gravity.CENTER); toolbar.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        FrameLayout share = new FrameLayout(this);
        share.setContentDescription(tr("Share game"));
        share.addView(new UiIcon(this, "share", ink), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        interactive(share, card, 22, () -> {
            // Shares the page now shown, falling back to the launch URL when the WebView is gone
            // after a renderer crash or its URL is null or off host.
            String current = web == null ? url : web.getUrl();
            if (current == null || !trusted(Uri.parse(current))) current = url;
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, current), tr("Share game")));
        });
        toolbar.addView(share, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(toolbar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        stage = new FrameLayout(this);
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        createWeb();
        // restoreState returns null when the bundle holds no usable WebView state, in which case
        // the launch URL is loaded fresh.
        if (saved == null || web.restoreState(saved) == null) load();
        // On Android 13 and later, back navigation arrives through this callback, and
        // onBackPressed below handles only older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWeb() {
        failed = false;
        web = new WebView(this);
        web.setBackgroundColor(paper);
        web.setId(R.id.game_webview);
        stage.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are on for the games, while file and content URLs, mixed http
        // content and popup windows are all off.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Keeps the stock user agent and appends a marker the site can check for.
        s.setMediaPlaybackRequiresUserGesture(true); s.setUserAgentString(s.getUserAgentString() + " BoroughNativeAndroid/1.0");
        s.setBuiltInZoomControls(false); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Remote inspection is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri next = request.getUrl();
                // Subframe loads are cancelled when they leave the allowed host and otherwise left
                // to the WebView.
                if (!request.isForMainFrame()) return !trusted(next);
                if (!trusted(next)) {
                    // An off-host page opens in another app only if the user tapped for it and it
                    // is https; in every case the WebView itself does not load it.
                    if (request.hasGesture() && "https".equals(next.getScheme())) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, next)); } catch (ActivityNotFoundException ignored) {}
                    }
                    return true;
                }
                // A null path counts as the root, so a bare host URL also closes the screen.
                String nextPath = next.getPath() == null ? "/" : next.getPath();
                // Navigating to the site's home page closes the game screen.
                if (nextPath.isEmpty() || "/".equals(nextPath)) { finish(); return true; }
                // Sign-in pages are offered in the external browser instead.
                if ("/login".equals(nextPath) || nextPath.startsWith("/signin-with-") || nextPath.equals("/callback")) {
                    // Blocks the navigation and shows a dialog that can open the site's sign-in
                    // page in an outside app; the negative button just dismisses it.
                    new AlertDialog.Builder(GameActivity.this)
                            .setTitle(tr("Google account"))
                            .setMessage(tr("The browser edition supports Google sign-in. This app uses its own saved guest profile; browser progress is separate."))
                            .setNegativeButton(tr("Keep playing here"), null)
                            .setPositiveButton(tr("Open browser"), (d,w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://games.example/login"))))
                            .show();
                    return true;
                }
                return false;
            }
            // Ad hosts get an empty response.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                // Requests without a host load normally.
                if (host == null) return null;
                for (String blocked : new String[]{"googlesyndication.com", "doubleclick.net", "googleadservices.com"}) {
                    // A host matches when it equals a listed domain or is any subdomain of it. For
                    // example a.b.example matches b.example, but xb.example does not, because the
                    // suffix check includes the leading dot.
                    if (host.equals(blocked) || host.endsWith("." + blocked)) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            // Each page start restarts the timing and shows the bar again.
            @Override public void onPageStarted(WebView view, String page, Bitmap icon) { started = SystemClock.elapsedRealtime(); progress.setVisibility(View.VISIBLE); }
            @Override public void onPageFinished(WebView view, String page) {
                // Pages off host, and loads already marked failed, keep their current progress
                // state and get no injected style.
                if (!trusted(Uri.parse(page)) || failed) return;
                progress.setVisibility(View.GONE);
                // The script reuses one style element found by its id, so repeated finishes
                // replace its text instead of adding elements; JSONObject.quote turns the CSS into
                // an escaped JavaScript string literal.
                view.evaluateJavascript("(()=>{let style=document.getElementById('borough-native');if(!style){style=document.createElement('style');style.id='borough-native';document.head.appendChild(style)}style.textContent=" + JSONObject.quote(NativePageStyles.forPath(Uri.parse(page).getPath())) + ";})()", null);
                Log.i("BoroughPerformance", "Page ready: " + Uri.parse(page).getPath() + " in " + (SystemClock.elapsedRealtime() - started) + "ms");
                // Writes cookies to storage so those set by the page persist if the process is
                // killed.
                CookieManager.getInstance().flush();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; broken subresources are ignored.
                if (request.isForMainFrame()) showFailure("Check your connection and try again.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // A main-frame status of 400 or more, such as 404 or 503, replaces the page with
                // the retry panel.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showFailure("The game could not load. Please try again.");
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled and never proceeded past.
                handler.cancel(); showFailure("A secure connection could not be established.");
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app running after the renderer dies. The dead view must
                // be removed and destroyed and web set to null, and the retry button later
                // rebuilds it through load.
                stage.removeView(view); view.destroy(); web = null; exitFullscreen(); showFailure("The game paused to free up memory. Reload when you are ready."); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second request while an element is already full screen is refused at once by
                // reporting it hidden.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view; fullscreenCallback = callback;
                stage.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); toolbar.setVisibility(View.GONE); progress.setVisibility(View.GONE);
                // System bars are hidden only on Android 11 and later, and a swipe shows them
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
                }
            }
            @Override public void onHideCustomView() { exitFullscreen(); }
            // Every web permission request is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
    }

    /**
     * Clears stage, which also removes any retry panel, then reuses or recreates the WebView. It
     * resets failed so onPageFinished acts again and restarts timing, then calls
     * writePreferencesToWeb before loading the launch URL.
     */
    private void load() { failed = false; stage.removeAllViews(); if (web == null) createWeb(); else stage.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); writePreferencesToWeb(); progress.setVisibility(View.VISIBLE); started = SystemClock.elapsedRealtime(); web.loadUrl(url); }

    private void showFailure(String message) {
        // The WebView is hidden rather than removed, and the panel is stacked on top of it inside
        // stage.
        failed = true; progress.setVisibility(View.GONE); if (web != null) web.setVisibility(View.GONE);
        LinearLayout box = column(); box.setGravity(Gravity.CENTER); box.setPadding(dp(28),dp(28),dp(28),dp(28)); box.setBackgroundColor(paper);
        TextView line = text(tr(message), 18, ink); line.setGravity(Gravity.CENTER); spaced(box, line, 24);
        // Retry destroys the current WebView outright, so load builds a fresh one instead of
        // reusing the hidden view.
        spaced(box, button("Retry", () -> { if (web != null) { stage.removeView(web); web.destroy(); web = null; } load(); }), 12);
        box.addView(button("Back to games", this::finish));
        stage.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void exitFullscreen() {
        if (fullscreen == null) return;
        // The view is detached and the field cleared before the callback runs, so a callback that
        // reenters exitFullscreen returns at the null check.
        stage.removeView(fullscreen); fullscreen = null; toolbar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        if (fullscreenCallback != null) { fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
    }
    private void back() {
        // Back first leaves full screen, then walks the WebView history, and closes the screen
        // only when neither applies.
        if (fullscreen != null) exitFullscreen();
        else if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }
    /**
     * On Android 13 and later the registered dispatcher callback handles back, so this defers to
     * the default.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) back(); else super.onBackPressed(); }
    /**
     * Pauses the page while the screen is in the background and writes cookies to storage.
     */
    @Override protected void onPause() { if (web != null) { web.onPause(); CookieManager.getInstance().flush(); } super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * State is saved only while a WebView exists; after a renderer crash nothing is saved and
     * onCreate loads the page fresh.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (web != null) web.saveState(outState); }
    @Override protected void onDestroy() {
        exitFullscreen();
        // Before destroying the WebView, loading is stopped and both clients are detached, with a
        // plain view client put in place, so no callback touches this activity's views afterwards.
        if (web != null) { stage.removeView(web); web.stopLoading(); web.setWebChromeClient(null); web.setWebViewClient(new WebViewClient()); web.destroy(); web = null; }
        super.onDestroy();
    }
}
