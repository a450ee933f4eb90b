/*
 * List adapter that shows strings, one per row in a single TextView, and filters them by
 * case-insensitive substring. mStringFilterList keeps the full list while cadenas holds the rows
 * shown now. ValueFilter computes matches off the UI thread, and publishResults swaps cadenas and
 * refreshes the list.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter implements Filterable {

    private Activity context;

    private ArrayList<String> cadenas = new ArrayList<>();

    private ArrayList<String> mStringFilterList;
    private ValueFilter valueFilter;

    private LayoutInflater inflater;

    public CustomAdapter(Activity context, ArrayList<String> cadenas) {
        this.context = context;
        this.cadenas = cadenas;
        // Both fields start as the caller's list object, so changes the caller makes to it show up
        // until the first filter result replaces cadenas.
        mStringFilterList = cadenas;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getFilter();
    }

    @Override
    public int getCount() {
        return cadenas.size();
    }

    @Override
    public String getItem(int position) {
        return cadenas.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every item id is 0, so ids cannot tell rows apart.
        return 0;
    }

    public class ViewHolder {
        TextView tname;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;


        // A recycled row reuses the holder stored in its tag, which skips inflation and the view
        // lookup.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.activity_vacio, null);

            holder.tname = (TextView) view.findViewById(R.id.textView1);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.tname.setText(cadenas.get(position));
        holder.tname.setTextSize(18);

        return view;
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list. Otherwise "ar", for example,
            // matches both "ARROZ" and "Harina".
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterList = new ArrayList<>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    if (mStringFilterList.get(i).toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filterList.add(mStringFilterList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;

        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the shown list with the filter result.
            cadenas = (ArrayList<String>) results.values;
            notifyDataSetChanged();


        }
    }
}
