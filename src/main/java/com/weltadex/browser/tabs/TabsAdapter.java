/*
 * Feeds the Tab list to a list view as cards showing each tab's title, screenshot thumbnail and
 * favicon, highlighting the current tab and wiring a close button back to the browser activity.
 * Each getView call reads the tab fresh through Tab, which reads its fragment's webView, and
 * reuses row views through a Holder stored in the view's tag. The list is held by reference, so
 * whatever the owner adds or removes appears the next time the view redraws.
 */
package com.weltadex.browser.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.weltadex.browser.ActBrowser;
import com.weltadex.common.util.UtilMethods;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class TabsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Tab> tabsList;
    private int tabLayoutID;
    private ActBrowser browser;

    public TabsAdapter(Activity context, ActBrowser browser, ArrayList<Tab> tabsList, int tabLayoutID) {
        this.context = context;
        this.tabsList = tabsList;
        this.tabLayoutID = tabLayoutID;
        this.browser = browser;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.tabsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Tab, so anything wanting the tab must index
        // tabsList.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        Holder holder;

        if (convertView == null) {

            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            vi = inflater.inflate(tabLayoutID, null);
            holder = new Holder();
            // views are looked up by resource name at runtime

            holder.pageImg = vi.findViewById(UtilMethods.getResId(context, "website_image", context.getPackageName()));
            holder.pageTitle = vi.findViewById(UtilMethods.getResId(context, "website_title", context.getPackageName()));
            holder.mainCard = vi.findViewById(UtilMethods.getResId(context, "main_tab_card", context.getPackageName()));
            holder.faviconImage = vi.findViewById(UtilMethods.getResId(context, "favicon", context.getPackageName()));
            holder.closeBtn = vi.findViewById(UtilMethods.getResId(context, "close", context.getPackageName()));

            // Caching the found views in the tag lets recycled rows skip the name-based lookups.
            vi.setTag( holder );
        } else
            holder = (Holder) vi.getTag();

        final Tab tab = tabsList.get(position);
        holder.pageTitle.setText(tab.getPageTitle());
        // Only the tab flagged current gets the accent background; every other row is set to
        // transparent, which recycled rows need so an earlier highlight does not carry over.
        if(tab.isCurrentTab()){
            holder.mainCard.setCardBackgroundColor(UtilMethods.getColorResource(context, "colorAccent",
                    context.getPackageName()));
        } else{
            holder.mainCard.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        // Any exception while setting the screenshot falls back to the placeholder image.
        try{
            holder.pageImg.setImageBitmap(tab.getScreenshot());
        }catch (Exception e){
            holder.pageImg.setImageResource(UtilMethods.getImageResource(context, "empty_web",
                    context.getPackageName()));
        }

        if(tab.isEmptyTab()){
            holder.faviconImage.setImageResource(UtilMethods.getImageResource(context, "empty_web",
                    context.getPackageName()));
        } else{
            // The favicon is fetched by Picasso from a URL derived from the page URL, scaled to
            // 100 by 100 and cropped to a circle, with the placeholder shown if loading fails.
            RequestCreator picasso = Picasso.get()
                    .load(UtilMethods.getFaviconURL(tab.getPageURL(),true))
                    .resize(100,100)
                    .transform(new CropCircleTransformation());

            picasso.error(UtilMethods.getImageResource(context, "empty_web",
                    context.getPackageName())).into(holder.faviconImage);
        }
        // The listener is replaced on every bind, so a recycled row closes the tab at the position
        // it was last bound to.
        holder.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browser.closeTabFromList(position);
            }
        });
        return vi;
    }

    /**
     * Holds a row's child views so they are looked up once per inflated row.
     */
    public class Holder {
        ImageView pageImg;
        TextView pageTitle;
        ImageView faviconImage;
        CardView mainCard;
        ImageView closeBtn;
    }
}
