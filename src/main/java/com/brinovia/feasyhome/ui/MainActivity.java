/*
 * Hosts the app's three main pages, device, scene and mine, in a ViewPager2 that only the custom
 * bottom tab bar can move. onCreate initialises the mesh SDK and the family model factory, binds
 * the tab views, loads the three fragments into a FragAdapter and then selects page 0. A tap on
 * any tab container goes through one shared listener to SelectPage, which moves the pager and
 * repaints all three icons and labels. The class also has private helpers for Base64 image
 * conversion and byte formatting.
 */
package com.brinovia.feasyhome.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.FragAdapter;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.mainfragment.DevFragment;
import com.brinovia.feasyhome.ui.mainfragment.MyFragment;
import com.brinovia.feasyhome.ui.mainfragment.SceneFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

public class MainActivity extends BaseActivity {
    private LinearLayout line_dev;
    private LinearLayout line_scene;
    private LinearLayout line_my;
    private ImageView img_dev;
    private ImageView img_scene;
    private ImageView img_my;
    private TextView txt_dev;
    private TextView txt_scene;
    private TextView txt_my;
    private ViewPager2 viewpager;
    private DevFragment devFragment;//设备
    private SceneFragment sceneFragment;//场景
    private MyFragment myFragment;//我的
    /**
     * The order of this list sets the page index: 0 device, 1 scene, 2 mine, matching the numbers
     * SelectPage and the click listener use.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.activity_main);

        //给项目进行初始化
        FscMeshSdk.getApi2().Init(this);
        //给工厂类附上上下文内容，方便使用
        FamilyModelFactory.getInstance().setFamilyModelContext(this);

        line_dev = findViewById(R.id.line_dev);
        line_scene = findViewById(R.id.line_scene);
        line_my = findViewById(R.id.line_my);
        img_dev = findViewById(R.id.img_dev);
        img_scene = findViewById(R.id.img_scene);
        img_my = findViewById(R.id.img_my);
        txt_dev = findViewById(R.id.txt_dev);
        txt_scene = findViewById(R.id.txt_scene);
        txt_my = findViewById(R.id.txt_my);
        viewpager = findViewById(R.id.viewpager);

        //初始化Fragment
        devFragment = new DevFragment();
        sceneFragment = new SceneFragment();
        myFragment = new MyFragment();
        fragments.add(devFragment);
        fragments.add(sceneFragment);
        fragments.add(myFragment);

        // The adapter is tied to this activity's fragment manager and lifecycle, so ViewPager2
        // creates and restores the page fragments through them.
        FragAdapter fragAdapter = new FragAdapter(getSupportFragmentManager(), getLifecycle());
        fragAdapter.setFragments(fragments);
        // With a limit of 3 and only three pages, every page stays created once built instead of
        // being torn down when off screen.
        viewpager.setOffscreenPageLimit(3);//设置缓存的页面
        viewpager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewpager.setAdapter(fragAdapter);
        // Page changes therefore come only from SelectPage, which keeps the tab highlight in step
        // with the page shown.
        viewpager.setUserInputEnabled(false);//禁用Viewpager2的左右滑动

        // listener is a field initialiser, so it was assigned when the activity object was
        // constructed and is not null here.
        line_dev.setOnClickListener(listener);
        line_scene.setOnClickListener(listener);
        line_my.setOnClickListener(listener);

        // Going through SelectPage rather than setCurrentItem also paints the tab icons and
        // colours for the first page.
        SelectPage(0);
    }

    /**
     * 将Base64转换成bitmap图片
     *
     * @param base64String
     * @return
     */
    private Bitmap convert(String base64String) {
        // 将 Base64 字符串转换为原始字节数组
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        // 将字节数组转换为 Bitmap
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }


    /**
     * 函数功能：将图片转换为 Base64 编码字符串
     *
     * @param bitmap
     * @return
     */
    private String convertBitmapToBase64(Bitmap bitmap) {
        // PNG is lossless, so compress ignores the quality value of 100; the whole encoded image
        // is held in memory before the Base64 step.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // Base64.DEFAULT wraps its output into lines, so the returned string contains line breaks.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }


    /**
     * 函数功能：将 0-65535 范围内的整数转换为两个字节的字节数组（高位在前）
     *
     * @param value
     * @return
     */
    private byte[] intToTwoByteArray(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }
        byte[] byteArray = new byte[2];
        // Example: 4660 (0x1234) gives {0x12, 0x34}; 65535 gives two 0xFF bytes, which Java holds
        // as -1.
        byteArray[0] = (byte) ((value >> 8) & 0xFF);  // 高位在前
        byteArray[1] = (byte) (value & 0xFF);        // 低位在后
        return byteArray;
    }


    //一个字节数组转16进制字符串
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension: a byte of 0xFF is -1, and without the mask
            // toHexString would return ffffffff.
            String hexStr = Integer.toHexString(b & 0xFF);
            // Single-digit results are padded so each byte takes two hex digits plus a space;
            // {0x0A, 0xFF} becomes "0a ff " with a trailing space.
            if (hexStr.length() == 1) {
                sb.append('0');
            }
            sb.append(hexStr + " ");
        }
        return sb.toString();
    }


    /**
     * 切换三个Fragment
     *
     * @param ipage
     */
    private void SelectPage(int ipage) {
        // The pager moves first; the if chain then repaints the tabs, and an index other than 0, 1
        // or 2 leaves every icon and label as it was.
        viewpager.setCurrentItem(ipage);
        // Each branch sets all six views, giving the chosen tab its active icon and txt_blue and
        // the other two their normal icon and txt_none, so no earlier highlight is left behind.
        if (ipage == 0) {
            img_dev.setBackgroundResource(R.mipmap.tabbar_icon_dev_active);
            txt_dev.setTextColor(getResources().getColor(R.color.txt_blue));
            img_scene.setBackgroundResource(R.mipmap.tabbar_icon_scene_nor);
            txt_scene.setTextColor(getResources().getColor(R.color.txt_none));
            img_my.setBackgroundResource(R.mipmap.tabbar_icon_mine_nor);
            txt_my.setTextColor(getResources().getColor(R.color.txt_none));
        } else if (ipage == 1) {
            img_dev.setBackgroundResource(R.mipmap.tabbar_icon_dev_nor);
            txt_dev.setTextColor(getResources().getColor(R.color.txt_none));
            img_scene.setBackgroundResource(R.mipmap.tabbar_icon_scene_active);
            txt_scene.setTextColor(getResources().getColor(R.color.txt_blue));
            img_my.setBackgroundResource(R.mipmap.tabbar_icon_mine_nor);
            txt_my.setTextColor(getResources().getColor(R.color.txt_none));
        } else if (ipage == 2) {
            img_dev.setBackgroundResource(R.mipmap.tabbar_icon_dev_nor);
            txt_dev.setTextColor(getResources().getColor(R.color.txt_none));
            img_scene.setBackgroundResource(R.mipmap.tabbar_icon_scene_nor);
            txt_scene.setTextColor(getResources().getColor(R.color.txt_none));
            img_my.setBackgroundResource(R.mipmap.tabbar_icon_mine_active);
            txt_my.setTextColor(getResources().getColor(R.color.txt_blue));
        }
    }


    /**
     * One listener serves all three tab containers and tells them apart by comparing the clicked
     * view with the stored fields.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == line_dev) {
                SelectPage(0);
            } else if (v == line_scene) {
                SelectPage(1);
            } else if (v == line_my) {
                SelectPage(2);
            }
        }
    };


    /**
     * These lifecycle overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
