/*
 * Backs a list with Kktv4DP rows, inflating viewID for new rows and leaving data binding to
 * renderView in subclasses. add, remove and removeAll only change the backing list, so callers
 * must call notifyDataSetChanged themselves.
 */
package com.welmelor.nv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 以Kktv4DP为数据的列表适配器, 子类实现renderView. null数据表示"无数据"行.
 */
public abstract class Kktv4DPListAdapter extends BaseAdapter {
	protected Context context;
	private int viewID;
	private List<Kktv4DP> items = new ArrayList<Kktv4DP>();

	public Kktv4DPListAdapter(Context context, int viewID) {
		this.context = context;
		this.viewID = viewID;
	}

	public abstract View renderView(int position, View convertView, Kktv4DP dp);

	public void add(Kktv4DP dp) {
		items.add(dp);
	}

	public void remove(int position) {
		items.remove(position);
	}

	public void removeAll() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are removed.
		return position;
	}

	//"无数据"行不参与复用, 复用时不会与数据行混用; 只有一种视图类型, 也可用作Spinner的适配器
	@Override
	public int getItemViewType(int position) {
		return items.get(position) == null ? IGNORE_ITEM_VIEW_TYPE : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only new views are inflated. Recycled ones reach renderView as they are, so
			// renderView must reset every field it sets.
			convertView = LayoutInflater.from(context).inflate(viewID, parent, false);
		}
		// dp is null for a no-data row.
		return renderView(position, convertView, items.get(position));
	}
}
