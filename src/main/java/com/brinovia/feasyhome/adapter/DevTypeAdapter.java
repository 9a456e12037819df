/*
 * Shows device types in a RecyclerView as cards with a name, a type icon and a selected or
 * unselected style, and reports taps to an ItemSelectCallBack. The list is set from outside and
 * may be null, which shows no rows. The adapter never changes a bean's isSelect itself. A tap only
 * calls the callback, so the highlight moves only after the owner updates the beans and sets or
 * notifies the list again.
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

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.DevTypeBean;
import com.brinovia.feasyhome.callback.ItemSelectCallBack;

import java.util.List;

public class DevTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate rows and to resolve text colours at bind time.
     */
    private Context context;

    private ItemSelectCallBack itemSelectCallBack;

    private List<DevTypeBean> devTypeBeans;

    public List<DevTypeBean> getDevTypeBeans() {
        return devTypeBeans;
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row, so later edits the
     * caller makes to the list appear on the next notify.
     */
    public void setDevTypeBeans(List<DevTypeBean> devTypeBeans) {
        this.devTypeBeans = devTypeBeans;
        notifyDataSetChanged();
    }

    public DevTypeAdapter(Context context, ItemSelectCallBack itemSelectCallBack) {
        this.context = context;
        this.itemSelectCallBack = itemSelectCallBack;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.devtype_item, parent, false);
        return new TypeViewhold(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TypeViewhold) {
            int index = holder.getLayoutPosition();
            DevTypeBean devTypeBean = devTypeBeans.get(index);
            TypeViewhold typeViewhold = (TypeViewhold) holder;
            typeViewhold.txt_name.setText(devTypeBean.getDevName());
            // Type codes 1, 2, 5 and 4 each pick an icon. Any other code sets none, so the view
            // keeps whatever background it already has.
            if(devTypeBean.getDevType()==1){
                typeViewhold.img_icon.setBackgroundResource(R.mipmap.dev_img_light);
            }
            else if (devTypeBean.getDevType()==2) {
                typeViewhold.img_icon.setBackgroundResource(R.mipmap.search_img_panel);
            }
            else if (devTypeBean.getDevType()==5) {
                typeViewhold.img_icon.setBackgroundResource(R.mipmap.dev_img_curtain);
            }
            else if (devTypeBean.getDevType()==4) {
                typeViewhold.img_icon.setBackgroundResource(R.mipmap.search_img_audio);
            }
            // Selected rows get the txt_blue colour and one card background, unselected rows the
            // black colour and another. Both branches set both values because views are reused
            // across rows.
            if(devTypeBean.isSelect()){
                typeViewhold.txt_name.setTextColor(context.getColor(R.color.txt_blue));
                typeViewhold.rela_bg.setBackgroundResource(R.drawable.shap_white_sbk6dp);
            }
            else {
                typeViewhold.txt_name.setTextColor(context.getColor(R.color.black));
                typeViewhold.rela_bg.setBackgroundResource(R.drawable.shap_white_ss5dp);
            }

            typeViewhold.rela_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens, not captured at bind, and the
                    // second argument is always true here.
                    itemSelectCallBack.onSelect(holder.getLayoutPosition(),true);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return devTypeBeans==null ? 0 : devTypeBeans.size();
    }

    private class  TypeViewhold extends RecyclerView.ViewHolder {

        private ImageView img_icon;

        private TextView txt_name;

        private RelativeLayout rela_bg;

        public TypeViewhold(@NonNull View itemView) {
            super(itemView);
            img_icon = itemView.findViewById(R.id.img_icon);
            txt_name = itemView.findViewById(R.id.txt_name);
            rela_bg = itemView.findViewById(R.id.rela_bg);
        }
    }
}
