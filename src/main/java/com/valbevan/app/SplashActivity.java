/*
 * Shows a full-screen image from assets for three seconds, then reads GameConf.json to pick the
 * next step. When its IsCn value is true, a stored privacy_confirm flag skips straight to the
 * game; otherwise a popup launches the game on confirm or quits the app on deny. Any other config
 * goes straight to the game. The game activity is not fixed in code but read from the
 * gameworks_jump_activity manifest metadata and loaded by reflection, and the delayed step runs on
 * a handler that onDestroy clears.
 */
package com.valbevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brineria.gameworks_adsdk.utils.FrameworkUtils;
import com.brineria.gameworks_payment_java.privacy.IPrivacyDialogEventListener;
import com.brineria.gameworks_payment_java.privacy.PrivacyPolicyPopup;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.GlobalPreferences;
import com.brineria.gwjniutils.gwcoreutils.apk.GWApkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity
{

  /**
   * Delay in milliseconds between showing the splash image and the next step.
   */
  private final int SPLASH_DISPLAY_LENGHT = 3000; // 延迟三秒
  private Handler handler;
  ImageView imgView;
  /**
   * Replaced as a whole by checkIsCn; the initial empty map is only seen before that call.
   */
  private Map<String,String> configMap = new HashMap<String, String>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_splash_launcher);

    imgView = findViewById(R.id.splashView);
    imgView.setVisibility(View.VISIBLE);
    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);


    // onCreate runs on the UI thread, so this runnable runs at once and handler is set before
    // onCreate returns, which onDestroy relies on.
    runOnUiThread(() -> {
      getImageResource("pujia8_splash2.png", imgView);
      GLog.Log("SplashActivity","Loading splash");
      // A Handler built with no arguments posts to the looper of the current thread, here the main
      // thread.
      handler = new Handler();
      handler.postDelayed(() -> {
        if(checkIsCn()){
          startPrivacyOnStartup();
        }else{
          game_StartMainActivity();
        }
      }, SPLASH_DISPLAY_LENGHT);
    });

  }

  // A splash closed before its 3 s are up opens neither the game nor the privacy popup.
  @Override protected void onDestroy() {
    // A null token removes every pending callback and message on this handler, including the
    // delayed runnable.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  // Instance state is deliberately not saved.
  @Override protected void onSaveInstanceState(Bundle outState) {
  }

  private boolean checkIsCn(){
    String config = FrameworkUtils.ReadTextFileFromAssets(this, "GameConf.json");
    configMap = FrameworkUtils.JsonMapConverter(config);
    // parseBoolean gives false for null or any text other than "true" in any case, so a missing
    // IsCn key sends the flow straight to the game.
    return Boolean.parseBoolean(configMap.get("IsCn"));
  }


  private void startPrivacyOnStartup(){
    // A stored true skips the popup; false or an absent key shows it.
    if(GlobalPreferences.getBoolean(this,"privacy_confirm",false)){
      game_StartMainActivity();
    }else {
      PrivacyPolicyPopup privacyPolicyPopup = new PrivacyPolicyPopup(this);
      privacyPolicyPopup.setTitle("个人信息保护政策");
      privacyPolicyPopup.seDenyButtonText("拒绝");

      privacyPolicyPopup.setEventListener(new IPrivacyDialogEventListener() {
        @Override
        public void onConfirm() {
          game_StartMainActivity();
        }
        @Override
        public void onDeny() {
          GWApkUtils.execApplicationQuit();
        }
      });
      privacyPolicyPopup.show();
    }
  }

  @Override protected void attachBaseContext(Context newBase) {
    // Copying the current configuration and pinning fontScale to 1.0 makes this screen ignore the
    // system font-size setting.
    Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
    configuration.fontScale = 1.0f;
    Context context = newBase.getApplicationContext().createConfigurationContext(configuration);
    super.attachBaseContext(context);
  }

  /**
   * 从assets目录中读取图片资源
   */
  public void getImageResource(String fileName, ImageView imageView) {
    try {
      AssetManager am = getAssets();

      InputStream is = null;
      try {
        is = am.open(fileName);
      } catch (IOException e) {
        // A failed open is only logged, and decoding continues with the stream still null.
        e.printStackTrace();
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
      imageView.setImageBitmap(bitmap);
      if (is != null) is.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void game_StartMainActivity() {
    try {
      Intent intent = new Intent();

      intent.setAction(Intent.ACTION_MAIN);
      // Limits the intent to this app's package; setClass below then names the exact component.
      intent.setPackage(this.getPackageName());

      String jumpActivity = getJumpActivity();
      // Without the metadata entry the method returns early, so the splash is neither finished nor
      // replaced.
      if (jumpActivity == null) {
        GLog.LogError("no gameworks_jump_activity found in metadata,exit");
        return;
      }
      intent.setClass(SplashActivity.this, Class.forName(jumpActivity));
      // Finishing the splash keeps it off the back stack, so backing out of the game does not
      // return here.
      finish();
      startActivity(intent);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      // An unknown class name closes the splash without starting any other activity.
      finish();
    }
  }

  private String getJumpActivity() {
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
      // Reads the fully qualified activity class name stored under this metadata key in the
      // manifest.
      return ai.metaData.getString("gameworks_jump_activity");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }
}
