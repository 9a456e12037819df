/*
 * Shows a list of mesh nodes. Each row has a node name, a card whose click goes to the listener by
 * row position, and on/off buttons that send a light command through the FMeshSDK singleton for
 * that row's node. The adapter holds the very list passed to setData. Each mutating method changes
 * that list, then sends the matching RecyclerView notification, so edits should go through these
 * methods to keep the rows and the data in step.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.LightStateCallback

class SingleControlAdapter(context: Context) : RecyclerView.Adapter<SingleControlAdapter.SingleControlViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    /**
     * This is the same list object the caller gave setData, so changes made by either side are
     * seen by both, and changes made outside this adapter send no notification.
     */
    private var mDataSet: MutableList<ExtendedNode> = ArrayList() //数据集合

    /**
     * 填充数据
     * @param dataSet  传入数据
     */
    fun setData(dataSet: MutableList<ExtendedNode> ) {
        // The reference is kept rather than copied, so a later clearData also empties the caller's
        // list.
        mDataSet = dataSet
        notifyDataSetChanged()
    }

    /**
     * 清空数据
     * */
    fun clearData(){
        mDataSet.clear()
        notifyDataSetChanged()
    }

    /**
     * 获取数据集合
     */
    fun getData() : MutableList<ExtendedNode> {
        return mDataSet
    }

    /**
     * 向数据集合中添加数据且不调用notifyDataSetChanged
     * @param  data 获取传递的数据集合
     */
    fun addData(data: List<ExtendedNode>?) {
        if (data != null && data.isNotEmpty()) {
            mDataSet.addAll(data)
            // New items go at the end, so the range starts at the old size: with 5 rows and 3 new
            // items the size becomes 8, and rows 5 to 7 are announced.
            notifyItemRangeInserted(mDataSet.size - data.size,data.size)
        }
    }

    /**
     * 移除
     * @param item 待移的数据
     */
    fun removeItem(item: ExtendedNode) {
        // indexOf compares by equality and finds only the first match; an item not in the list is
        // ignored without notifying.
        val index = mDataSet.indexOf(item)
        if (index != -1) {
            removeItem(index)
        }
    }

    /**
     * 移除
     */
    fun removeItem(position: Int) {
        // An index outside the list makes removeAt throw before any notification is sent.
        mDataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * 创建适配器的ViewHolder
     * @param parent    父布局
     * @param viewType  加载视图类型
     * @return  SingleControlViewHolder    返回 SingleControlViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleControlViewHolder {
        return SingleControlViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.single_control_item,parent,false))
    }

    /**
     * 将数据写入holder
     * @param holder   获取要绑定的 ViewHolder
     * @param position 获取某项索引位置
     *
     */
    override fun onBindViewHolder(holder: SingleControlViewHolder, position: Int) {
        // The node is read once here and captured by the button listeners below, so they act on
        // the node this row showed when it was bound.
        val node = mDataSet[position]
        holder.mNodeNameTv?.text = node.node_name

        // The position is read from the holder at click time, so an insert or remove without a
        // rebind does not leave the click with the old index.
        holder.mClickCardView.setOnClickListener{
            itemClickListener?.onItemClick(holder.layoutPosition)
        }

        holder.mTurnOnLightBtn.setOnClickListener {
            // Sends an on command for this node; the success callback only logs the reported
            // source and state.
            FMeshSDK.getInstance().controlDeviceLightOnOff(node, true, object : LightStateCallback {
                override fun lightState(src: Int, isOnOff: Boolean) {
                    MsgLogger.d(TAG, "sendOnOff $src  $isOnOff")
                }

                override fun lightStateFail(error: String?) {

                }
            })
        }

        holder.mTurnOffLightBtn.setOnClickListener {
            // Same call with false, which switches the node's light off.
            FMeshSDK.getInstance().controlDeviceLightOnOff(node, false, object : LightStateCallback {
                override fun lightState(src: Int, isOnOff: Boolean) {
                    MsgLogger.d(TAG, "sendOnOff $src  $isOnOff")
                }

                override fun lightStateFail(error: String?) {

                }
            })
        }
    }

    /**
     * 获取数据集合的长度
     * @return Int
     *
     */
    override fun getItemCount(): Int {
        // Reports the current size of the held list.
        return mDataSet.let {
            mDataSet.size
        } ?: 0
    }


    /**
     * 通过该方法获取item的点击事件
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }


    /**
     * 定义点击事件接口
     */

    interface OnItemClickListener{
        fun onItemClick(position: Int)
    }

    /**
     * Views are looked up once per holder; the name view is nullable, so binding writes to it with
     * a safe call.
     */
    inner class SingleControlViewHolder(view: View) : RecyclerView.ViewHolder(view){

        val mClickCardView = view.findViewById<CardView>(R.id.single_control_click_cardview)

        val mNodeNameTv: TextView? = view.findViewById(R.id.node_name_tv)

        val mTurnOnLightBtn: Button = view.findViewById(R.id.true_on_light_btn)

        val mTurnOffLightBtn: Button = view.findViewById(R.id.turn_off_light_btn)


    }

    companion object {
        const val TAG = "SingleControlAdapter"
    }
}
