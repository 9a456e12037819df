/*
 * Shows scene cards for picking scenes while configuring, each with the scene name on a tinted
 * strip and a rounded image loaded from the server. The strip is blue when the bean's isSelect
 * flag is set and black otherwise. To repaint a selection, the caller changes isSelect on the
 * beans and then calls setSceneBeans or a notify method. A tap anywhere on a card reports its
 * position to ItemClickCallback3 with action code 0 and no view.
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

public class SceneConfigListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    private Context context;
    private ItemClickCallback3 itemClickCallback3;
    /**
     * Starts empty and may be replaced by null, which getItemCount reports as zero rows.
     */
    private ArrayList<SceneBean> sceneBeans = new ArrayList<>();

    public ArrayList<SceneBean> getSceneBeans() {
        return sceneBeans;
    }

    public void setSceneBeans(ArrayList<SceneBean> sceneBeans) {
        this.sceneBeans = sceneBeans;
        notifyDataSetChanged();
    }

    public SceneConfigListAdapter(Context context, ItemClickCallback3 itemClickCallback3) {
        this.context = context;
        this.itemClickCallback3 = itemClickCallback3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sceneconfiglist_item,parent,false);
        return new SceneViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SceneViewHold){
            // The bean is picked by the holder's layout position, so the list must not shrink
            // without a notify call.
            SceneBean sceneBean = sceneBeans.get(holder.getLayoutPosition());
            ((SceneViewHold)holder).txt_scene_name.setText(sceneBean.getScene_name());
            // Both branches set a background, so a recycled holder never keeps the colour of the
            // scene it showed before. The alpha of 150 out of 255 that follows then makes the
            // chosen strip partly see-through.
            if (sceneBean.isSelect()){
                ((SceneViewHold)holder).txt_scene_name.setBackgroundResource(R.drawable.shap_blue_bottom_circular);
            }else {
                ((SceneViewHold)holder).txt_scene_name.setBackgroundResource(R.drawable.shap_black_bottom_circular);
            }
            ((SceneViewHold)holder).txt_scene_name.getBackground().setAlpha(150);
            // The 10 dp corner radius is converted to pixels for the current screen density, so
            // corners look the same size on every device.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(ConvertUtils.dp2px(10)));
            // The image address is Api.FeasyHomeServer followed directly by the bean's scene_image
            // path, with no separator added between them; asBitmap makes Glide decode it as a
            // still bitmap.
            Glide.with(context).asBitmap().load(Api.FeasyHomeServer+sceneBean.getScene_image()).apply(options).into(((SceneViewHold)holder).img_scene);
            ((SceneViewHold)holder).rela_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action code 0 with a null view tells the receiver that the whole card was
                    // tapped and that no anchor view comes with it.
                    itemClickCallback3.onItemClick(holder.getLayoutPosition(),0,null);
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
        private RelativeLayout rela_bg;

        public SceneViewHold(@NonNull View view) {
            super(view);
            txt_scene_name = view.findViewById(R.id.txt_scene_name);
            img_scene = view.findViewById(R.id.img_scene);
            rela_bg = view.findViewById(R.id.rela_bg);
        }
    }
}
