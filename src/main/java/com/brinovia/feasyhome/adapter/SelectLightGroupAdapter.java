/*
 * Lists device groups for selection, showing each group's name, address and device count. Beans
 * whose isSelect flag is set get a highlighted background. A tap only calls ItemSelectCallBack
 * with the row position and true. The adapter never changes the beans, so toggling isSelect and
 * redrawing must happen outside it.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.callback.ItemSelectCallBack;

import java.util.ArrayList;

public class SelectLightGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Null until setLightGroupBeans is called, which getItemCount reports as zero rows.
     */
    private ArrayList<DevGroupBean> devGroupBeans;
    private Context context;
    private ItemSelectCallBack itemSelectCallBack;

    public SelectLightGroupAdapter(Context context, ItemSelectCallBack itemSelectCallBack) {
        this.context = context;
        this.itemSelectCallBack = itemSelectCallBack;
    }

    public ArrayList<DevGroupBean> getLightGroupBeans() {
        return devGroupBeans;
    }

    public void setLightGroupBeans(ArrayList<DevGroupBean> devGroupBeans) {
        this.devGroupBeans = devGroupBeans;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selectlightgroup_item,parent,false);
        return new SelectLightGroupAdapter.LightGroupViewhold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LightGroupViewhold){
            // The position argument picks the bean. The name line is the group name, two spaces,
            // the address and then the literal "C0", so name "Hall" with address 5 reads "Hall
            // 5C0". The count line adds "设备" (devices), as in "4设备".
            DevGroupBean devGroupBean = devGroupBeans.get(position);
            ((LightGroupViewhold)holder).txt_name.setText(devGroupBean.getGroup_name()+"  "+devGroupBean.getAddress()+"C0");
            ((LightGroupViewhold)holder).txt_dev_count.setText(devGroupBean.getDevice_count()+"设备");
            ((LightGroupViewhold)holder).rela_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value true is sent on every tap whatever the row's current state, so the
                    // receiver decides whether this means select or deselect.
                    itemSelectCallBack.onSelect(holder.getLayoutPosition(),true);
                }
            });
            // Both branches set a background, so a recycled row never keeps the highlight of a
            // bean it showed earlier.
            if (devGroupBean.isSelect()){
                ((LightGroupViewhold)holder).rela_bg.setBackgroundResource(R.drawable.shap_white_sbk6dp);
            }else {
                ((LightGroupViewhold)holder).rela_bg.setBackgroundResource(R.drawable.shap_white_ss5dp);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (devGroupBeans == null){
            return 0;
        }
        return devGroupBeans.size();
    }
    private byte[] intToTwoByteArray(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }

        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((value >> 8) & 0xFF);
        bytes[1] = (byte) (value & 0xFF);
        return bytes;
    }
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex + " ");
        }
        return hexString.toString();


    }

    private class LightGroupViewhold extends RecyclerView.ViewHolder {
        private TextView txt_name;
        private TextView txt_dev_count;
        private RelativeLayout rela_bg;

        public LightGroupViewhold(@NonNull View view) {
            super(view);
            txt_name = view.findViewById(R.id.txt_name);
            txt_dev_count = view.findViewById(R.id.txt_dev_count);
            rela_bg = view.findViewById(R.id.rela_bg);
        }
    }
}
