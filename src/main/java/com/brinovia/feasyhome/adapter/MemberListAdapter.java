/*
 * Lists family members in a RecyclerView with a name and either a delete icon or a manager label,
 * chosen by the member's auth type. Rows have no click handling here. A private helper renders a
 * Base64-encoded SVG into a bitmap through the AndroidSVG library.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caverock.androidsvg.SVG;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.MemberBean;

import java.io.ByteArrayInputStream;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private List<MemberBean> memberBeans;

    public List<MemberBean> getMemberBeans() {
        return memberBeans;
    }

    /**
     * Keeps the given list itself and redraws every row. A null list shows no rows.
     */
    public void setMemberBeans(List<MemberBean> memberBeans) {
        this.memberBeans = memberBeans;
        notifyDataSetChanged();
    }

    public MemberListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  v = LayoutInflater.from(this.context).inflate(R.layout.member_list_item, parent, false);
        return new MemberViewhold(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof MemberViewhold){
            MemberBean memberBean = memberBeans.get(position);
            MemberViewhold memberViewhold = (MemberViewhold) holder;
            memberViewhold.txt_name.setText(memberBean.getUsername());
            // The auth type must not be null, since equals is called on it. Only the exact string
            // manage counts as a manager.
            if(memberBean.getAuth_type().equals("manage"))
            {
                // INVISIBLE rather than GONE keeps the hidden view's space, so rows keep the same
                // layout whichever view shows. Each branch sets both views because rows are
                // reused.
                memberViewhold.img_del.setVisibility(View.INVISIBLE);
                memberViewhold.txt_manage.setVisibility(View.VISIBLE);
            }else{
                memberViewhold.img_del.setVisibility(View.VISIBLE);
                memberViewhold.txt_manage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return memberBeans==null?0:memberBeans.size();
    }

    private class MemberViewhold extends RecyclerView.ViewHolder{

        private ImageView img_head,img_del;

        private TextView txt_name,txt_manage;

        public MemberViewhold(@NonNull View itemView) {
            super(itemView);
            img_head = itemView.findViewById(R.id.img_head);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_manage = itemView.findViewById(R.id.txt_manage);
            img_del = itemView.findViewById(R.id.img_del);
        }
    }

    /**
     * Returns null instead of throwing on any failure, after printing the stack trace, so callers
     * must handle a null bitmap.
     */
    private Bitmap base64SvgToBitmap(String base64Svg) {
        try {
            // 将base64字符串转换为byte数组
            byte[] bytes = Base64.decode(base64Svg, Base64.DEFAULT);

            // 创建SVG对象
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(bytes));

            // 渲染SVG内容到Picture对象
            Picture picture = svg.renderToPicture();

            // 创建Bitmap对象并绘制SVG内容
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap takes the rendered picture's own size in ARGB_8888. A picture with zero
            // width or height makes createBitmap throw, which ends in the null return.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(picture);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
