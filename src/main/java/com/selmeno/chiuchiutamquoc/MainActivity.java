/*
 * Hosts an Egret native game in a full-screen activity and connects it to an account, payment and
 * analytics SDK. onCreate sets up the native player, letterboxes it to a 640:1136 frame with
 * background strips, lays a splash image on top and starts the SDK. The game talks to Java through
 * underscore-separated string messages handled in setCallFun, and Java answers through
 * callExternalInterface on "javaNativeFun". The token field ties login, back-key and logout
 * handling together: while it is null those paths start an SDK login, and once set they pass it to
 * the game.
 */
package com.selmeno.chiuchiutamquoc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.zsdk.LibListener;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    private boolean hasInit = false;
    private boolean isTest;

    /**
     * Set in initSdk and subtracted from the current time in onDestroy to report the session
     * length in milliseconds.
     */
    private long startSession = 0;
    private Library librarySDK;
    public long userId;
    /**
     * Holds the account ID from onLoginSuccessful, not the access token; null means no user is
     * logged in.
     */
    public String token;
    private ActionBar.LayoutParams params1;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        // Either failure returns early, before the layout and SDK are set up, so librarySDK stays
        // null.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        setExternalInterfaces();


        if (!nativeAndroid.initialize("http://tool.egret-labs.org/Weiduan/game/index.html")) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        float widthPiexls = w * 1.0f;
        float heightPiexls = h * 1.0f;

        boolean flag = false;

        int padding = -1;
        // Compares the screen ratio with 640/1136 (about 0.563). For 1200x1920 (0.625) it is wide:
        // h1 = 1920*640/1136 = 1081, padding = (1200-1081)/2 = 59 px per side. For 1080x1920
        // (0.5625) it is tall: w1 = 1080*1136/640 = 1917, padding = (1920-1917)/2 = 1 px top and
        // bottom.
        if (widthPiexls / heightPiexls > 640.0f / 1136.0f) {//宽屏
            float h1 = heightPiexls * 640.0f / 1136.0f;
            padding = (w - (int) h1) / 2;
            Log.d("宽屏 padding::", padding + "10");
            flag = true;
        } else {//长屏
            float w1 = widthPiexls * 1136.0f / 640.0f;
            padding = (h - (int) w1) / 2;
            Log.d("长屏 padding::", padding + "");
        }

        // The game view fills the parent centred; the two strips are added after it, so they draw
        // over its edges.
        RelativeLayout hlayout = new RelativeLayout(this);//一个父类
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        hlayout.addView(nativeAndroid.getRootFrameLayout(), lparams); //添加游戏view

        // 宽屏时左右两侧、长屏时上下两侧填充背景
        View left = new View(this);
        // flag picks side strips (bgl, bgr) on wide screens and top and bottom strips (bgt, bgb)
        // on tall ones, each padding pixels thick.
        left.setBackgroundResource(flag ? R.drawable.bgl : R.drawable.bgt);
        if (flag) {
            lparams = new RelativeLayout.LayoutParams(
                    padding, RelativeLayout.LayoutParams.MATCH_PARENT);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, padding);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        hlayout.addView(left, lparams);

        View right = new View(this);
        right.setBackgroundResource(flag ? R.drawable.bgr : R.drawable.bgb);
        if (flag) {
            lparams = new RelativeLayout.LayoutParams(
                    padding, RelativeLayout.LayoutParams.MATCH_PARENT);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, padding);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        hlayout.addView(right, lparams);

        setContentView(hlayout);
        params1 = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.FILL;
        // The splash image covers the game until the game sends "login", which hides it through
        // gameStartEnd.
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.sanguobg);
        addContentView(image, params1);

        // initSdk assigns librarySDK before setCallFun registers handlers that call it.
        initSdk();
        setCallFun();
        //保持屏幕常亮
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }

    private void setCallFun() {
        nativeAndroid.setExternalInterface("getNativeFun", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The command is token 0 and its arguments follow by position, so "createRole_A_B"
                // passes A and B; each command needs as many fields as it reads, or indexing
                // throws.
                String[] msg = message.split("_");
                Log.d("js消息::", "" + message);
                if (msg[0].equals("login")) {
                    // Hides the splash, then either resends the stored token or starts an SDK
                    // login.
                    gameStartEnd();
                    Log.d("js请求开始登陆::", "" + message);
                    sdkLogin();
                } else if (msg[0].equals("loginWithServerId")) {
                    Log.d("登陆::", "" + message);
                    // Expects four fields after the command, passed in order to setUserConfig.
                    librarySDK.setUserConfig(msg[1], msg[2], msg[3], msg[4]);
                } else if (msg[0].equals("startGame")) {
                    Log.d("开始游戏::", "" + message);
                } else if (msg[0].equals("createRole")) {/*创角*/
                    Log.d("创角::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackCreateCharactor(MainActivity.this, msg[1], msg[2]);
                } else if (msg[0].equals("loadStart")) {/*开始加载游戏*/
                    Log.d("开始加载游戏::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackDownloadResourceStarted(MainActivity.this);
                } else if (msg[0].equals("loadPro")) {/*加载进度*/
                    Log.d("加载进度::", "" + message);
                    if (msg[1].equals("10")) {

                    }
                } else if (msg[0].equals("loadComplete")) {/*游戏加载完成*/
                    Log.d("游戏加载完成::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackDownloadResourceFinished(MainActivity.this);
                } else if (msg[0].equals("startGuide")) {/*开始新手引导*/
                    Log.d("开始新手引导::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackStartTutorial(MainActivity.this);
                } else if (msg[0].equals("achievedLevel")) {/*升级*/
                    Log.d("升级::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackReachALevel(MainActivity.this, msg[1], msg[2], msg[3]);
                } else if (msg[0].equals("pay")) {/*充值*/
                    Log.d("充值::", "" + message);
                    librarySDK.payment();
                } else if (msg[0].equals("FinishTutorial")) {
                    Log.d("完成新手引导::", "" + message);
                    LibraryAppsFlyerUtil.getInstance().trackFinishTutorial(MainActivity.this);
                } else if (msg[0].equals("askRateApp")) {

                } else if (msg[0].equals("customevent")) {/*自定义事件*/

                    String str = "";
                    // Rejoins the remaining tokens with underscores, so "customevent_a_b" logs
                    // "a_b"; split drops trailing empty tokens, so a trailing underscore is not
                    // kept.
                    for (int i = 1; i < msg.length; i++) {
                        str += (i == 1 ? "" : "_") + msg[i];
                    }
                    Log.d("自定义事件::", "" + str);
                } else if (msg[0].equals("onBackPressedFail")) {
                    // Calling onDestroy here reports the session and ends the whole process
                    // through System.exit.
                    onDestroy();
                } else if (msg[0].equals("relogin")) {

                } else if (msg[0].equals("loginPf1")) {

                } else if (msg[0].equals("exitGame")) {

                    onDestroy();
                } else if (msg[0].equals("loginPf")) {/*登陆*/
                    sdkLogin();
                } else if (msg[0].equals("onBackPressed")) {/*退出*/
                    onBackPressed();
                } else if (msg[0].equals("dashboard")) {

                } else if (msg[0].equals("share")) {

                } else if (msg[0].equals("toLogOut")) {/*退出账号*/
                    Log.d("退出账号::", "");
                    // Clearing token first makes the next login or back press go to
                    // librarySDK.login() instead of resending the old ID.
                    token = null;
                    librarySDK.logout();
                }
            }
        });
    }

    public void gameStartEnd() {
        image.setVisibility(View.GONE);
    }

    /**
     * Sends the game the token and then the screen size in pixels, for example "sendTokens_123"
     * followed by "login_1080_1920"; without a token it falls back to sdkLogin, which then calls
     * librarySDK.login().
     */
    private void callJsLogin() {
        if (token != null) {

            WindowManager wm = getWindowManager();

            DisplayMetrics dm = new DisplayMetrics();

            wm.getDefaultDisplay().getMetrics(dm);

            int width = dm.widthPixels;

            int height = dm.heightPixels;

            nativeAndroid.callExternalInterface("javaNativeFun", "sendTokens_" + token);//登陆成功
            nativeAndroid.callExternalInterface("javaNativeFun", "login_" + width + "_" + height);//登陆成功
        } else {
            sdkLogin();
        }
    }

    /**
     * 初始化SDK
     */
    protected void initSdk() {
        Log.d("初始化sdk:", "开始");
        librarySDK = Library.getInstance();
        librarySDK.beforeInit(this, "YOUR_APP_KEY");
        // mOnLoginListener is registered only when the SDK reports shouldInit as true; otherwise
        // it is never attached.
        librarySDK.setOnFirstCheck(new Library.OnFirstCheck() {
            @Override
            public void onGetFirstCheck(boolean shouldInit) {
                if (shouldInit) {//初始化
                    Log.d("初始化sdk: ", "shouldInit");
                    librarySDK.setLibListener(mOnLoginListener);
                }
            }
        });
        startSession = System.currentTimeMillis();
    }

    LibListener mOnLoginListener = new LibListener() {
        @Override
        public void onLoginSuccessful(String accountID, String accessToken) {

            Log.d("登陆成功: accountID", accountID + ", accessToken: " + accessToken);//用户ID
            // Stores the account ID, not accessToken, as token; that is the value callJsLogin
            // forwards to the game.
            token = accountID;
            callJsLogin();
        }

        @Override
        public void onPaySuccessful(String orderSerial, String productId, String propsId, String propsName, String count, String extra,
                                    String price, String transactionId, String time, String sign, String accessToken, String accountId) {
            //支付结果
            Log.d("充值成功:", ", accessToken: " + token);

        }


        @Override
        public void onError(int stateCode, String msg) {
            //接口调用失败时抛出的异常数据，例如登录和支付失败都会被调用
            Log.d("登录失败:", msg);
        }

    };

    @Override
    public void onDestroy() {
        try {
            // The session report has to come before System.exit, because that call terminates the
            // process.
            long endTime = System.currentTimeMillis();
            // librarySDK is null when onCreate returned early.
            if (librarySDK != null) {
                librarySDK.endSession(endTime - startSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        System.exit(0);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        librarySDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Library.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * With a token the game is told again; without one the SDK login starts, and onLoginSuccessful
     * later calls callJsLogin.
     */
    private void sdkLogin() {
        Log.d("登陆sdk::", "");
        if (token != null) {
            callJsLogin();
        } else {
            librarySDK.login();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The native player is paused and resumed along with the activity.
        nativeAndroid.pause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back event is consumed here and never reaches the default handling; onBackPressed
        // runs once per press, on key release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        Log.d("exit::", (token == null) + "");
        // Before login the back key starts a login; after it, the game receives "onBackPressed"
        // and decides what to do.
        if (token == null) {
            sdkLogin();
        } else {
            nativeAndroid.callExternalInterface("javaNativeFun", "onBackPressed");
        }
    }

    /**
     * 设置监听消息
     */
    private void setExternalInterfaces() {
        // Echo channel: whatever the game sends on "sendToNative" comes back on "sendToJS"
        // prefixed with "Native get message: ". It is registered in onCreate before the player is
        // initialized.
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String backMessage = "Native get message: " + message;
                Log.d(TAG, backMessage);
                nativeAndroid.callExternalInterface("sendToJS", backMessage);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }
}
