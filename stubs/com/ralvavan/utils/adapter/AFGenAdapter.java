// Stand-in for the maker's generic list adapter: rows of the given view class over the given list.
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class AFGenAdapter<T> extends BaseAdapter {

    /**
     * A row view implementing this is given the item it shows.
     */
    public interface Bindable<T> {
        void bind(T item);
    }

    private Context _context;
    private List<T> _items;
    private Class<? extends View> _itemViewClass;

    /**
     * The list is kept, not copied. The row class needs a public (Context) constructor.
     */
    public AFGenAdapter(Context context, List<T> items, Class<? extends View> itemViewClass) {
        _context = context;
        _items = items;
        _itemViewClass = itemViewClass;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public T getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            try {
                view = _itemViewClass.getConstructor(Context.class).newInstance(_context);
            } catch (Exception e) {
                throw new RuntimeException("Cannot create a row of " + _itemViewClass.getName(), e);
            }
        }
        if (view instanceof Bindable) {
            ((Bindable<T>) view).bind(getItem(position));
        }
        return view;
    }
}
