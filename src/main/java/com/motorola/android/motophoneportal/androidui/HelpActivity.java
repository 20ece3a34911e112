package com.motorola.android.motophoneportal.androidui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the help pages, one item each for USB and WI-FI. Selecting an item
 * opens the matching HelpDetailActivity page.
 */
public class HelpActivity extends ListActivity {

    static final boolean DEBUG = false;

    /**
     * position indexes HELP_LIST_INTENTS directly. That array must stay in the same order as
     * HELP_LIST, HELP_LIST_SUM and mHelpIcons. USB_HELP_POS and WIFI_HELP_POS must name the
     * matching positions.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {

        String[] intents = getResources().getStringArray(R.array.HELP_LIST_INTENTS);
        startActivity(new Intent(intents[(int) position], null, getApplicationContext(),
                HelpDetailActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new EfficientAdapter(this));
        setTitle(getResources().getString(R.string.HELP_LIST_TITLE));
    }

    /**
     * The row count comes from HELP_LIST. HELP_LIST_SUM and mHelpIcons need at least as many
     * entries, or getView indexes past their end.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private String[] mHelpData = null;
        /**
         * Row i shows icon i, so this order must follow HELP_LIST.
         */
        private final int[] mHelpIcons = {
                R.drawable.ic_usb, R.drawable.ic_wifi
        };
        private Bitmap[] mIcons = null;
        private String[] mHelpSumData = null;

        public EfficientAdapter(Context context) {
            mContext = context;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

            // Icons bound to the rows.
            mIcons = new Bitmap[mHelpIcons.length];
            // Bitmaps are decoded once here, so binding a row never decodes again.
            for (int i = 0; i < mHelpIcons.length; i++) {
                mIcons[i] = BitmapFactory.decodeResource(context.getResources(), mHelpIcons[i]);

            }

            mHelpData = context.getResources().getStringArray(R.array.HELP_LIST);
            mHelpSumData = context.getResources().getStringArray(R.array.HELP_LIST_SUM);
        }

        /**
         * The number of items in the list is determined by the number of help
         * entries in our array.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mHelpData.length;
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficent to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no
            // need to re-inflate it. We only inflate a new View when the
            // convertView supplied by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

                // Creates a ViewHolder and store references to the children
                // views we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.text_sum = (TextView) convertView.findViewById(R.id.text_sum);
                // The holder is stored on the view, so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.

            holder.text.setText(mHelpData[position]);
            holder.text_sum.setText(mHelpSumData[position]);
            holder.icon.setImageBitmap(mIcons[position]);

            return convertView;
        }

        static class ViewHolder {
            TextView text;
            TextView text_sum;
            ImageView icon;
        }
    }
}
