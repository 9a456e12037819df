/*
 * Lists scene groups, each labelled with its room name when one is known, plus the group name and
 * a device count. Taps are reported as "del" or "edit" through ItemClickCallback. Room names come
 * from a separate id-to-name map set with setHashMap_room, and that setter does not redraw. Set
 * the map before setDevGroupBeans, or notify afterwards, for the names to appear.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.SceneGroupBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{



    private Context context;
    /**
     * Null until setDevGroupBeans is called, which getItemCount treats as zero rows.
     */
    private ArrayList<SceneGroupBean> sceneGroupBeans;
    private ItemClickCallback itemClickCallback;
    /**
     * Maps room id to room name and starts empty, so labels still work before any map is set; a
     * null map passed to the setter would throw at bind.
     */
    private HashMap<Integer,String> hashMap_room = new HashMap<>();

    public SceneGroupsAdapter(Context context,ItemClickCallback itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    public void setDevGroupBeans(ArrayList<SceneGroupBean> devGroupBeans) {
        this.sceneGroupBeans = devGroupBeans;
        notifyDataSetChanged();
    }

    /**
     * Takes effect only when rows are next bound, since nothing is redrawn here.
     */
    public void setHashMap_room(HashMap<Integer, String> hashMap_room) {
        this.hashMap_room = hashMap_room;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.scene_group_item,parent,false);
        return new SceneGroupsAdapter.GroupItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupItem){
            SceneGroupBean sceneGroupBean = sceneGroupBeans.get(holder.getLayoutPosition());
            // A missing id and an empty name both fall back to the bare group name. Otherwise the
            // room and group are joined by one space: room 3 mapped to "Kitchen" with group
            // "Lights" shows "Kitchen Lights", and the count line below reads, for example, "4设备"
            // (4 devices).
            if (TextUtils.isEmpty(hashMap_room.get(sceneGroupBean.getRoom_id()))){
                ((GroupItem)holder).txt_name.setText(sceneGroupBean.getGroup_name());
            }else {
                ((GroupItem)holder).txt_name.setText(hashMap_room.get(sceneGroupBean.getRoom_id())+" "+
                        sceneGroupBean.getGroup_name());
            }

            ((GroupItem)holder).txt_nub.setText(sceneGroupBean.getDevice_count()+"设备");
            ((GroupItem)holder).rela_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "del" from the delete area and "edit" from the whole row let one callback
                    // tell the two actions apart. The position is read at tap time, so it matches
                    // the row as it stands now.
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"del");
                }
            });
            ((GroupItem)holder).rela_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"edit");
                }
            });
        }
    }



    @Override
    public int getItemCount() {
        if (sceneGroupBeans == null){
            return 0;
        }
        return sceneGroupBeans.size();
    }

    private class GroupItem extends RecyclerView.ViewHolder {
        private TextView txt_name;
        private TextView txt_nub;
        private RelativeLayout rela_del;
        private RelativeLayout rela_bg;

        public GroupItem(@NonNull View view) {
            super(view);
            rela_del = view.findViewById(R.id.rela_del);
            txt_name = view.findViewById(R.id.txt_name);
            txt_nub = view.findViewById(R.id.txt_nub);
            rela_bg = view.findViewById(R.id.rela_bg);
        }
    }
}
