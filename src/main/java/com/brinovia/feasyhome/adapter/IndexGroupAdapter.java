/*
 * Shows device groups on an index screen as cards with an icon, a name and a count line, and
 * passes a tapped card's position and bean to an ItemClickCallback2. Device type strings decide
 * the icon. For types 02 and 04 they also replace the group's name and count line with the device
 * name and fixed text. Two private helpers turn an int into two big-endian bytes and bytes into
 * spaced hex text.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.callback.ItemClickCallback2;

import java.util.List;

public class IndexGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private ItemClickCallback2 itemClickCallback;

    private List<DevGroupBean> devGroupBeans;

    /**
     * The getter and setter read and replace the device group list the rows show. Setting it
     * redraws every row, and a null list shows none.
     */
    public List<DevGroupBean> getLightGroupBeans() {
        return devGroupBeans;
    }

    public void setLightGroupBeans(List<DevGroupBean> devGroupBeans) {
        this.devGroupBeans = devGroupBeans;
        notifyDataSetChanged();
    }

    public IndexGroupAdapter(Context context, ItemClickCallback2 itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.indexgroup_item, parent, false);
        return new GroupViewHold(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof   GroupViewHold) {
            DevGroupBean devGroupBean = devGroupBeans.get(holder.getLayoutPosition());
            GroupViewHold groupViewHold = (GroupViewHold) holder;
            groupViewHold.txt_name.setText(devGroupBean.getGroup_name());
            // The count line joins the device count, the label text with two spaces, the address
            // and C0. A group with count 3 and address 12 shows 3设备  12C0.
            groupViewHold.txt_nub.setText(devGroupBean.getDevice_count()+"设备  "+devGroupBean.getAddress()+"C0");
            // Types other than 01, 02, 04 and 05 show the layout's default light icon.
            if(devGroupBean.getDevice_type().equals("01")){
                groupViewHold.img_dev.setBackgroundResource(R.mipmap.dev_img_light);
            }
            else if (devGroupBean.getDevice_type().equals("02")){
                groupViewHold.img_dev.setBackgroundResource(R.mipmap.dev_img_panel);
                // Types 02 and 04 overwrite the name and count line set above, so these rows show
                // the device name and a fixed count text instead of the group values.
                groupViewHold.txt_name.setText(devGroupBean.getDevice_name());
                groupViewHold.txt_nub.setText("1设备  "+"XXC0");
            }
            else if (devGroupBean.getDevice_type().equals("05")){
                groupViewHold.img_dev.setBackgroundResource(R.mipmap.dev_img_curtain);
            }
            else if (devGroupBean.getDevice_type().equals("04")){
                groupViewHold.img_dev.setBackgroundResource(R.mipmap.search_img_audio);
                groupViewHold.txt_name.setText(devGroupBean.getDevice_name());
                groupViewHold.txt_nub.setText("1设备  "+"XXC0");
            }
            else {
                groupViewHold.img_dev.setBackgroundResource(R.mipmap.dev_img_light);
            }

            groupViewHold.line_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception thrown by the callback is caught and dropped, so it never
                    // reaches RecyclerView. The bean was captured at bind time, while the position
                    // is read at tap time.
                    try {
                        itemClickCallback.onItemClick(holder.getLayoutPosition(),devGroupBean);
                    }
                    catch (Exception ex){

                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return devGroupBeans==null?0:devGroupBeans.size();
    }

    private class GroupViewHold extends RecyclerView.ViewHolder{

        private TextView txt_name,txt_nub;

        private LinearLayout line_bg;

        private ImageView img_dev;

        public GroupViewHold(@NonNull View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_nub = itemView.findViewById(R.id.txt_nub);
            line_bg = itemView.findViewById(R.id.line_bg);
            img_dev = itemView.findViewById(R.id.img_dev);
        }
    }

    /**
     * Splits a value from 0 to 65535 into two bytes, high byte first. 300 gives 0x01 then 0x2C,
     * and anything outside the range throws IllegalArgumentException.
     */
    private byte[] intToTwoByteArray(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }

        byte[] result = new byte[2];
        result[0] = (byte) ((value >> 8) & 0xFF);  // 高位字节
        result[1] = (byte) (value & 0xFF);         // 低位字节

        return result;
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, masking with 0xFF so
     * negative bytes print as 80 to ff. Bytes 0x01 and 0x2C give "01 2c ", with a trailing space.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexStringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // 将字节转换为16进制字符串，并保留2位
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                // 若只有一位，前面补0
                hexStringBuilder.append('0');
            }
            hexStringBuilder.append(hex+" ");
        }
        return hexStringBuilder.toString();
    }
}
