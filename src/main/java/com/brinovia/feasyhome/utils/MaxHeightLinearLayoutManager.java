/*
 * Limits a RecyclerView's size along its layout axis to maxLine items. While the item count is at
 * most maxLine, the normal LinearLayoutManager measurement runs. Above that count,
 * isAutoMeasureEnabled returns false, so RecyclerView calls onMeasure here, which sizes the list
 * from the first item alone. Both overrides use the same threshold, which keeps the custom branch
 * reachable only when auto-measure is off.
 */
package com.brinovia.feasyhome.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MaxHeightLinearLayoutManager extends LinearLayoutManager {

    private int mMaxLine;

    public MaxHeightLinearLayoutManager(Context context,int maxLine) {
        super(context);
        setMaxLine(maxLine);
    }

    public MaxHeightLinearLayoutManager(Context context, int orientation, boolean reverseLayout,int maxLine) {
        super(context, orientation, reverseLayout);
        setMaxLine(maxLine);
    }

    /**设置RecyclerView最大高度的最大行数
     * @param maxLine 达到 maxLine 要求的最大行数的条目时候，RecyclerView的高度无法再继续增加
     */
    private void setMaxLine(int maxLine){
        // Zero or negative would make the size product below zero or meaningless, so it is
        // rejected at construction.
        if (maxLine<=0){
            throw new IllegalArgumentException("maxLine must be greater than 0");
        }
        this.mMaxLine = maxLine;
    }

    //条目数超过 maxLine 时，按第一个条目的大小乘以 maxLine 计算RecyclerView的尺寸
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Example: with maxLine 3, two items take the normal path and five items take the custom
        // one.
        if (getItemCount()<=mMaxLine||getItemCount()==0){
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        //RecyclerView的实际大小和orientation有关
        int orientation = getOrientation();

        //获取一个实际item对象，测量他的宽、高,计算期望RecyclerView的宽、高

        View view = recycler.getViewForPosition(0);
        // The item is attached only long enough to measure it with margins and decoration insets,
        // then recycled, so position 0 is bound on every custom measure pass.
        addView(view);
        measureChildWithMargins(view, 0, 0);

        int width = getDecoratedMeasuredWidth(view);
        int height = getDecoratedMeasuredHeight(view);
        removeAndRecycleView(view,recycler);


        //上面已经得到RecyclerView的期望大小，这里修改RecyclerView的MeasuredDimension
        int specModeHeight = View.MeasureSpec.getMode(heightSpec);
        int specModeWidth = View.MeasureSpec.getMode(widthSpec);

        // Horizontal lists keep the height from an EXACTLY spec, otherwise the first item's
        // height; the width becomes item width times maxLine, e.g. 120 px and maxLine 3 give 360
        // px.
        if (orientation ==  RecyclerView.HORIZONTAL){
            if (specModeHeight== View.MeasureSpec.EXACTLY){
                height = View.MeasureSpec.getSize(heightSpec);
            }
            //计算实际RecyclerView应该的width
            width = width * mMaxLine;
        }else
        {
            // Vertical lists mirror the horizontal case: the width comes from an EXACTLY spec when
            // given, and the height is the item height times maxLine.
            if (specModeWidth== View.MeasureSpec.EXACTLY){
                width = View.MeasureSpec.getSize(widthSpec);
            }
            //计算实际RecyclerView应该的height
            height = height*mMaxLine;
        }


        //设置实际RecyclerView的大小
        setMeasuredDimension(width,height);



    }

    //条目数超过 maxLine 时关闭自动测量，由 onMeasure 自行计算尺寸
    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning false only above maxLine is what makes RecyclerView use the onMeasure override
        // instead of its own measurement.
        if (getItemCount()<=mMaxLine){
            return super.isAutoMeasureEnabled();
        }else
            return false;
    }

}
