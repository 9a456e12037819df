/*
 * Shows the user's scenes as cards with a name strip and a rounded server image, and turns taps
 * into ItemClickCallback3 calls. A tap on the card sends code 1, and a tap on the edit area sends
 * code 2 together with that edit view. Card taps are throttled through lastClickTime, one field
 * shared by every row, while edit taps are not throttled. The caller swaps data with setSceneBeans
 * and repaints the selection by changing isSelect on the beans.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.callback.ItemClickCallback3;

import java.util.ArrayList;

public class SceneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    private Context context;
    private ItemClickCallback3 itemClickCallback3;
    /**
     * Starts empty and may be set to null, which getItemCount reports as zero rows.
     */
    private ArrayList<SceneBean> sceneBeans = new ArrayList<>();
    // Used to ignore repeated taps on a scene within the interval
    private long lastClickTime = 0;
    /**
     * Measured in milliseconds. A card tap counts only when strictly more than this has passed
     * since the last accepted tap.
     */
    private final long MIN_CLICK_INTERVAL = 600;

    public ArrayList<SceneBean> getSceneBeans() {
        return sceneBeans;
    }

    public void setSceneBeans(ArrayList<SceneBean> sceneBeans) {
        this.sceneBeans = sceneBeans;
        notifyDataSetChanged();
    }

    public SceneListAdapter(Context context, ItemClickCallback3 itemClickCallback3) {
        this.context = context;
        this.itemClickCallback3 = itemClickCallback3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.scenelist_item,parent,false);
        return new SceneViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SceneViewHold){
            SceneBean sceneBean = sceneBeans.get(holder.getLayoutPosition());
            ((SceneViewHold)holder).txt_scene_name.setText(sceneBean.getScene_name());
            // Both branches set a background, so recycled rows do not keep an old highlight. The
            // alpha of 150 out of 255 then makes the strip partly see-through.
            if (sceneBean.isSelect()){
                ((SceneViewHold)holder).txt_scene_name.setBackgroundResource(R.drawable.shap_blue_bottom_circular);
            }else {
                ((SceneViewHold)holder).txt_scene_name.setBackgroundResource(R.drawable.shap_black_bottom_circular);
            }
            ((SceneViewHold)holder).txt_scene_name.getBackground().setAlpha(150);
            // The 10 dp radius is converted to pixels for the screen density, so corners match
            // across devices.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(ConvertUtils.dp2px(10)));
            // The address is the server base followed directly by the bean's scene_image path,
            // with nothing inserted between them.
            Glide.with(context).asBitmap().load(Api.FeasyHomeServer+sceneBean.getScene_image()).apply(options).into(((SceneViewHold)holder).img_scene);
            ((SceneViewHold)holder).rela_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 2 marks the edit action, and the edit RelativeLayout itself is handed
                    // over so the receiver gets the tapped view.
                    itemClickCallback3.onItemClick(holder.getLayoutPosition(),2,((SceneViewHold)holder).rela_edit);
                }
            });
            ((SceneViewHold) holder).rela_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because lastClickTime lives on the adapter, a tap on a different card within
                    // the interval is dropped too. For example, an accepted tap at 1000 ms is
                    // followed by a tap at 1400 ms that is dropped (400 is not above 600). A tap
                    // at 1700 ms is then accepted (700 is above 600), because dropped taps do not
                    // move lastClickTime.
                    long currentClickTime = System.currentTimeMillis();
                    if ((currentClickTime - lastClickTime) > MIN_CLICK_INTERVAL) {
                        lastClickTime = currentClickTime;
                        itemClickCallback3.onItemClick(holder.getLayoutPosition(),1,null);
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (sceneBeans == null){
            return 0;
        }
        return sceneBeans.size();
    }

    private class SceneViewHold extends RecyclerView.ViewHolder {
        private TextView txt_scene_name;
        private ImageView img_scene;
        private ImageView img_scene_edit;
        private RelativeLayout rela_bg;
        private RelativeLayout rela_edit;

        public SceneViewHold(@NonNull View view) {
            super(view);
            txt_scene_name = view.findViewById(R.id.txt_scene_name);
            img_scene = view.findViewById(R.id.img_scene);
            img_scene_edit = view.findViewById(R.id.img_scene_edit);
            rela_bg = view.findViewById(R.id.rela_bg);
            rela_edit = view.findViewById(R.id.rela_edit);
        }
    }
}
