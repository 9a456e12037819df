/*
 * Shows a list of rooms, each row with the room name and two tap areas, and turns taps into
 * ItemClickCallback calls that carry the row position and an action label. The caller owns the
 * data: setRoomBeans swaps in a new list and redraws every row. getRoomBeans returns the same list
 * object the adapter reads from, so edits made through it appear only after a later notify call.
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
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;

import java.util.ArrayList;
import java.util.List;

public class RoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    private Context context;
    private ItemClickCallback itemClickCallback;
    /**
     * Starts empty, so no rows show until setRoomBeans is called; a null list is also accepted and
     * counted as zero rows by getItemCount.
     */
    private List<RoomBean> roomBeans = new ArrayList<>();

    public List<RoomBean> getRoomBeans() {
        return roomBeans;
    }

    public void setRoomBeans(List<RoomBean> roomBeans) {
        this.roomBeans = roomBeans;
        notifyDataSetChanged();
    }

    public RoomListAdapter(Context context, ItemClickCallback itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent with attachToRoot false, so the parent's layout
        // params apply while RecyclerView still attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.roomlist_item,parent,false);
        return new RoomViewhold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RoomViewhold){
            // The holder's layout position selects the bean, so it must be a valid index into
            // roomBeans; a list shrunk without a notify call would throw here.
            RoomBean roomBean = roomBeans.get(holder.getLayoutPosition());
            ((RoomViewhold)holder).txt_name.setText(roomBean.getRoom_name());
            ((RoomViewhold)holder).rela_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at tap time rather than bind time, so a recycled holder
                    // reports the row it shows now. The label "修改名称" (modify name) marks the
                    // rename action, and the delete area below sends "删除房间" (delete room) instead.
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"修改名称");
                }
            });
            ((RoomViewhold)holder).rela_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"删除房间");
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        if (roomBeans == null){
            return 0;
        }
        return roomBeans.size();
    }

    private class RoomViewhold extends RecyclerView.ViewHolder {
        private TextView txt_name;
        private TextView txt_dev_nub;
        private RelativeLayout rela_del;
        private RelativeLayout rela_edit;

        public RoomViewhold(@NonNull View view) {
            super(view);
            rela_del = view.findViewById(R.id.rela_del);
            txt_name = view.findViewById(R.id.txt_name);
            txt_dev_nub = view.findViewById(R.id.txt_dev_nub);
            rela_edit = view.findViewById(R.id.rela_edit);
        }
    }
}
