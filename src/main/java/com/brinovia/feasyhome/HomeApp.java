/*
 * Sets up process-wide libraries when the app starts. The static block applies a scale touch
 * effect globally when the class loads, before any instance exists. onCreate then sets screen-size
 * adaptation and utility and crash-report setup, and starts the mesh SDK last.
 */
package com.brinovia.feasyhome;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.taldevo.toucheffectsmodule.TouchEffectsManager;
import com.taldevo.toucheffectsmodule.types.TouchEffectsWholeType;
import com.tencent.bugly.crashreport.CrashReport;

import me.jessyan.autosize.AutoSizeConfig;

public class HomeApp extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        //设置字体大小不会根据系统的字体大小改变而改变
        AutoSizeConfig.getInstance().setExcludeFontScale(true);
        AutoSizeConfig.getInstance().setBaseOnWidth(true);
        // Sizes scale against a 375dp-wide design, measured by screen width.
        AutoSizeConfig.getInstance().setDesignWidthInDp(375);
        Utils.init(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // On the main thread: the SDK's handler binds to this looper.
        FMeshSDK.getInstance().init(this);
    }

    static {
        // Runs once at class load, ahead of onCreate, so every later view gets the effect.
        TouchEffectsManager
                .build(TouchEffectsWholeType.SCALE)                    //用ALL表示设置全局所有View及其子类的触摸效果
                .addViewType("ALL")                         //指定添加全部View
                .setListWholeType(TouchEffectsWholeType.SCALE)   //指定列表中所有View的子View的默认触摸效果
        ;
    }
}
