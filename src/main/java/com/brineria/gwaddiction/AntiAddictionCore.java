/*
 * Keeps the singleton state for an anti-addiction flow: the current user, a login flag, a
 * foreign-region switch, a cached server time, and the activity and callback handed over in init.
 * init must run before login, logout or the UI helpers, because those read m_Activity. login
 * restores the last saved token through UserService. It sends accounts with a type below 4 to
 * HttpService for verification, then saves the result, shows a limit dialog and may start
 * CountTimeService; type 4 is accepted from local data. checkPayLimit asks the server before a
 * payment and turns its restrictType into a pass, a tip dialog or a failure, while getCallBack
 * routes results through a main-looper Handler to the callback.
 */
package com.brineria.gwaddiction;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brineria.gameworks_payment_java.ChannelHelper;
import com.brineria.gwaddiction.entity.ISrvCheckPayListener;
import com.brineria.gwaddiction.entity.ISrvLoginListener;
import com.brineria.gwaddiction.entity.ISrvMessageListener;
import com.brineria.gwaddiction.entity.LoginResponseData;
import com.brineria.gwaddiction.entity.PayLimitResponseData;
import com.brineria.gwaddiction.entity.UserData;
import com.brineria.gwaddiction.services.CountTimeService;
import com.brineria.gwaddiction.services.HttpService;
import com.brineria.gwaddiction.services.UserService;
import com.brineria.gwaddiction.view.LimitTipDialog;
import com.brineria.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.brineria.gwjniutils.gwcoreutils.ui.CircleProgressDialog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实现防沉迷SDK逻辑
 */
public class AntiAddictionCore {

    /**
     * Thread pool of four threads, created lazily by init or by the first executeInBackground
     * call, whichever comes first.
     */
    private ExecutorService executorService;
    /**
     * Set by init; logout returns at once while this is false, so nothing is stopped or saved
     * before init.
     */
    private boolean inited = false;
    /**
     * Account held in memory; null before login, after logout, and after setUser rejects a token
     * or type.
     */
    private UserData currentUser;
    /**
     * Set only after a server-verified login and cleared by logout.
     */
    private boolean hasLogin = false;
    private boolean isForeign = false;//针对外国国家或地区，不做任何防沉迷处理


    /**
     * Turning foreign mode on stops the countdown at once; turning it off does not restart it,
     * which only happens on the next verified login with restrictType 2.
     */
    public void setForeign(boolean isForeign) {
        this.isForeign = isForeign;
        if(isForeign) {
            CountTimeService.stop();
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final AntiAddictionCore INSTANCE = new AntiAddictionCore();
    }

    public static final AntiAddictionCore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AntiAddictionCore() {
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
     * through getCallBack. Only what == 500 is forwarded; other codes are dropped, and msg.obj is
     * expected to be non-null since toString is called on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 500:
                    if(protectCallBack != null) {
                        protectCallBack.onAntiAddictionResult(500, msg.obj.toString());
                    }
                    break;
            }
        }
    };

    private AntiAddictionKit.AntiAddictionCallback protectCallBack;
    private Activity m_Activity = null;
    /**
     * Server time in seconds; 0 means not yet synced, and getServerTime then fills it from the
     * device clock.
     */
    private long m_SrvTime = 0;

    /**
     * Stores the activity later used for dialogs, UserService storage and getBundleID. Calling it
     * again replaces the callback and activity but keeps an existing thread pool.
     */
    void init(final Activity activity, AntiAddictionKit.AntiAddictionCallback callback) {
        Log.d("AntiAddictionKit", "AntiAddictionCore initialized");
        protectCallBack = callback;
        inited = true;

        if(executorService == null) {
            executorService = Executors.newFixedThreadPool(4);
        }
        m_Activity = activity;
        AntiAddictionPlatform.setActivity(activity);
    }

    public void syncServerTime(long serverTime) {

        // Zero or a negative value falls back to the device clock, converted from milliseconds to
        // seconds; a clock reading of 5,999 ms stores 5.
        if(serverTime <= 0) {
            m_SrvTime = new Date().getTime() / 1000;
        } else {
            m_SrvTime = serverTime;
        }
    }

    /**
     * Fills the cache lazily and never advances it, so the value is the time of the last sync, not
     * the current time.
     */
    public long getServerTime() {
        if(m_SrvTime <= 0) {
            m_SrvTime = new Date().getTime()/1000;
        }

        return m_SrvTime;
    }

    /**
     * Shows the real-name registration dialog when no usable saved user exists. Confirming marks
     * the current user's token as current, saves it and runs login again; declining calls
     * GWApkUtils.execApplicationQuit. Any user still in memory is logged out first, so their data
     * is saved before the prompt.
     */
    private void firstRegister(final ISrvLoginListener loginListener) {
        if(currentUser != null) {
            logout();
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final String title =CommonConfig.getInstance().getMentionTitle2();
                final String confirmMessage = CommonConfig.getInstance().getUnidentifyMessage();

                // Closes any open tip so that only the registration dialog remains.
                LimitTipDialog.forceClose();
                LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.REAL_NAME_REGISTER, 1, title,
                        confirmMessage, new LimitTipDialog.OnLimitDialogListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                final UserData userData = getCurrentUser();
                                UserService.setCurrentToken(m_Activity , userData.getUserToken());
                                saveUserInfo();
                                login(loginListener);
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                GWApkUtils.execApplicationQuit();
                            }
                        });
            }
        });
    }

    /**
     * Entry point for each login attempt and for every retry from a dialog, so it first clears
     * dialogs and the countdown popup left by an earlier state.
     */
    public void login(final ISrvLoginListener loginListener)
    {
        LimitTipDialog.forceClose();
        AntiAddictionPlatform.dismissCountTimePopByLoginStateChange();

        // Foreign mode skips every check and reports a fixed token with type 4 and age 18, without
        // reading or writing stored users.
        if(isForeign)
        {
            if(loginListener != null)
            {
                LoginResponseData loginData = new LoginResponseData("deadbeef000000001003c94838550477", true,
                        4, 18, 0);
                loginListener.onResponse(loginData);
            }
            return;

        }

        final Activity activity = m_Activity;

        // The previous user is saved and cleared before the latest token is read, so the lookup
        // below sees what logout just persisted.
        if(currentUser != null) {
            logout();
        }

        // No valid latest token means no earlier login on this device, so registration is shown
        // instead.
        final String lastestToken = UserService.getLastestToken(activity);
        if(!UserService.validateToken(lastestToken)) {
            //首次登录
            firstRegister(loginListener);
            return;
        }

        final UserData lastUser = UserService.getUserData(activity, lastestToken);
        // A missing saved user, one with an invalid token, or one with type 0 is treated as
        // unregistered.
        if(lastUser == null || !UserService.validateToken(lastUser.getUserToken()) || lastUser.getAccountType() == 0) {
            firstRegister(loginListener);
            return;
        }

        int accountType = lastUser.getAccountType();
        //非成人账户，向服务器验证
        if(accountType < 4) {
            // The progress dialog is built on the calling thread but shown on the UI thread.
            final CircleProgressDialog progressDialog = new CircleProgressDialog(activity).setTitle("正在检查账户信息");
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                    progressDialog.setProgress(100, true);
                }
            });

            // The first listener receives the verdict; the second receives config maps that are
            // merged into CommonConfig.
            HttpService.postHttpLogin(lastUser.getUserToken(), getBundleID() , new ISrvLoginListener() {

                @Override
                public void onResponse(final LoginResponseData responseData) {
                    // Dialog and user updates are moved onto the UI thread; runOnUiThread runs the
                    // task at once if already there.
                    AntiAddictionCore.this.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // On success the server's type and age replace the stored ones, and
                            // its time becomes the base for the countdown.
                            if(responseData != null && responseData.isIsok()) {
                                resetUserInfo(lastUser.getUserToken(), responseData.getAccountType(), responseData.getAge());
                                //校正服务器校时， 统一使用服务器时间
                                syncServerTime(responseData.getSrvTime());
                                final UserData userData = getCurrentUser();
                                saveUserInfo();
                                // If resetUserInfo left no user, because setUser rejected the
                                // token or a type outside 0 to 4, the whole login is run again.
                                if(userData == null) {
                                    login(loginListener);
                                    return;
                                }
                                hasLogin = true;

                                UserService.setCurrentToken(m_Activity, lastUser.getUserToken());

                                LimitTipDialog.forceClose();
                                // Shows the restriction tip first; startCountDown then starts the
                                // timer only for restrictType 2.
                                showLoginMessage(responseData.getAccountType(),
                                        responseData.getAge(), responseData.getRestrictType());
                                startCountDown(responseData.getRestrictType());
                                if(loginListener != null) {
                                    loginListener.onResponse(responseData);
                                }
                            } else {
                                // A null response or one without isok offers a retry that reruns
                                // login, or a quit through GWApkUtils.
                                final String tip = "温馨提示";
                                final String message = "无法验证实名信息";
                                LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.LOGIN_RETRY, 1, tip, message, new LimitTipDialog.OnLimitDialogListener() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        login(loginListener);
                                    }

                                    @Override
                                    public void onNegativeButtonClicked() {
                                        AntiAddictionCore.this.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GWApkUtils.execApplicationQuit();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onFail(String error) {
                    AntiAddictionCore.this.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            final String tip = "温馨提示";
                            final String message = "无法连接至账户服务器";
                            LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.LOGIN_RETRY, 1, tip, message, new LimitTipDialog.OnLimitDialogListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    login(loginListener);
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                    AntiAddictionCore.this.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GWApkUtils.execApplicationQuit();
                                        }
                                    });
                                }
                            });

                        }
                    });
                }
            }, new ISrvMessageListener() {
                @Override
                public void onUpdate(Map<String, String> data) {
                    CommonConfig.getInstance().updateFromMaps(data);
                }
            });

        } else {
            //成人账户
            resetUserInfo(lastUser.getUserToken(), 4, lastUser.getAge());
            // Type 4 is accepted from local data. The countdown is stopped, and the listener gets
            // a success with type 4 and age 18 whatever age is stored; hasLogin is left unchanged
            // on this path.
            CountTimeService.stop();
            if(loginListener != null) {
                loginListener.onResponse(new LoginResponseData(lastUser.getUserToken(),true, 4,18, 0));
            }
        }
    }

    /**
     * Runs the timer only for users below type 4 with restrictType 2, starting from getServerTime,
     * which login has just synced. currentUser must be non-null; login calls this only after
     * getCurrentUser returned a user.
     */
    private void startCountDown(int restrictType) {
        //未成年启动计时器
        if(currentUser.getAccountType() < 4) {
            if(restrictType == 2) {
                CountTimeService.start(getServerTime());
            }
        }
    }

    /**
     * Type 4 shows nothing. For lower types, 0 or below asks for real-name registration,
     * restrictType 1 shows the deny-login text, and any other restrictType shows the mention text
     * followed by the strict-login text. For example, type 2 with restrictType 2 gives TIME_LIMIT
     * with both texts; the dialog gets restrictType and no listener.
     */
    private void showLoginMessage(int accountType, int age, int restrictType) {
        if(accountType == 4) {
            return;
        }

        final String title = CommonConfig.getInstance().getMentionTitle2();
        LimitTipDialog.e_DialogType reason = LimitTipDialog.e_DialogType.DEFAULT;
        if(accountType < 4) {
            String message;
            if (accountType <= 0) {
                //未认证
                reason = LimitTipDialog.e_DialogType.REAL_NAME_REGISTER;
                message = CommonConfig.getInstance().getUnidentifyMessage();
            } else if (restrictType == 1) {
                reason = LimitTipDialog.e_DialogType.TIME_LIMIT;
                message = CommonConfig.getInstance().getDenyLoginMessage();
            } else {
                reason = LimitTipDialog.e_DialogType.TIME_LIMIT;
                message = CommonConfig.getInstance().getMentionMessage() + CommonConfig.getInstance().getStrictLoginMessage();
            }
            LimitTipDialog.showLimitTipDialog(reason, restrictType, title, message, null);
        }
    }

    /**
     * 通用支付前检查
     */
    public void checkPayLimit(final int amount, final ISrvCheckPayListener listener) {
        // Foreign mode allows every payment at once with restrictType 0.
        if(isForeign) {
            if(listener != null) {
                listener.onResponse( new PayLimitResponseData(0));
            }
            return;
        }
        // Without a user, the payment fails without contacting the server.
        if(getCurrentUser() == null) {
            if(listener != null) {
                listener.onFail("账户信息查询失败， 无法进行支付");
            }
            return;
        }

        // Type 4 users are allowed locally with restrictType 0.
        if(getCurrentUser().getAccountType() == 4) {
            if(listener != null) {
                listener.onResponse( new PayLimitResponseData(0));
            }
            return;
        }

        // The server decides by token, amount and bundle id; its restrictType picks among the
        // cases below.
        HttpService.postCheckPayment(getCurrentUser().getUserToken(), amount , getBundleID(), new ISrvCheckPayListener() {
            @Override
            public void onResponse(final PayLimitResponseData data) {
                final int age = AntiAddictionCore.this.getCurrentUser().getAge();
                final int restrictType = data.getRestrictType();

                // restrictType 0 allows the payment and passes the server data on unchanged.
                if(restrictType == 0) {
                    //允许支付
                    if(listener != null) {
                        listener.onResponse(data);
                    }
                    return;
                }

                // restrictType 3 shows all three age-tier texts, and either button calls
                // onResponse with restrictType 3, not onFail.
                if(restrictType == 3) {
                    String title = CommonConfig.getInstance().getMentionTitle2();
                    final String message = CommonConfig.getInstance().getMentionMessage() + "\n" +
                            CommonConfig.getInstance().getPayLimitDay8() + "\n" + CommonConfig.getInstance().getPayLimitDay15() + "\n" +
                            CommonConfig.getInstance().getPayLimitDay17();
                    LimitTipDialog.forceClose();
                    LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.DEFAULT, 2, title , message, new LimitTipDialog.OnLimitDialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            if(listener != null) {
                                listener.onResponse(new PayLimitResponseData(restrictType));
                            }
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            if(listener != null) {
                                listener.onResponse(new PayLimitResponseData(restrictType));
                            }
                        }
                    });
                    return;
                }

                String title;
                // Default text, kept when age is 18 or more; in that case the title switches to
                // getMentionTitle.
                String message = "当前游戏暂时无法充值。";
                // restrictType 1 picks the text by age tier: below 8, 8 to 15, 16 to 17. Age 12,
                // for example, gets the mention text plus getPayLimitDay15. Both buttons report
                // onFail with "restrictType:1".
                if(restrictType == 1) {
                    title = CommonConfig.getInstance().getMentionTitle2();
                    if(age < 8) {
                        message = CommonConfig.getInstance().getMentionMessage() +
                                "\n" + CommonConfig.getInstance().getPayLimitDay8();
                    } else if(age < 16) {
                        message = CommonConfig.getInstance().getMentionMessage() +
                                "\n" + CommonConfig.getInstance().getPayLimitDay15();
                    } else if(age < 18) {
                        message = CommonConfig.getInstance().getMentionMessage() +
                                "\n" + CommonConfig.getInstance().getPayLimitDay17();
                    } else {
                        title = CommonConfig.getInstance().getMentionTitle();
                    }
                    LimitTipDialog.forceClose();

                    LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.PAYMENT_LIMIT, 1 , title, message, new LimitTipDialog.OnLimitDialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            if(listener != null) {
                                listener.onFail("restrictType:" + restrictType );
                            }
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            if(listener != null) {
                                listener.onFail("restrictType:" + restrictType );
                            }
                        }
                    });
                    return;
                }

                // restrictType 2 shows the tier text without the mention prefix: getPayLimitDay8
                // below 8, then the monthly texts, so age 16 gets getPayLimitMonth17. Both buttons
                // report onFail with "restrictType:2".
                if(restrictType == 2) {
                    title = CommonConfig.getInstance().getMentionTitle2();
                    if(age < 8) {
                        message = CommonConfig.getInstance().getPayLimitDay8();
                    } else if(age < 16) {
                        message = CommonConfig.getInstance().getPayLimitMonth15();
                    } else if(age < 18) {
                        message = CommonConfig.getInstance().getPayLimitMonth17();
                    } else {
                        title = CommonConfig.getInstance().getMentionTitle();
                    }
                    LimitTipDialog.forceClose();
                    LimitTipDialog.showLimitTipDialog(LimitTipDialog.e_DialogType.PAYMENT_LIMIT, 1, title , message,
                            new LimitTipDialog.OnLimitDialogListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    if(listener != null) {
                                        listener.onFail("restrictType:" + restrictType );
                                    }
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                    if(listener != null) {
                                        listener.onFail("restrictType:" + restrictType );
                                    }
                                }
                            });
                }
            }

            @Override
            public void onFail(String error) {
                if(listener != null) {
                    listener.onFail(error);
                }
            }
        });

    }

    /**
     * Uses the activity stored by init, so it depends on init having run.
     */
    private void runOnUIThread(Runnable runnable) {
        final Activity activity = m_Activity;
        activity.runOnUiThread(runnable);
    }

    /**
     * 设置用户类型
     * @param token 用户ID， SDK唯一识别。
     * @param type 用户类型
     */
    private void setUser(String token, int type) {
        // Accepts types 0 to 4 only with a token UserService accepts; anything else clears
        // currentUser. A new user is loaded from local storage when possible, so stored fields
        // such as age are kept, and then gets the new type; an existing user changes only its type
        // and keeps its token.
        if(UserService.validateToken(token) && type >= 0 && type <= 4) {
            if(currentUser == null) {
                //查询本地信息
                Activity activity = m_Activity;
                UserData data = UserService.getUserData(activity, token);
                if(data == null) {
                    data = new UserData(token);
                }
                currentUser = data;
                currentUser.setAccountType(type);
            } else {
                currentUser.setAccountType(type);
            }

        } else {
            Log.d("AntiAddictionKit", "用户类型非法");
            currentUser = null;
        }
    }

    /**
     * 在子线程中执行代码
     */
    public void executeInBackground(Runnable runnable) {
        // Same lazy creation as in init, so background work can be queued before init.
        if(executorService == null) {
            executorService = Executors.newFixedThreadPool(4);
        }
        executorService.execute(runnable);
    }

    /**
     * Replaces the callback that mainHandler forwards code 500 to.
     */
    void setAntiAddictionCallback(AntiAddictionKit.AntiAddictionCallback callback) {
        this.protectCallBack = callback;
    }

    /**
     * 注销操作
     */
    void logout() {
        if(!inited) {
            return;
        }
        // Stopped in every mode, including foreign, before any state is cleared.
        CountTimeService.stop();//未成年登出时不需要再计时

        // Foreign users are dropped without being saved, and hasLogin is left as it is.
        if(isForeign) {
            currentUser = null;
            return;
        }

        // Saving before clearing lets the next login find this user through the latest token.
        if(currentUser != null) {
            UserService.setCurrentToken(m_Activity, currentUser.getUserToken() );
            UserService.saveUser(m_Activity , currentUser);

        }
        currentUser = null;
        hasLogin = false;
    }

    /**
     * Marks the user's token as the latest and persists the user; does nothing when there is no
     * user. The write goes through AntiAddictionPlatform's activity.
     */
    public void saveUserInfo() {
        if(getCurrentUser() != null) {
            final String token = currentUser.getUserToken();
            UserService.setCurrentToken(m_Activity, token);
            UserService.saveUser(AntiAddictionPlatform.getActivity(), getCurrentUser());
        }

    }

    /**
     * Updates an existing user in place. Otherwise setUser creates one, and then only the type is
     * applied, not the age argument. The user is saved afterwards in both cases.
     */
    public void resetUserInfo(String userToken, int accountType, int age) {
        if(getCurrentUser() != null) {
            getCurrentUser().setAge(age);
            getCurrentUser().setUserToken(userToken);
            getCurrentUser().setAccountType(accountType);
        } else {
            setUser(userToken, accountType);
        }

        saveUserInfo();
    }

    public UserData getCurrentUser() {
        return currentUser;
    }

    public String getBundleID(){
        // Channel meta from ChannelHelper replaces the package name whenever it is non-null.
        String packageName = m_Activity.getPackageName();
        String channelName = ChannelHelper.GetBundleMeta(m_Activity.getApplication(),m_Activity);
        if( channelName != null){
            packageName = channelName;
        }
        return packageName;
    }

    public OnResultListener getCallBack() {
        // Each call returns a new listener that posts (what, message) to the singleton's main
        // handler, so onResult may be called from any thread; only what 500 reaches the callback.
        return new OnResultListener(){
            @Override
            public void onResult(int what, String message) {
                Message msg = AntiAddictionCore.getInstance().mainHandler.obtainMessage();
                msg.what = what;
                msg.obj = message;
                AntiAddictionCore.getInstance().mainHandler.sendMessage(msg);
            }
        };
    }
}
