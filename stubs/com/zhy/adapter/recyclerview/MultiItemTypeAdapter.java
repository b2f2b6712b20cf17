// Stand-in for com.zhy.adapter.recyclerview.MultiItemTypeAdapter (hongyangAndroid base-rvadapter library):
// a RecyclerView adapter over a list it shares with its caller (getDatas() is that very list), with item click
// and long-click listeners. Subclasses create and bind the rows (CommonAdapter: one layout).
package com.zhy.adapter.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected List<T> mDatas;
    protected OnItemClickListener mOnItemClickListener;
    // row -> (its position in the RecyclerView's adapter) - (its position here), when another adapter wraps this one
    private final Map<ViewHolder, Integer> wrapOffsets = new WeakHashMap<>();

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    /** Notes, while a row is bound at position, how far a wrapping adapter (headers) shifts it. */
    protected void onRowBound(ViewHolder viewHolder, int position) {
        int adapterPosition = viewHolder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            wrapOffsets.put(viewHolder, adapterPosition - position);
        }
    }

    private int positionOf(ViewHolder viewHolder) {
        int adapterPosition = viewHolder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) return adapterPosition;
        Integer offset = wrapOffsets.get(viewHolder);
        return offset == null ? adapterPosition : adapterPosition - offset;
    }

    /** Makes the row's view report clicks to the listener set now or later, with the row's position here. */
    protected void setListener(final ViewHolder viewHolder) {
        viewHolder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = positionOf(viewHolder);
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, viewHolder, position);
                }
            }
        });
        viewHolder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = positionOf(viewHolder);
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    return mOnItemClickListener.onItemLongClick(v, viewHolder, position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
