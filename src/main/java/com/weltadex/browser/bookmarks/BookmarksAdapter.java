/*
 * Shows a list of bookmarks, each row holding a title, a URL and a circular favicon loaded through
 * Picasso. Row views are looked up by resource name at runtime through UtilMethods. They are
 * cached in a Holder kept as the view's tag, so recycled rows skip the lookups. The adapter reads
 * the list it was given directly, so changes to that list appear once the adapter is notified.
 */
package com.weltadex.browser.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BookmarksAdapter extends BaseAdapter {

    private ArrayList<BookmarkModel> bookmarks;
    private Context context;
    private int bookmarkItemID;
    private LayoutInflater inflater;

    public BookmarksAdapter(Context context, ArrayList<BookmarkModel> bookmarks, int bookmarkResource) {
        this.context = context;
        this.bookmarks = bookmarks;
        this.bookmarkItemID = bookmarkResource;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return bookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and change if bookmarks are
        // reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            // The row is inflated with no parent, so layout params on the row layout's root are
            // not applied.
            convertView = inflater.inflate(bookmarkItemID, null);

            // The row layout must contain views with the ids bookmark_title, bookmark_url and
            // bookmark_favicon, because they are resolved by name rather than by generated
            // constants.
            holder.title = convertView.findViewById(UtilMethods.getResId(context, "bookmark_title", context.getPackageName()));
            holder.url = convertView.findViewById(UtilMethods.getResId(context, "bookmark_url", context.getPackageName()));
            holder.faviconImage = convertView.findViewById(UtilMethods.getResId(context, "bookmark_favicon", context.getPackageName()));

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        BookmarkModel bookmark = bookmarks.get(position);

        holder.title.setText(bookmark.getPageTitle());
        holder.url.setText(bookmark.getPageURL());

        // handle favicon images
        String faviconURL = UtilMethods.getFaviconURL(bookmark.getPageURL(), true);
        // The favicon is resized to 100 by 100 pixels and then cropped to a circle. Calling into
        // on a recycled ImageView replaces any earlier Picasso request for that view, so a row
        // never shows a stale favicon.
        RequestCreator creator = Picasso.get()
                .load(faviconURL)
                .resize(100, 100)
                .transform(new CropCircleTransformation());
        // If the favicon fails to load, the drawable named empty_web is shown instead.
        creator.error(UtilMethods.getImageResource(context, "empty_web", context.getPackageName()))
                .into(holder.faviconImage);

        return convertView;
    }

    public class Holder {
        TextView title;
        TextView url;
        ImageView faviconImage;
    }
}
