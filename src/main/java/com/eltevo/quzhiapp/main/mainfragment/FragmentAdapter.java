/*
 * Binds a list of string maps into RecyclerView rows, one row per map. The Type passed in at
 * construction fixes one view type for every row: getItemViewType returns its ordinal,
 * onCreateViewHolder inflates and wraps the matching layout, and onBindViewHolder fills the holder
 * by its class. ITEM_TYPE_DETECTION has its own layout and keys (cover_img, title). The other
 * three share one layout and fill an image, a title and a status flag from the same keys in the
 * same way. Images load through Picasso, with a placeholder shown until they arrive.
 */
package com.eltevo.quzhiapp.main.mainfragment;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevo.quzhiapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ordinals double as view-type ids: getItemViewType returns them and onCreateViewHolder
     * compares against them, so the two stay in step however the constants are ordered.
     */
    public static enum Type{
        ITEM_TYPE_FEATURED,
        ITEM_TYPE_DETECTION,
        ITEM_TYPE_NEW,
        ITEM_TYPE_FEATURED_CHILD
    }

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Fixed at construction, so all rows of one adapter share one view type and one holder class.
     */
    private Type mType;
    private ArrayList<HashMap<String,String>> tabAryData;

    /**
     * The list is kept by reference, so rows the caller adds or clears show up after a notify
     * call.
     */
    public FragmentAdapter(Context context, ArrayList<HashMap<String,String>> aryData, Type type){
        mContext = context;
        tabAryData = aryData;
        mType = type;
        inflater = LayoutInflater.from(mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder holder = null;

        // attachToRoot is false in every branch because RecyclerView adds the row view itself. The
        // last three types inflate the same layout and differ only in holder class.
        if (viewType == Type.ITEM_TYPE_DETECTION.ordinal()){
            v = inflater.inflate(R.layout.fragment_item_detection,parent,false);
            holder = new DetectionViewHolder(v);
        }else if (viewType == Type.ITEM_TYPE_FEATURED.ordinal()){
            v = inflater.inflate(R.layout.fragment_item_featured, parent, false);
            holder = new FeaturedViewHolder(v);
        }else if (viewType == Type.ITEM_TYPE_NEW.ordinal()){
            v = inflater.inflate(R.layout.fragment_item_featured, parent, false);
            holder = new NewViewHolder(v);
        }else if (viewType == Type.ITEM_TYPE_FEATURED_CHILD.ordinal()){
            v = inflater.inflate(R.layout.fragment_item_featured,parent,false);
            holder = new DetectionViewHolderChild(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes straight into the live list, so the list must not shrink before the
        // adapter has been notified.
        HashMap<String,String> info = tabAryData.get(position);

        // The four holder classes are unrelated, so at most one of these checks matches even
        // though they are not chained with else.
        if (holder instanceof DetectionViewHolder){
            DetectionViewHolder detectionViewHolder = (DetectionViewHolder) holder;
            Picasso.with(mContext).load(info.get("cover_img")).placeholder(R.drawable.img_bg2).into(detectionViewHolder.dImg);
            detectionViewHolder.dText.setText(info.get("title"));
        }if (holder instanceof FeaturedViewHolder){
            FeaturedViewHolder featuredViewHolder = (FeaturedViewHolder) holder;
            // Picasso cancels any earlier load into the same ImageView, so a recycled row does not
            // end up with the image of the row it showed before.
            Picasso.with(mContext).load(info.get("media_url_pub")).placeholder(R.drawable.img_bg).into(featuredViewHolder.fImg);
            featuredViewHolder.fContent.setText(info.get("title_pub"));
            // Each row must carry publish_status, and when it is "1" also takenum as an integer
            // string, or equals and parseInt throw. Both branches set visibility, which a recycled
            // holder needs in order to drop the previous row's state.
            if (info.get("publish_status").equals("1")){
                featuredViewHolder.fFlag.setVisibility(View.VISIBLE);
                // Strictly above 10000 gets the orange label: takenum 10001 does, while 10000 gets
                // the green one.
                if (Integer.parseInt(info.get("takenum")) > 10000) {
                    featuredViewHolder.fFlag.setText("最热");
                    featuredViewHolder.fFlag.setBackgroundColor(Color.parseColor("#ef940b"));
                }else {
                    featuredViewHolder.fFlag.setText("最新");
                    featuredViewHolder.fFlag.setBackgroundColor(Color.parseColor("#5ccc70"));
                }
            }else {
                // INVISIBLE rather than GONE keeps the flag's space, so the row layout is the same
                // whether or not the flag shows.
                featuredViewHolder.fFlag.setVisibility(View.INVISIBLE);
            }

        }if (holder instanceof NewViewHolder){
            NewViewHolder newViewHolder = (NewViewHolder) holder;
            Picasso.with(mContext).load(info.get("media_url_pub")).placeholder(R.drawable.img_bg).into(newViewHolder.nImg);
            newViewHolder.nContent.setText(info.get("title_pub"));
            if (info.get("publish_status").equals("1")){
                newViewHolder.nFlag.setVisibility(View.VISIBLE);
                if (Integer.parseInt(info.get("takenum")) > 10000) {
                    newViewHolder.nFlag.setText("最热");
                    newViewHolder.nFlag.setBackgroundColor(Color.parseColor("#ef940b"));
                }else {
                    newViewHolder.nFlag.setText("最新");
                    newViewHolder.nFlag.setBackgroundColor(Color.parseColor("#5ccc70"));
                }
            }else {
                newViewHolder.nFlag.setVisibility(View.INVISIBLE);
            }
        }if (holder instanceof DetectionViewHolderChild){
            DetectionViewHolderChild detectionViewHolderChild = (DetectionViewHolderChild)holder;
            Picasso.with(mContext).load(info.get("media_url_pub")).placeholder(R.drawable.img_bg).into(detectionViewHolderChild.dcImg);
            detectionViewHolderChild.dcContent.setText(info.get("title_pub"));
            if (info.get("publish_status").equals("1")){
                detectionViewHolderChild.dcFlag.setVisibility(View.VISIBLE);
                if (Integer.parseInt(info.get("takenum")) > 10000) {
                    detectionViewHolderChild.dcFlag.setText("最热");
                    detectionViewHolderChild.dcFlag.setBackgroundColor(Color.parseColor("#ef940b"));
                }else {
                    detectionViewHolderChild.dcFlag.setText("最新");
                    detectionViewHolderChild.dcFlag.setBackgroundColor(Color.parseColor("#5ccc70"));
                }
            }else {
                detectionViewHolderChild.dcFlag.setVisibility(View.INVISIBLE);
            }
        }

        // Records the position the row was last bound at; it holds only until rows are inserted,
        // removed or moved without a rebind.
        holder.itemView.setTag(position);
    }

    /**
     * The position is ignored and the result depends only on mType: ITEM_TYPE_FEATURED gives 0 and
     * ITEM_TYPE_FEATURED_CHILD gives 3, which onCreateViewHolder maps back to a layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (mType == Type.ITEM_TYPE_DETECTION){
            position = Type.ITEM_TYPE_DETECTION.ordinal();
        }else if (mType == Type.ITEM_TYPE_FEATURED){
            position = Type.ITEM_TYPE_FEATURED.ordinal();
        }else if (mType == Type.ITEM_TYPE_NEW){
            position = Type.ITEM_TYPE_NEW.ordinal();
        }else if (mType == Type.ITEM_TYPE_FEATURED_CHILD){
            position = Type.ITEM_TYPE_FEATURED_CHILD.ordinal();
        }

        return position;
    }


    @Override
    public int getItemCount() {
        // Reads the live list size, so rows the owner adds are counted once it calls notify.
        return tabAryData.size();
    }

    /**
     * Looks up the image, flag and title views once per inflated row, so binding does no
     * findViewById.
     */
    public class FeaturedViewHolder extends RecyclerView.ViewHolder{

        ImageView fImg;
        TextView fFlag;
        TextView fContent;

        public FeaturedViewHolder(View itemView) {
            super(itemView);

            fImg = itemView.findViewById(R.id.featured_item_img);
            fFlag = itemView.findViewById(R.id.featured_item_flag);
            fContent = itemView.findViewById(R.id.featured_item_content);
        }
    }


    public class DetectionViewHolder extends RecyclerView.ViewHolder{

        ImageView dImg;
        TextView dText;

        public DetectionViewHolder(View itemView) {
            super(itemView);

            dImg = itemView.findViewById(R.id.detection_item_img);
            dText = itemView.findViewById(R.id.detection_item_text);
        }

    }

    /**
     * Uses the featured layout's ids because onCreateViewHolder inflates that layout for this type
     * too.
     */
    public class NewViewHolder extends RecyclerView.ViewHolder{

        ImageView nImg;
        TextView nFlag;
        TextView nContent;

        public NewViewHolder(View itemView) {
            super(itemView);

            nImg = itemView.findViewById(R.id.featured_item_img);
            nFlag = itemView.findViewById(R.id.featured_item_flag);
            nContent = itemView.findViewById(R.id.featured_item_content);
        }
    }

    /**
     * Same lookup on the same layout as FeaturedViewHolder; only its class picks the branch in
     * onBindViewHolder.
     */
    public class DetectionViewHolderChild extends RecyclerView.ViewHolder{

        ImageView dcImg;
        TextView dcFlag;
        TextView dcContent;

        public DetectionViewHolderChild(View itemView) {
            super(itemView);

            dcImg = itemView.findViewById(R.id.featured_item_img);
            dcFlag = itemView.findViewById(R.id.featured_item_flag);
            dcContent = itemView.findViewById(R.id.featured_item_content);
        }



    }



}
