/*
 * Hosts the Unity player and forwards each lifecycle callback to Elysium and GWADBox, which are
 * initialized in onCreate before any later callback reaches them. onResume registers a home-key
 * receiver that sets inst_Enable, and onPause unregisters it, so the receiver exists only while
 * the activity is in the foreground. The back key is intercepted so that leaving needs two
 * presses. Purchase broadcasts carrying "iap_removeads" are routed to RemoveAds.
 */
package com.valbevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBox;
import com.brineria.gameworks_payment_java.Elysium;
import com.brineria.gwjniutils.gwcoreutils.apk.IGameCommandHandler;
import com.unity3d.player.UnityPlayerActivity;

public class GameMainActivity extends UnityPlayerActivity implements IGameCommandHandler
{
  public static final int ShowInterstitialFail = 1005;
  public static final int Purchase = 1006;
  private SharedPreferences sp;
  // 是否开启插页广告
  private boolean inst_Enable = false;
  private final boolean isTestMode = false;
  /**
   * Epoch milliseconds of the last back press that showed the toast; starting at zero puts the
   * first press in the toast branch.
   */
  private long mExitTime = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Elysium.Initalize(this);
    GWADBox.initialize(GameMainActivity.this);
    Elysium.EnableDebug(false);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Elysium.onActivityStart();
    GWADBox.onStart(GameMainActivity.this);
  }

  @Override
  protected void onStop() {
    // The SDK hooks run before super here and in onDestroy.
    Elysium.onActivityStop();
    GWADBox.onStop(GameMainActivity.this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Elysium.onActivityDestroy();
    GWADBox.onDestroy(GameMainActivity.this);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Elysium.onActivityPause();
    HomeReceiverUtil.unregisterHomeKeyReceiver(this);
    GWADBox.onPause(GameMainActivity.this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Elysium.onActivityResume();
    GWADBox.onResume(GameMainActivity.this);
    // Registered on every resume and unregistered in onPause, so at most one receiver is active at
    // a time.
    HomeReceiverUtil.registerHomeKeyReceiver(this, () -> inst_Enable = true);
    if (inst_Enable) {
      inst_Enable = false;
    }
  }

  //Regeister Events from Java Packaged Library.
  @Override public void onBroadcastRecieved(int event_id, String msg) {
    if (event_id == Purchase) {
      // msg must be non-null for Purchase events, since equals is called on it.
      if (msg.equals("iap_removeads")) {
        RemoveAds();
      }
    }
  }

  public void RemoveAds() {

  }

  private void ForceExit(int keyCode,KeyEvent event){
    // Example: presses at 10000 and 11500 ms differ by 1500, so the second goes to
    // Elysium.onKeyDown, while a press at 12500 would differ by 2500, show the toast again and
    // reset mExitTime.
    if ((System.currentTimeMillis() - mExitTime) > 2000) {
      Toast.makeText(getApplicationContext(), "Exit Game...", Toast.LENGTH_SHORT).show();
      mExitTime = System.currentTimeMillis();
    } else {
      Elysium.onKeyDown(keyCode,event);
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the initial press counts; repeats from holding the key fall through to super, and
    // returning true stops the default back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) { // 单击模拟返回按钮操作。
      ForceExit(keyCode, event);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }


  public boolean joinQQGroup(){
    return false;
  }
}
