/*
 * Shows a panel's buttons in a RecyclerView as cards with a title and an icon, and reports taps to
 * an ItemClickCallback by position. Each card's look comes from two facts on its bean, whether its
 * select string is true and whether it has a bind id, which together pick one of four icons. The
 * adapter never changes selection itself. Redraws happen only when the list is set or notified.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.PanelBtnBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;

import java.util.ArrayList;

public class PanelBtnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Starts empty so the adapter can be bound before data arrives. The setter may replace it with
     * null, which shows no rows.
     */
    private ArrayList<PanelBtnBean> panelBtnBeans = new ArrayList<>();

    private ItemClickCallback itemClickCallback;

    /**
     * Stores the caller's list itself and redraws every row.
     */
    public void setPanelBtnBeans(ArrayList<PanelBtnBean> panelBtnBeans) {
        this.panelBtnBeans = panelBtnBeans;
        notifyDataSetChanged();
    }

    public ArrayList<PanelBtnBean> getPanelBtnBeans() {
        return this.panelBtnBeans;
    }

    public PanelBtnAdapter(Context context, ItemClickCallback itemClickCallback) {
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.panelbtn_item, parent, false);
        return new PanelBtnView(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof PanelBtnView){
            PanelBtnBean panelBtnBean = panelBtnBeans.get(holder.getLayoutPosition());
            PanelBtnView panelBtnView = (PanelBtnView) holder;
            panelBtnView.txt_name.setText(panelBtnBean.getTitle());
            // The listener is replaced on each bind and reads the position at tap time, passing an
            // empty string as the second argument.
            panelBtnView.line_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickCallback.onItemClick(holder.getLayoutPosition(),"");
                }
            });
            // Selection is stored as text, and only the exact lowercase string true counts. A null
            // value throws because equals is called on it.
            if(panelBtnBean.getSelect().equals("true")){
                panelBtnView.line_btn.setBackgroundResource(R.drawable.shap_white_sbk6dp);
                panelBtnView.txt_name.setTextColor(context.getColor(R.color.txt_blue));
                // TextUtils.isEmpty treats a null or empty bind id as unbound. A selected button
                // without a bind id gets the active unbound icon, and one with any id gets the
                // active bound icon.
                if(TextUtils.isEmpty(panelBtnBean.getBind_id())){
                    panelBtnView.img_icon.setBackgroundResource(R.mipmap.panel_btn_icon_unbind_active);
                }
                else {
                    panelBtnView.img_icon.setBackgroundResource(R.mipmap.panel_btn_icon_bind_active);
                }
            }
            else {
                // Unselected cards get the plain background, the txt_none colour and the inactive
                // icon variant, mirroring the selected branch so reused rows reset fully.
                panelBtnView.line_btn.setBackgroundResource(R.drawable.shap_white_ss6dp);
                panelBtnView.txt_name.setTextColor(context.getColor(R.color.txt_none));
                if(TextUtils.isEmpty(panelBtnBean.getBind_id())){
                    panelBtnView.img_icon.setBackgroundResource(R.mipmap.panel_btn_icon_unbind_inactive);
                }
                else {
                    panelBtnView.img_icon.setBackgroundResource(R.mipmap.panel_btn_icon_bind_inactive);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return panelBtnBeans==null?0:panelBtnBeans.size();
    }

    private class  PanelBtnView extends RecyclerView.ViewHolder{

        private TextView txt_name;

        private LinearLayout line_btn;

        private ImageView img_icon;

        public PanelBtnView(@NonNull View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);

            line_btn = itemView.findViewById(R.id.line_btn);

            img_icon = itemView.findViewById(R.id.img_icon);
        }
    }
}
