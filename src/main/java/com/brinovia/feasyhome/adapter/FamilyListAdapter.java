/*
 * Lists families by name in a RecyclerView and forwards a tap on a row's button area to an
 * ItemClickCallback with that row's position. The list comes from outside through the setter,
 * which redraws every row. A null list shows no rows.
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
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;

import java.util.List;

public class FamilyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private ItemClickCallback itemClickCallback;

    private List<FamilyBean> familyBeans;

    public List<FamilyBean> getFamilyBeans() {
        return familyBeans;
    }

    /**
     * Stores the caller's list itself, so the rows read it directly on each bind.
     */
    public void setFamilyBeans(List<FamilyBean> familyBeans) {
        this.familyBeans = familyBeans;
        notifyDataSetChanged();
    }

    public FamilyListAdapter(Context context ,ItemClickCallback itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.familylist_item, parent, false);
        return new FamilyViewHold(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FamilyViewHold){
            // The bean is looked up by the holder's layout position, so the list must already hold
            // that index when the row binds.
            int index = holder.getLayoutPosition();
            FamilyBean familyBean = familyBeans.get(index);
            FamilyViewHold familyViewHold = (FamilyViewHold)holder;
            familyViewHold.txt_name.setText(familyBean.getFamily_name());
            // A new listener replaces the old one on each bind, so a reused row never reports the
            // family it showed before.
            familyViewHold.rela_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the position carries meaning here. The second argument is always an
                    // empty string, so the receiver must look the family up in the list itself.
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return familyBeans==null?0:familyBeans.size();
    }

    private class FamilyViewHold extends RecyclerView.ViewHolder{

        private TextView txt_name;

        private RelativeLayout rela_btn;

        public FamilyViewHold(@NonNull View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            rela_btn = itemView.findViewById(R.id.rela_btn);
        }
    }
}
