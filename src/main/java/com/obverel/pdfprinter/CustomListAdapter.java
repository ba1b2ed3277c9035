/*
 * Supplies list rows that each show a status string next to an icon: a row whose status starts
 * with Error gets the error drawable, and any other gets the done drawable. getView reuses
 * recycled rows through a ViewHolder kept in the view tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.obverel.pdfprinter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public  class CustomListAdapter extends BaseAdapter
{

    private Activity activity;
    private ArrayList<ListModel> data;
    /**
     * Static, so every adapter instance shares one inflater, and each new adapter's constructor
     * replaces it.
     */
    private static LayoutInflater inflater=null;
    public Resources res;
    ListModel tempValues=null;
    int i=0;

    public CustomListAdapter(Activity a, ArrayList d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;

        inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the ListModel stored at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi=convertView;
        ViewHolder holder;

        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.listimagestatus, null);
            holder = new ViewHolder();
            holder.status = vi.findViewById(R.id.text1);
            holder.image = vi.findViewById(R.id.image1);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();
        // With an empty list, the row shows a prompt and the error icon instead of a model's
        // status.
        if(data.size()<=0)
        {
            holder.status.setText("Select a printer.");
            // getIdentifier looks up the drawable at run time from its full package:type/name
            // string.
            holder.image.setImageResource(
                    res.getIdentifier("com.obverel.pdfprinter:drawable/"+ "ic_error_black_24dp",null,null));
        }
        else
        {
            tempValues=null;
            tempValues = data.get( position );
            holder.status.setText(tempValues.getStatus());
            // The Error prefix check is case-sensitive.
            if(tempValues.getStatus().startsWith("Error"))
                holder.image.setImageResource(res.getIdentifier("com.obverel.pdfprinter:drawable/"+ "ic_error_black_24dp",null,null));
            else
                holder.image.setImageResource(res.getIdentifier("com.obverel.pdfprinter:drawable/"+ "ic_done_black_24dp",null,null));
        }
        vi.invalidate();
        return vi;
    }

    public static class ViewHolder{

        public TextView status;
        public ImageView image;

    }
}
