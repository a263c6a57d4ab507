/*
 * Binds feed items to RecyclerView rows. The list passes in the items, the row layout id and the
 * display options. getItemViewType separates null entries (header and placeholders) from item
 * rows; onCreateViewHolder inflates the row layout or builds an empty spacer view.
 * onBindViewHolder fills the title, feed and date line, image, star, playing marker and download
 * status from the item and from the application context's playback state. The mutation methods
 * change items in place and send the matching RecyclerView notification; a caller that changes
 * items directly must notify the adapter itself.
 */
package app.feed.list.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import go.ksa.shopping.R;

/**
 * Rows of the feed list. A null at position 0 is the header row and any other null an ad
 * placeholder row; both are plain full-width views. Item rows use the layout given by the list.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    /**
     * The view types are negative so they cannot clash with a layout resource id, which is what
     * item rows use.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_PLACEHOLDER = -2;

    /** Option flag of getFeedItemOptions(): rows in dark colours. */
    public static final int OPTION_DARK = 1;

    public ApplicationContext appContext;
    /**
     * May hold nulls: a null at position 0 is the header and any other null is a placeholder. The
     * list itself is never null, since the constructor and replaceItems substitute an empty list.
     */
    public List<FeedItem> items;
    public Module module;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public int layoutId;
    public int layoutIdThumb;
    /**
     * Height in pixels of the header spacer row; placeholder rows get height 0.
     */
    public int padding;
    public boolean isGrid;
    public boolean showDivider;
    public String layout;
    /**
     * Bit flags; only OPTION_DARK is tested in this class.
     */
    public int options;
    public int spanCount;
    public boolean paused;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layoutIdThumb, int padding, boolean isGrid,
                           boolean showDivider, String layout, int options, int spanCount) {
        this.appContext = appContext;
        this.items = items != null ? items : new ArrayList<>();
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layoutId = layoutId;
        // Rows with several thumbnails would use layoutIdThumb; the items carry one image.
        this.layoutIdThumb = layoutIdThumb;
        this.padding = padding;
        this.isGrid = isGrid;
        this.showDivider = showDivider;
        this.layout = layout;
        this.options = options;
        this.spanCount = spanCount;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView feed;
        public SimpleDraweeView image;
        public TextView star;
        public TextView playing;
        public TextView download;
        public ProgressBar progress;
        public View divider;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.ui_row_title);
            feed = view.findViewById(R.id.ui_row_feed);
            image = view.findViewById(R.id.ui_row_image);
            star = view.findViewById(R.id.ui_row_star);
            playing = view.findViewById(R.id.ui_row_playing);
            download = view.findViewById(R.id.ui_row_download);
            progress = view.findViewById(R.id.ui_row_progress);
            divider = view.findViewById(R.id.ui_row_divider);
        }
    }

    public FeedItem getItem(int position) {
        // An out-of-range position gives null, the same as a header or placeholder, so binding
        // treats it as a row with nothing to fill.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * -1 for the header, -2 for a placeholder; an item row's type is its layout id, so rows of
     * different layouts never share views through the app's shared view pool.
     */
    @Override
    public int getItemViewType(int position) {
        // e.g. items [null, a, null] give types -1, layoutId, -2.
        if (items.get(position) == null) {
            return position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
        }
        return layoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_PLACEHOLDER) {
            View view = new View(parent.getContext());
            // The header reserves padding pixels at the top of the list; a placeholder takes no
            // height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    viewType == TYPE_HEADER ? padding : 0));
            return new ViewHolder(view);
        }
        // viewType is the layout resource id itself, as returned by getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if ((options & OPTION_DARK) != 0) {
            // The dark background is set once, when the view is created; text colours are set
            // again on every bind.
            view.setBackgroundResource(R.color.main_background_dark);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        // Header and placeholder holders have no child views, so title is null and binding stops
        // here. Layouts without ui_row_title are skipped the same way.
        if (item == null || holder.title == null) {
            return;
        }
        boolean dark = (options & OPTION_DARK) != 0;

        holder.title.setText(item.getTitle());
        holder.title.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_title : R.color.theme_light_title));
        // Read items are dimmed to half opacity.
        holder.title.setAlpha(item.getIsRead() ? 0.5f : 1f);

        holder.feed.setText(getFeedLine(item));
        holder.feed.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_footer : R.color.theme_light_footer));

        // Lists drop the image when there is none; grids keep the cell's shape.
        if (!TextUtils.isEmpty(item.getImageLink())) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageURI(Uri.parse(item.getImageLink()));
        } else {
            // Clearing the URI stops a recycled holder from showing the previous row's image.
            holder.image.setImageURI((Uri) null);
            holder.image.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        }

        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // Each bind recomputes the playing flags on the item from the app-wide playing id and
        // state, so every item other than the playing one gets isPlaying false.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
        item.playState = appContext.playingState;
        holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);

        bindDownload(holder, item, dark);

        if (holder.divider != null) {
            holder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }
    }

    private String getFeedLine(FeedItem item) {
        Feed feed = null;
        if (item.getFeed() != null) {
            // The feed found in feedsById by id is preferred. The feed attached to the item is
            // used when there is no map, no id or no entry.
            feed = feedsById != null && item.getFeed().getFeedId() != null ? feedsById.get(item.getFeed().getFeedId()) : null;
            if (feed == null) {
                feed = item.getFeed();
            }
        }
        String feedTitle = feed != null && feed.getTitle() != null ? feed.getTitle() : "";
        if (item.getPubDate() == null) {
            return feedTitle;
        }
        String date = DateUtils.formatDateTime(appContext, item.getPubDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        // The result is the title, a middle dot and the abbreviated-month date. With no feed title
        // only the date is shown; with no date only the title is shown, which may be empty.
        return feedTitle.isEmpty() ? date : feedTitle + " · " + date;
    }

    private void bindDownload(ViewHolder holder, FeedItem item, boolean dark) {
        holder.progress.setVisibility(View.GONE);
        // No enclosure, or a negative DownloadState, hides the label. The progress bar is hidden
        // first so a recycled row never keeps an old bar.
        if (item.getEnclosureLink() == null || item.DownloadState < 0) {
            holder.download.setVisibility(View.GONE);
            return;
        }
        holder.download.setVisibility(View.VISIBLE);
        holder.download.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_footer : R.color.theme_light_footer));
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                holder.download.setText(R.string.ui_download_queued);
                break;
            case Download.STATE_STOPPED:
                holder.download.setText(R.string.ui_download_paused);
                break;
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                // PercentDownloaded is truncated and clamped at 0, e.g. 42.7 shows 42 and a
                // negative value shows 0.
                int percent = Math.max(0, (int) item.PercentDownloaded);
                holder.download.setText(appContext.getString(R.string.ui_download_progress, percent));
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(percent);
                break;
            case Download.STATE_COMPLETED:
                holder.download.setText(R.string.ui_download_done);
                break;
            case Download.STATE_FAILED:
                holder.download.setText(R.string.ui_download_failed);
                break;
            default:
                // Any state not listed, such as removing, hides the label.
                holder.download.setVisibility(View.GONE);
                break;
        }
    }

    public void replaceItems(List<FeedItem> newItems) {
        // The given list is kept by reference, not copied, so later changes the caller makes to it
        // change the adapter's data.
        items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        int start = items.size();
        // Appends to the current list in place, so that list must be mutable. Only the new range
        // is notified, e.g. 20 items plus 10 new notifies positions 20 to 29.
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf goes through FeedItem.equals, and only the first match is removed.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void refreshItem(FeedItem item) {
        if (item == null) {
            return;
        }
        // An item not in the list is ignored; otherwise only its row is rebound.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
