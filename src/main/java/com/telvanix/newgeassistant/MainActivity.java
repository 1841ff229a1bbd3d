/*
 * React Native host activity. On create it requests whichever of its listed permissions are not
 * yet granted. On resume it runs `CheckUtils`' environment checks and shows a warning dialog whose
 * button re-runs them. It also turns the liveness screen's result into a callback on
 * `RNFaceppModule`. `envChecked` links the two classes: a clean check sets it, and the next
 * `onResume` then skips checking and clears it.
 */
package com.telvanix.newgeassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evberia.plugin.facepp.RNFaceppModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pgyersdk.update.PgyUpdateManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {
  /**
   * Written by `CheckUtils.check` on a clean result; only the single resume that follows is
   * skipped before checks run again.
   */
  public static boolean envChecked =false;
  /**
   * Tag passed to `requestPermissions` and compared in `onRequestPermissionsResult`.
   */
  private int requestCode=1001;
  private String[]mPermissions={
          Manifest.permission.CAMERA,
          Manifest.permission.ACCESS_NETWORK_STATE,
          Manifest.permission.ACCESS_WIFI_STATE,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.INTERNET,
          Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.BLUETOOTH,
          Manifest.permission.BLUETOOTH_ADMIN,
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.REQUEST_INSTALL_PACKAGES,
          Manifest.permission.VIBRATE

  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkPermission();
  }

  @Override
  protected void onResume() {
    Log.i("CheckActivity",">>> MainActivity onResume" );
    super.onResume();
      if(!envChecked) {
        Log.i("CheckActivity", ">>> MainActivity onResume");
        check();
      }
      else{
        envChecked=false;
      }
    // 蒲公英更新检测
    new PgyUpdateManager.Builder().register();
  }

  private void check(){
    String warning = CheckUtils.check();
    if(!warning.isEmpty()){
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("警告");
      builder.setMessage(warning);
      // The null listener is replaced after `show()`, since `getButton` returns null before the
      // dialog is shown; with its own click listener, the button no longer closes the dialog by
      // itself.
      builder.setPositiveButton("刷新", null);
      final AlertDialog alertDialog = builder.create();
      alertDialog.show();
      alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog stays open until a re-run of the checks returns an empty warning.
          String recheckWarning=CheckUtils.check();
          if(recheckWarning.isEmpty()){
            alertDialog.dismiss();
          }
        }
      });
    }
  }

  /**
   * 以Android6.0+的方式获取权限
   *
   */
  private void checkPermission() {
    List<String> deniedPermissions = findDeniedPermissions(mPermissions);
    if (null != deniedPermissions && deniedPermissions.size() > 0) {
      // Only the first denied permission's rationale flag is consulted; when it is true, a toast
      // is shown and no request is made.
      boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissions.get(0));
      if (showRequestPermission) {
        Toast.makeText(this, "拒绝该权限将无法正常使用App", Toast.LENGTH_SHORT).show();
      } else {
        ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[]{}), requestCode);
      }
    } else {
      // Reached when nothing in the list is denied.
      Toast.makeText(this, "获取权限成功", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 获取权限集中需要申请权限的列表
   */

  private List<String> findDeniedPermissions(String[] permissions) {
    List<String> needRequestPermissionList = new ArrayList<>();
    for (String perm : permissions) {
      if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
        needRequestPermissionList.add(perm);
      }
    }
    Log.i("Permission","findDeniedPermissions:" +needRequestPermissionList.toString());
    return needRequestPermissionList;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == this.requestCode) {
      int count=0;
      // Counts returned permissions that are both in `mPermissions` and granted; for example, 3
      // returned with 2 granted gives count 2, not 3, so the refusal toast is shown.
      for (int i = 0; i < permissions.length; i++) {
        Log.i("Permission","onRequestPermissionsResult:" +permissions[i]);
        for(int j = 0; j < mPermissions.length; j++){
          if(mPermissions[j].equals(permissions[i])&&grantResults[i] == PackageManager.PERMISSION_GRANTED){
            count+=1;
          }
        }
      }
      if(count==permissions.length){
        Toast.makeText(this, "获取权限成功", Toast.LENGTH_SHORT).show();
      }
      else{
        Toast.makeText(this, "允许权限后才能使用该功能", Toast.LENGTH_SHORT).show();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The liveness check's outcome: its pictures (name to bytes) become data URIs.
    if (requestCode == RNFaceppModule.PAGE_INTO_LIVENESS) {
      if (resultCode == RESULT_OK) {
        WritableMap pictures = Arguments.createMap();
        // Every extra key is read as a byte array and encoded without line breaks.
        for (String name : data.getExtras().keySet()) {
          pictures.putString(name, "data:image/jpg;base64," + Base64.encodeToString(data.getByteArrayExtra(name), Base64.NO_WRAP));
        }
        // Success passes code "200", a message, no error and the picture map; any other result
        // code is reported as a cancel with code "400".
        RNFaceppModule.detectFaceCallback("200", "活体检测成功", null, pictures);
      } else {
        RNFaceppModule.detectFaceCallback("400", "活体检测取消", "活体检测取消", null);
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "AppShell";
  }
}
