/*
 * Shows a display page in an AdvancedWebView, loading the fixed base address with a code from
 * shared preferences appended, and switches between the page, a bundled loader animation and an
 * offline panel depending on connectivity. LoadPage is the single load path; it is called at view
 * creation, by the refresh button, by a broadcast carrying this fragment's own action string, and
 * by ScheAsync. Touches and clicks on almost every surface toggle the end-side drawer held in
 * MainActivity's static fields, and the back key needs two presses within two seconds to leave.
 * Receivers, the 20-second handler loop and the logcat process are started in onCreateView and
 * released in onDestroy.
 */
package com.brirotor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirotor.view.CheckInternetConection;
import com.brirotor.view.HomePageBottomCallback;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;

public class HomeFragment extends Fragment implements AdvancedWebView.Listener {

    /**
     * Set in onAttach from the host activity; used only to hand a confirmed back press to the
     * host.
     */
    public HomePageBottomCallback callback;
    /**
     * LoadPage appends the stored code to this base, so a code of "abc" loads the base followed
     * directly by "abc".
     */
    public static final String EXTRA_URL = "https://display.taggbox.com/";
    /**
     * Read once in onCreateView; when nothing is stored it stays empty and the bare base address
     * is loaded.
     */
    String code = "";
    SharedPreferences sharedpreferences;
    AdvancedWebView myWebview;
    LinearLayout llback;
    WebView webviewLoader;
    /**
     * True only during the two-second window after a first back press, while llback is shown.
     */
    boolean mBackpress = false;
    RelativeLayout rlInternet, rlwebview, rlMainwebview;
    Button btnRefresh;
    private BroadcastReceiver receiver;
    /**
     * Set by start; the runnable reschedules itself only while this is true.
     */
    private boolean started = false;
    private Handler handler = new Handler();
    /**
     * Each run requests a garbage collection and calls start again, so the loop repeats every 20
     * seconds until onDestroy removes the callback.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started) {
                Runtime.getRuntime().gc();
                start();//reschedule the handler
            }
        }
    };
    private JsHandler _jsHandler;
    /**
     * Kept so onDestroy can end the logcat capture; stays null if starting it failed.
     */
    private Process logcatProcess;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement HomePageBottomCallback; any other host fails here, when the
            // fragment is attached.
            callback = (HomePageBottomCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomePageBottomCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        // The flag is added to the activity's window, so the screen stays on for as long as that
        // window shows, not only this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myWebview = view.findViewById(R.id.webview);
        webviewLoader = view.findViewById(R.id.webviewLoader);
        llback = view.findViewById(R.id.llback);
        rlInternet = view.findViewById(R.id.rlInternet);
        rlMainwebview = view.findViewById(R.id.rlMainWebview);
        rlwebview = view.findViewById(R.id.rlWebview);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        _jsHandler = new JsHandler(getActivity(), myWebview);
        // Exposes the handler to page scripts under the name JsHandler; only its
        // @JavascriptInterface methods are callable from the page.
        myWebview.addJavascriptInterface(_jsHandler, "JsHandler");
        // Both panels start hidden; LoadPage decides which one to show.
        rlInternet.setVisibility(View.GONE);
        rlwebview.setVisibility(View.GONE);

        // on touch devices the refresh button must not grab focus
        if (!appUtils.isAndroidTv(getActivity()) && !appUtils.isFireTv(getActivity())) {
            btnRefresh.clearFocus();
            btnRefresh.setFocusable(false);
            btnRefresh.setFocusableInTouchMode(false);
        }

        Button btn = view.findViewById(R.id.btn);
        sharedpreferences = getActivity().getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
        // An empty code means the base address is loaded with nothing appended.
        code = sharedpreferences.getString("code", "");

        LoadPage();
        // Returning false leaves the event unconsumed, so the WebView still handles the touch
        // after the drawer is toggled.
        myWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opendrawer();
                return false;
            }
        });

        mNetworkReceiver = new NetworkChangeReceiver();
        // Registered only on API 23 and above; unregisterNetworkChanges copes with the case where
        // nothing was registered.
        registerNetworkBroadcastForNougat();
        Runtime.getRuntime().gc();

        myWebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendrawer();
            }
        });
        rlMainwebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendrawer();
            }
        });
        rlwebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendrawer();
            }
        });
        rlInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendrawer();
            }
        });
        myWebview.setBackgroundColor(Color.TRANSPARENT);
        webviewLoader.setBackgroundColor(Color.TRANSPARENT);

        rlMainwebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opendrawer();
                return false;
            }
        });
        rlwebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opendrawer();
                return false;
            }
        });
        // Reloads only when connected; otherwise the offline panel replaces the page panel so the
        // button stays reachable.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckInternetConection.isConnectingToInternet(getActivity())) {
                    LoadPage();
                } else {
                    rlwebview.setVisibility(View.GONE);
                    rlInternet.setVisibility(View.VISIBLE);
                }
            }
        });
        rlInternet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opendrawer();
                return false;
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendrawer();
            }
        });

        // Any broadcast with this action reloads the page; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("com.brirotor.HomeFragment");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoadPage();
            }
        };
        getActivity().registerReceiver(receiver, filter);

        // Logcat capture and the 20-second loop both start only after the view is built, and both
        // are stopped in onDestroy.
        SendLoagcatMail();
        start();
        return view.getRootView();

    }
    /**
     * Posts the runnable 20000 ms ahead; since the runnable calls start again, there is one
     * pending post at a time as long as start is only called from onCreateView and the runnable.
     */
    private void start() {
        started = true;
        handler.postDelayed(runnable, 20000);//20sec
    }
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Both branches register the same CONNECTIVITY_ACTION filter, so the result is the same on any
     * API 23+ device; below that nothing is registered.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().registerReceiver(mNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
    protected void unregisterNetworkChanges() {
        try {
            // Unregistering a receiver that was never registered, as on pre-M devices, throws
            // IllegalArgumentException, which is caught here.
            getActivity().unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the end-side drawer and moves focus with it: to MainActivity.refresh when opening
     * and back to MainActivity.container when closing, so D-pad navigation lands on what is
     * visible.
     */
    private void opendrawer() {
        if (MainActivity.drawer_layout.isDrawerOpen(Gravity.END)) {
            MainActivity.drawer_layout.closeDrawer(Gravity.END);
            MainActivity.container.requestFocus();
        } else {
            MainActivity.drawer_layout.openDrawer(Gravity.END);
            MainActivity.refresh.requestFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backpress(view);
    }

    /**
     * Double-press exit: the first BACK release at 0 s shows llback and arms mBackpress, with a
     * reset posted for 2 s; a second release at 1 s calls callback.onBackPress, while one at 3 s
     * is treated as a first press again.
     */
    private void backpress(View view) {
        // The root view must be focusable and focused, or it never receives key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {

                    // An open drawer takes priority: BACK closes it without arming the exit
                    // window.
                    if (MainActivity.drawer_layout.isDrawerOpen(Gravity.END)) {
                        MainActivity.drawer_layout.closeDrawer(Gravity.END);
                        MainActivity.container.requestFocus();
                        return true;
                    }

                    if (mBackpress) {
                        mBackpress = false;
                        llback.setVisibility(View.GONE);
                        callback.onBackPress();
                        return true;
                    } else {
                        // A reset posted by an earlier press still fires after an exit and simply
                        // clears the flag again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBackpress = false;
                                llback.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                    mBackpress = true;
                    llback.setVisibility(View.VISIBLE);
                    return true; // Pretend we handled it
                }
                // Only the BACK release is consumed; every other key event passes on.
                return false;
            }
        });

    }

    @SuppressLint("NewApi")
    public void LoadingUrl() {
        LoadPage();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Logs the starting address and calls loadUrl for it on myWebview.
        Log.e("@@url", url);
        myWebview.loadUrl(url);
    }

    @Override
    public void onPageFinished(String url) {
        webviewLoader.setVisibility(View.GONE);
        rlInternet.setVisibility(View.GONE);
        rlwebview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any load error replaces the content with the bundled connection page.
        myWebview.loadUrl("file:///android_asset/Connection/index.html");
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Order matters: the loader is shown and settings applied before loading, and the
     * WebViewClient is installed afterwards; every call installs a new client that replaces the
     * previous one.
     */
    private void LoadPage() {
        String baseUrl = EXTRA_URL + code;
        Log.e("@@baseUrl", baseUrl);
        // The loader stays visible until onPageFinished hides it.
        webviewLoader.setVisibility(View.VISIBLE);
        WebviewSetting(myWebview);
        if (CheckInternetConection.isConnectingToInternet(getActivity())) {
            webviewLoader.getSettings().setJavaScriptEnabled(true);
            webviewLoader.loadUrl("file:///android_asset/taggboxloader/dist/index.html");
            myWebview.loadUrl(baseUrl);
            rlwebview.setVisibility(View.VISIBLE);
            rlInternet.setVisibility(View.GONE);
        } else {
            rlwebview.setVisibility(View.GONE);
            rlInternet.setVisibility(View.VISIBLE);
        }

        myWebview.setWebViewClient(new WebViewClient() {

            // Defers to the default handling, which cancels the load.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("@@url1", url);
                super.onPageStarted(view, url, favicon);
            }

            // Every navigation is intercepted and returns true: when online the URL is reloaded in
            // this same view with fresh settings; when offline it is dropped and the offline panel
            // shown.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (CheckInternetConection.isConnectingToInternet(getActivity())) {
                    Log.e("@@@@url", url);
                    WebviewSetting(view);
                    view.loadUrl(url);
                    rlwebview.setVisibility(View.VISIBLE);
                    rlInternet.setVisibility(View.GONE);
                } else {
                    rlwebview.setVisibility(View.GONE);
                    rlInternet.setVisibility(View.VISIBLE);
                }
                return true;
            }

            // Hides the loader and offline panel once any page, including the bundled error page,
            // finishes loading.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                webviewLoader.setVisibility(View.GONE);
                rlInternet.setVisibility(View.GONE);
                rlwebview.setVisibility(View.VISIBLE);

                Log.e("@@url11", url);
            }

            // Uses the older error callback; after default handling the bundled connection page is
            // shown instead.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                myWebview.loadUrl("file:///android_asset/Connection/index.html");
            }
        });
        myWebview.getSettings().setJavaScriptEnabled(true);

    }

    /**
     * Later calls override earlier ones: the plugin state ends as ON_DEMAND, and multiple windows
     * is set twice with the same value.
     */
    private void WebviewSetting(final WebView webview) {
        webview.setWebChromeClient(new WebChromeClientCustomPoster());
        webview.getSettings().setAllowContentAccess(true);
        // File URLs may not read other file or universal origins, while general file and content
        // access stays on.
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A static setting, so remote debugging is enabled for every WebView in the process, and
        // only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setAllowFileAccess(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Lets media start without a user tap.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available from API 21; earlier versions keep the WebView default.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer from KitKat on; older versions fall back to a software layer.
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webview.getSettings().setLoadsImagesAutomatically(true);
        // Replaces the default user agent for every request from this view.
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 4 Build/KRT16H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
    }

     /**
      * Chrome client whose video poster is a blank 10x10 bitmap, so video elements show nothing
      * before playback instead of the default poster.
      */
     private class WebChromeClientCustomPoster extends WebChromeClient
            implements MediaPlayer.OnCompletionListener {

         @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releases the player it was given once playback completes.
            mp.release();
        }
    }

    /**
     * The background step only posts LoadPage to the main looper, because LoadPage touches views;
     * the returned "Executed" is ignored by onPostExecute.
     */
    private class ScheAsync extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LoadPage();
                }
            };
            mainHandler.post(myRunnable);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Starts a logcat process writing to logcat.txt in the app's private files directory; it runs
     * until onDestroy destroys it, and on IOException the trace is printed and logcatProcess stays
     * null.
     */
    public void SendLoagcatMail() {
        File output = new File(getActivity().getFilesDir(), "logcat.txt");
        try {
            logcatProcess = Runtime.getRuntime().exec("logcat -f " + output.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView teardown and receiver unregistration share one try, so an
     * IllegalArgumentException there skips the remaining steps in it; network unregistration and
     * the logcat shutdown still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            myWebview.clearCache(true);
            myWebview.clearHistory();
            myWebview.onPause();
            myWebview.removeAllViews();
            myWebview.destroyDrawingCache();
            // pauseTimers acts on all WebViews in the process, not only this one.
            myWebview.pauseTimers();
            myWebview = null;
            // Removing the pending post stops the 20-second loop.
            handler.removeCallbacks(runnable);
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        unregisterNetworkChanges();
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the WebView.
        myWebview.onResume();
    }

}
