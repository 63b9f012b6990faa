/*
 * Asks at runtime for a set of permissions and reacts to denials: isJurisdiction() requests the
 * ones not yet granted under request code 2, the activity must forward its
 * onRequestPermissionsResult to doNext(), and any denied entry opens a reusable dialog whose
 * positive button leads to this app's system settings page.
 */
package com.renlario.hyapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * //版本6.0以上动态获取权限通用类
 * 使用方法
 * 1.初始化JurisdictionUtils对象，如：JurisdictionUtils mJurisdictionUtils = new JurisdictionUtils(this, null);
 * 2.调用isJurisdiction方法，直接做判断，无需在进行每次的判断!
 * 3.在 onRequestPermissionsResult方法，中调用doNext
 *  JurisdictionUtils.doNext(requestCode,grantResults); //判断请求结果
 */
public class JurisdictionUtils {
    /**
     * Built on the first denial and reused, so later denials show the same dialog.
     */
    private AlertDialog mPermissionDialog;
    private Activity mActivity;
    /**
     * Defaults to storage, audio and fine location; a non-null constructor array replaces it
     * completely.
     */
    private String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Static, so every instance shares it; each isJurisdiction call clears it before refilling.
     */
    static List<String> mPermissionList = new ArrayList<>();

    /**
     * @param mActivity
     * @param mPermissionArray PERMISSIONS权限，为null即为默认的三个权限
     */
    public JurisdictionUtils(Activity mActivity, String[] mPermissionArray) {
        this.mActivity = mActivity;
        if (mPermissionArray != null) {
            PERMISSIONS = mPermissionArray;
        }
    }

    /**
     * 判断是否开启权限
     */
    public boolean isJurisdiction() {
        //检测权限，并开启
        mPermissionList.clear();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(PERMISSIONS[i]);
            }
        }
        //判断是否为空
        if (mPermissionList != null && mPermissionList.size() > 0) {
            // Only the missing permissions are requested; true means a request was launched and
            // its answer arrives via doNext, false that everything was already granted.
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            // 第二个参数是一个字符串数组，里面是需要申请的权限 可以设置申请一个或者多个权限
            // 第三个参数是一个区分不同权限的整形值
            ActivityCompat.requestPermissions(mActivity, permissions, 2);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 请求后调用
     */
    public void doNext(int requestCode, int[] grantResults) {
        // Only request code 2 is handled; each denied entry calls showPermissionDialog, which
        // reuses one dialog instance.
        if (requestCode == 2) {
            for (int i = 0; i < grantResults.length; i++) {
                //判断是否开启了
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog();
                }
            }
        }
    }


    /**
     * 判断是否为android6.0以上版本
     *
     */
    public static boolean isMarshmallow() {
        // True on API level 23 or higher; isJurisdiction does not call it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 未开启权限，温馨提示
     */
    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(mActivity)
                    .setMessage("已禁用权限，请在设置中打开权限后手动授予！")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();
                            // Builds a package:<name> URI so the settings screen opens on this
                            // app's details page.
                            Uri packageURI = Uri.parse("package:" + AppUtils.getAppPackageName(mActivity));
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            mActivity.startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();
                        }
                    }).create();
        }

        mPermissionDialog.show();
    }

}
