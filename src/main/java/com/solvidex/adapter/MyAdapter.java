/*
 * Binds a list of string maps to rows of the item_blelist layout, showing each entry's "name" and
 * "mac" values. The constructor hands everything to SimpleAdapter but also keeps the data as its
 * own list, which getCount, getItem and getView read directly. getView fills the two text views
 * itself through a cached ViewHolder.
 */
package com.solvidex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solvidex.sl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAdapter extends SimpleAdapter {
    private static String TAG="MyAdapter";
    ArrayList<HashMap<String,String>> list;
    LayoutInflater inflater;
    Context mContext;

    public MyAdapter(android.content.Context context, List<? extends Map<String, ?>> data,
                     int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        Log.d(TAG,"MyAdapter create");
        inflater = LayoutInflater.from(context);
       // Throws ClassCastException if data is some other List type; the element types are not
       // checked here.
       this.list=(ArrayList<HashMap<String,String>>)data;
        mContext=context;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows nothing instead of failing.
        if (list==null){
            Log.d(TAG,"getCount = 0");
            return 0;
        }else
            return list.size();

    }


    @Override
    public Object getItem(int position) {
        if (list==null){
            Log.d(TAG,"list = null");
            return null;
        }
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the data changes.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // Rows are inflated once and their TextViews cached in the tag, which assumes every
        // convertView came from this method.
        if (convertView==null){
            // A null parent means the layout params of the row's XML root are not applied.
            convertView=inflater.inflate(R.layout.item_blelist,null);
            holder=new ViewHolder();
            holder.bleName=(TextView)convertView.findViewById(R.id.name);
            holder.bleMac=(TextView)convertView.findViewById(R.id.mac);
            convertView.setTag(holder);
        }else {
            holder=(ViewHolder)convertView.getTag();
        }
        // 根据数据源position的位置显示出每一个item项
        HashMap<String,String> infoMap=list.get(index);
        // A missing key yields null, which the TextView shows as empty text.
        holder.bleName.setText(infoMap.get("name"));
        holder.bleMac.setText(infoMap.get("mac"));
        return convertView;
    }

    private class ViewHolder{
        public TextView bleName;
        public TextView bleMac;
    }
}
