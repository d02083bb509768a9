/*
 * Presents a list of NewChecker.sku entries in a list view. Each entry is copied into an internal
 * SkuItem that records its list index as the item id. getView inflates the row layout only when no
 * recycled row is supplied and caches its child views in a ViewHolder stored as the row's tag. It
 * then binds the name, icon, price or check mark, and an optional subheader. The copies are taken
 * once in the constructor, so later changes to the source objects' price or bought fields are not
 * shown until a new adapter is built.
 */
package com.belnevo.toucher.checker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;

import java.util.ArrayList;

public class ItemListAdapter<T> extends BaseAdapter
{
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Used only to reach resources when loading each row's icon drawable.
     */
    private Context mContext;
    /**
     * Layout resource id inflated for every new row; getView passes it through unchanged.
     */
    private int mResource;
    private LayoutInflater mInflater;
    private ArrayList<SkuItem> itemList;
    private boolean rightIcon = false;

    public ItemListAdapter(Context context, ArrayList<NewChecker.sku> objects, int resource)
    {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        itemList = new ArrayList<SkuItem>();
        for (int i = 0; i < objects.size(); i++)
        {
            // The loop index becomes the id, so getItemId(p) equals p for every valid position.
            itemList.add(new SkuItem(objects.get(i), i));
        }
    }

    public boolean isRightIcon()
    {
        return rightIcon;
    }

    public void setRightIcon(boolean rightIcon)
    {
        this.rightIcon = rightIcon;
    }

    @Override
    public int getCount()
    {

        return itemList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // An out-of-range position yields null instead of throwing, and getItemId below yields -1
        // for the same case.
        return (position < 0 || position >= itemList.size() ? null : itemList.get(position));
    }

    @Override
    public long getItemId(int position)
    {
        return (position < 0 || position >= itemList.size() ? -1 : itemList.get(position).Id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
    {
        View view;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so the child views are looked up once
        // and kept in the tag for reuse.
        if (convertView == null)
        {
            // attachToRoot is false because the list view attaches the returned row itself.
            view = mInflater.inflate(resource, parent, false);

            holder = new ViewHolder();
            holder.mHead = (TextView) view.findViewById(Rchooser.getIdR("item_head"));
            holder.mSubHead = (TextView) view.findViewById(Rchooser.getIdR("item_subhead"));
            holder.mPrice = (TextView) view.findViewById(Rchooser.getIdR("item_price"));
            holder.mIcon = (ImageView) view.findViewById(Rchooser.getIdR("item_icon"));
            holder.mCheck = (CheckBox) view.findViewById(Rchooser.getIdR("item_check"));
            view.setTag(holder);


        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.mHead.setText(itemList.get(position).name);
        holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(itemList.get(position).icon));
        // Bought items hide the price and show the check box instead of a price string.
        if (!itemList.get(position).bought)
        {
            holder.mPrice.setText(itemList.get(position).price);
        }
        else
        {
            holder.mPrice.setVisibility(View.GONE);
            holder.mCheck.setVisibility(View.VISIBLE);
        }
        // The subhead view is optional, so a layout without it skips this step.
        if (holder.mSubHead != null)
        {
            holder.mSubHead.setText(itemList.get(position).subHeader);
        }
        return view;
    }

    /**
     * Snapshot of a source sku plus the position-based id returned by getItemId.
     */
    private class SkuItem extends NewChecker.sku
    {
        public long Id;

        SkuItem(NewChecker.sku source, long id)
        {
            super(source.sku, source.name, source.subHeader, source.icon, source.price, source.bought);
            Id = id;
        }
    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    private class ViewHolder
    {
        CheckBox mCheck;
        TextView mHead;
        TextView mSubHead;
        TextView mPrice;
        ImageView mIcon;
    }
}
