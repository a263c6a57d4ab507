/*
 * Shows a forum module's statistics as a themed card with one row per available total, or an empty
 * view when nothing comes back. onActivityCreated reads the module id, fetches the cached
 * statistics object and starts a LoadStatisticsTask. That task requests fresh totals in the
 * background, then builds a StatisticsCard from the non-null counts on the UI thread. The refresh
 * menu item and an activity result with request code 111 restart the same task. The progress bar
 * is shown before each load and faded out after it.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.api.ForumClient.Result;
import app.core.data.StatisticsItem;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.StatisticsPayload;
import app.feed.support.ManagedAsyncTask;
import app.feed.support.MenuUtils;
import app.feed.util.AppLog;
import app.feed.util.ColorUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import go.ksa.shopping.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {
	/**
	 * Application object, set in onCreate from the hosting activity; the menu, layouts, card rows
	 * and task all read the theme and forumManager through it.
	 */
	public ApplicationContext appContext;
	public long moduleId;

	/**
	 * Cached statistics for moduleId; the background task checks whether its details are null to
	 * decide if they must be loaded before the request.
	 */
	public ForumStatistics statistics;

	/**
	 * Most recent load task; the refresh handler checks its status so two loads never run from
	 * that menu item at once.
	 */
	public LoadStatisticsTask loadTask;

	public CardViewNative statsCard;

	public TextView emptyView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Bundle.getLong yields 0 when ARG_MODULE_ID is absent, so a fragment created without that
		// argument loads module 0.
		this.moduleId = getArguments().getLong(ARG_MODULE_ID);

		this.statistics = appContext.forumManager.getStatistics(moduleId);

		statsCard = getActivity().findViewById(R.id.card_statistics_stats);
		// Both the card and the empty view start hidden; onPostExecute reveals exactly one of them
		// once the first load ends.
		statsCard.setVisibility(View.GONE);
		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call Android never invokes onCreateOptionsMenu for this fragment, and the
		// refresh item would not appear.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			// The refresh icon is tinted white when white contrasts best with the action bar
			// background, and grey600 otherwise.
			if (ColorUtils.getContrastColor(appContext.theme.getThemeColors().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuUtils.setIconTint(appContext, refreshMenuItem, R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuUtils.setIconTint(appContext, refreshMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			// A failure while styling the icon is only logged, so the inflated menu stays usable.
			AppLog.logError(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (appContext.theme.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new task is started only when none exists or the previous one has finished; taps
			// during a running load are ignored.
			if (loadTask == null || loadTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	public class LoadStatisticsTask extends ManagedAsyncTask<Void, Void, Result<StatisticsPayload>> {
		@Override
		public void onPreExecute() {
			showLoading();
		}

		@Override
		public Result<StatisticsPayload> doInBackground(Void... params) {
			try {
				// Load the statistics first when none are present
				if (getStatistics().details == null) {
					appContext.forumManager.loadStatistics(moduleId);
				}

				// Request statistics from service
				return appContext.forumManager.requestStatistics(moduleId);
			} catch (Exception ex) {
				AppLog.logError(ex);
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Result<StatisticsPayload> result) {
			// The fragment may be detached by the time the load ends; without this check getString
			// and getActivity below would fail.
			if (!isAdded()) {
				return;
			}

			// A null result, an unsuccessful one, or one with no payload all show the empty view;
			// a non-empty server message is also shown as a toast.
			if (result == null || !result.success || result.payload == null) {
				getStatsCard().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.VISIBLE);

				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			} else {

				// Create list
				DecimalFormat decimalFormat = new DecimalFormat();
				List<StatisticsItem> items = new ArrayList<StatisticsItem>();

				// Each total is added only when non-null, in a fixed order: threads, posts,
				// members, active members, online, guests. A payload with only totalPosts and
				// totalOnline yields two rows.
				if(result.payload.totalThreads != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = decimalFormat.format(result.payload.totalThreads);
					items.add(item);
				}

				if(result.payload.totalPosts != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = decimalFormat.format(result.payload.totalPosts);
					items.add(item);
				}

				if(result.payload.totalMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = decimalFormat.format(result.payload.totalMembers);
					items.add(item);
				}

				if(result.payload.activeMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = decimalFormat.format(result.payload.activeMembers);
					items.add(item);
				}

				if(result.payload.totalOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = decimalFormat.format(result.payload.totalOnline);
					items.add(item);
				}

				if(result.payload.guestOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = decimalFormat.format(result.payload.guestOnline);
					items.add(item);
				}

				// Check items
				if (items.size() > 0) {
					// Build the card
					StatisticsCard card = new StatisticsCard(appContext);
					card.setStatistics(items);

					// Show it in the card view
					if (getStatsCard().getCard() == null) {
						getStatsCard().setCard(card);
					} else {
						getStatsCard().replaceCard(card);
					}

					getStatsCard().setVisibility(View.VISIBLE);
					getEmptyView().setVisibility(View.GONE);
				} else {
					getStatsCard().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}
			}

			// Runs after every path past the isAdded check, so the progress bar fades whether the
			// load succeeded or not.
			hideLoading();
		}
	}

	private ForumStatistics getStatistics() {
		return statistics;
	}

	private CardViewNative getStatsCard() {
		return statsCard;
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar bar;

		public FadeOutListener(ProgressBar bar) {
			this.bar = bar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			bar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * An animation does not change a view's visibility by itself, so FadeOutListener sets the bar
	 * to GONE when the fade ends; otherwise it would reappear.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			AppLog.logError(ex);
		}
	}

	public final void showProgress() {
		try {
			// Called from onPreExecute; if the view is not created yet, the resulting exception is
			// caught and only logged.
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			AppLog.logError(ex);
		}
	}

	private void showLoading() {
		showProgress();
	}

	private void hideLoading() {
		fadeOutProgress();
	}

	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";

	/**
	 * Statistics Card
	 */
	public class StatisticsCard extends CardWithList {
		/**
		 * Rows to display; setStatistics must fill this before init() runs, because initChildren
		 * iterates it.
		 */
		public List<StatisticsItem> items;
		public List<CardWithList.ListObject> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			// Row layout follows the app theme, matching the dark or light fragment layout chosen
			// in onCreateView.
			if (appContext.theme.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			HeaderCard headerCard = new HeaderCard(getContext());
			headerCard.setTitle(StatisticsFragment.this.getString(R.string.statistics));

			return headerCard;
		}

		@Override
		public List<CardWithList.ListObject> initChildren() {
			rows = new ArrayList<CardWithList.ListObject>();

			// Each row copies one item's label and value in list order and gets the same outline
			// icon.
			for (StatisticsItem statisticsItem : this.items) {
				RowItem row = new RowItem(this);

				row.label = statisticsItem.label;
				row.value = statisticsItem.value;
				row.iconResId = R.drawable.label_variant_outline;

				rows.add(row);
			}

			return rows;
		}

		@Override
		public void initCard() {

		}

		@Override
		public View setupChildView(int position, CardWithList.ListObject row, View convertView, ViewGroup parent) {
			TextView label = convertView.findViewById(R.id.row_label);
			TextView value = convertView.findViewById(R.id.row_value);
			ImageView image = convertView.findViewById(R.id.icon);

			// Safe only because initChildren builds every child as a RowItem.
			RowItem item = (RowItem) row;
			label.setText(item.label);

			// Values longer than 20 characters are cut to their first 19 plus "...", e.g. a
			// 25-character value shows 19 characters and the ellipsis. Tapping the row shows the
			// full value.
			if (item.value.length() > 20) {
				value.setText(item.value.substring(0, 19) + "...");
			} else {
				value.setText(item.value);
			}

			image.setImageResource(item.iconResId);
			// The icon is tinted with the value text color, so it follows the dark or light row
			// layout.
			image.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		/**
		 * Sets items in card
		 */
		public void setStatistics(List<StatisticsItem> items) {
			// Items are stored before init(), since init() builds the children from them.
			this.items = items;
			init();
		}

		/**
		 * Statistics Card Header
		 */
		public class HeaderCard extends CardHeader {
			public String title;

			public HeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			/**
			 * Access header views and change values here
			 *
			 * @param viewGroup
			 * @param view
			 */
			@Override
			public void setupInnerViewElements(ViewGroup viewGroup, View view) {
				// Each step looks its view up and skips it when absent, so header layouts lacking
				// the icon or title view still work.
				if (view == null)
					return;

				SimpleDraweeView imgView = view.findViewById(R.id.card_header_ico);
				if (imgView != null) {
					// The icon view shows an image only when the title field holds a non-empty
					// string, which is parsed as the image URI; otherwise it is hidden.
					if (TextUtils.isEmpty(title))
						imgView.setVisibility(View.GONE);
					else {
						try {
							// Passing the old controller lets the drawee view reuse it;
							// tap-to-retry is off, so a failed image just stays blank.
							imgView.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(title)).build()).setTapToRetryEnabled(false).setOldController(imgView.getController())
									.build());
						} catch (Exception ex) {
							AppLog.logError(ex);
						}
					}
				}

				TextView titleView = view.findViewById(R.id.card_header_title);
				if (titleView != null) {
					// The text comes from mTitle, set through setTitle in initCardHeader, not from
					// the title field used for the icon.
					titleView.setText(mTitle);
					if (appContext.theme.isDarkTheme())
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					else
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
				}
			}
		}

		/**
		 * Statistics Card Row Item
		 */
		public class RowItem extends CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconResId;

			public RowItem(Card parentCard) {
				super(parentCard);
				// Every row gets its click listener at construction, so each row built in
				// initChildren responds to taps.
				attachClickAction();
			}

			/**
			 * Attach click action to this row
			 */
			public final void attachClickAction() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject row) {
						RowItem item = (RowItem) row;

						// The toast shows the untruncated value, including text hidden by the
						// 20-character cut in setupChildView.
						Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
