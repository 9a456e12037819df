/*
 * Lists families and shows a check mark on the row whose position equals the int stored under
 * "select_family" in SPUtils' default store. A tap on a row is reported to ItemClickCallback with
 * its position and an empty label. The adapter only reads that key. For the check mark to move,
 * the stored index must change and the rows must be bound again.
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

import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;

import java.util.List;

public class SelectFamilyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;
    private ItemClickCallback itemClickCallback;
    /**
     * Null until setFamilyBeans is called, and getItemCount returns 0 in that state.
     */
    private List<FamilyBean> familyBeans;

    public List<FamilyBean> getFamilyBeans() {
        return familyBeans;
    }

    public void setFamilyBeans(List<FamilyBean> familyBeans) {
        this.familyBeans = familyBeans;
        notifyDataSetChanged();
    }

    public SelectFamilyAdapter(Context context, ItemClickCallback itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selectfamily_item,parent,false);
        return new FamilyViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FamilyViewHold){
            FamilyBean familyBean = familyBeans.get(holder.getLayoutPosition());
            ((FamilyViewHold)holder).txt_name.setText(familyBean.getFamily_name());
            // The stored index is read again on every bind. With nothing stored, the default 0
            // checks the first family, and an index past the end checks none. INVISIBLE rather
            // than GONE keeps the mark's space, so the names stay aligned.
            if (holder.getLayoutPosition() == SPUtils.getInstance().getInt("select_family",0)){
                ((FamilyViewHold)holder).img_gou.setVisibility(View.VISIBLE);
            }else {
                ((FamilyViewHold)holder).img_gou.setVisibility(View.INVISIBLE);
            }
            ((FamilyViewHold)holder).rela_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is empty because each row has only one action.
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if(familyBeans == null){
            return 0;
        }
        return familyBeans.size();
    }

    private class FamilyViewHold extends RecyclerView.ViewHolder {
        private TextView txt_name;
        private ImageView img_gou;
        private RelativeLayout rela_btn;

        public FamilyViewHold(@NonNull View view) {
            super(view);
            txt_name = view.findViewById(R.id.txt_name);
            img_gou = view.findViewById(R.id.img_gou);
            rela_btn = view.findViewById(R.id.rela_btn);
        }
    }
}
