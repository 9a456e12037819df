/*
 * Lists the devices of a group in a RecyclerView, one text label per row, with no click handling.
 * The list starts empty and is replaced wholesale by the setter, which redraws every row. A null
 * list shows no rows.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.DevBean;

import java.util.ArrayList;

public class GroupDevAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Starts as an empty list so the adapter can be bound before any data is set.
     */
    private ArrayList<DevBean> devBeans = new ArrayList<>();

    public ArrayList<DevBean> getDevBeans() {
        return devBeans;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setDevBeans(ArrayList<DevBean> devBeans) {
        this.devBeans = devBeans;
        notifyDataSetChanged();
    }

    public GroupDevAdapter(Context context){
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.dev_item, parent, false);
        return new DevViewhold(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof DevViewhold){
            // The bean comes from the holder's adapter position, while the label number below
            // comes from the position argument.
            int index = holder.getAdapterPosition();
            DevBean devBean = devBeans.get(index);
            DevViewhold devViewhold = (DevViewhold) holder;
            // Calling equals on getDevice_type fails if the type is null. Rows of other types get
            // an empty label, as a new view has.
            if(devBean.getDevice_type().equals("1"))
            {
                // Labels number rows from one, so position 0 reads 灯1 and position 4 reads 灯5.
                devViewhold.txt_devName.setText("灯"+(position+1));
            }
            else
            {
                devViewhold.txt_devName.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return devBeans==null ? 0 : devBeans.size();
    }

    private class DevViewhold extends RecyclerView.ViewHolder{

        TextView txt_devName;

        public DevViewhold(@NonNull View itemView) {
            super(itemView);
            txt_devName = itemView.findViewById(R.id.txt_devName);
        }
    }
}
