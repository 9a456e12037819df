/*
 * Backs a Spinner with GroupLocationBean items, showing each item's text in a single spinner_item
 * row. The list is kept as passed and must not be null, because getCount calls size on it
 * directly.
 */
package com.brinovia.feasyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.GroupLocationBean;

import java.util.List;

public class SpinnerLocationAdapter extends BaseAdapter {



    private Context context;
    private List<GroupLocationBean> datas;

    public SpinnerLocationAdapter(Context context, List<GroupLocationBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the item id, so an id names the same item only while the list
        // order stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row with no parent, and the text comes from getText of the bean
        // at that position.
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item,null);
        TextView textView = view.findViewById(R.id.text1);
        textView.setText(datas.get(position).getText());
        return view;
    }
}
