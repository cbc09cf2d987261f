/*
 * Shows a forum's statistics as a single card list inside a fragment, fetched on a background
 * task. onCreate stores the application context, onCreateView picks a dark or light layout from
 * the app config, and onActivityCreated reads the module id, looks up the forum state, hides both
 * result views and starts LoadStatisticsTask. The task loads the forum config if absent, fetches
 * the statistics, then turns each present count into a formatted row on a StatisticsCardCard or
 * shows the empty view. Finally it fades out the progress bar through HideProgressListener. The
 * refresh menu item and an activity result with request code 111 both start a fresh task.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.NameValue;
import com.wellaren.model.forum.ForumState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mapenzi.special.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	/**
	 * Set in onCreate, which the fragment lifecycle runs before onCreateView, so the theme checks
	 * there and in the cards can rely on it.
	 */
	protected ApplicationContext appContext;
	/**
	 * Bundle.getLong yields 0 when the argument is missing, so a fragment built without it queries
	 * module 0.
	 */
	protected long moduleId;
	/**
	 * Its config is checked on the background thread to decide whether the forum config must be
	 * loaded before the statistics.
	 */
	private ForumState forumData;
	/**
	 * Holds the most recent task; the refresh handler reads its status to avoid starting a second
	 * concurrent load.
	 */
	private LoadStatisticsTask loadTask;
	private TextView emptyView;
	private CardViewNative statisticsCard;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// The comparison is exact and case-sensitive: any value other than "DARK" selects the
		// light layout.
		if (appContext.configManager.appConfig.PrimaryBgColor.equals("DARK"))
			v = inflater.inflate(R.layout.forum_statistics_dark, null);
		else
			v = inflater.inflate(R.layout.forum_statistics_light, null);
		return v;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		forumData = appContext.forumManager.getForum(moduleId);
		// Both views are looked up in the activity's hierarchy, so these ids must be present there
		// once the fragment view is attached. Both start hidden, so neither shows until the task
		// decides which one to reveal.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute(new Void[0]);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// Color.parseColor throws on a malformed colour string; the catch then logs it and the
			// icon keeps whatever the menu resource set.
			if (ColorUtils.getForegroundColor(Color.parseColor(appContext.configManager.appConfig.ActionBarBgColor)) == Color.WHITE)
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			else
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Only restart loading when no earlier load is still running
			if (loadTask == null || loadTask.status == BaseAsyncTask.TaskState.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute(new Void[0]);
			}
			break;
		}
		// After starting a refresh, the result still comes from the superclass rather than
		// reporting the item as handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlike refresh, this restarts regardless of resultCode or of a task still running, so
		// two tasks may both post results in turn.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute(new Void[0]);
		}
	}

	private final class LoadStatisticsTask extends BaseAsyncTask {

		@Override
		protected final void onPostExecute(Object result) {
			// The result is null when loadStatistics caught an exception, which the checks below
			// route to the empty view.
			ServiceResult<ForumStatistics> response = (ServiceResult<ForumStatistics>) result;
			// getString and the view lookups need an attached fragment; when it was detached while
			// the task ran, the whole update is skipped.
			if (isAdded()) {
				if (response != null && response.success && response.data != null) {
					// A default DecimalFormat groups thousands by the current locale, e.g. 1234567
					// becomes "1,234,567" in an English locale.
					DecimalFormat df = new DecimalFormat();
					List<NameValue> statisticss = new ArrayList<NameValue>();
					// Each count becomes a row only when non-null, keeping this fixed order; a
					// response with only posts and members gives two rows.
					if (response.data.totalThreads != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.total_threads);
						statistics.value = df.format(response.data.totalThreads);
						statisticss.add(statistics);
					}
					if (response.data.totalPosts != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.total_posts);
						statistics.value = df.format(response.data.totalPosts);
						statisticss.add(statistics);
					}
					if (response.data.totalMembers != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.total_members);
						statistics.value = df.format(response.data.totalMembers);
						statisticss.add(statistics);
					}
					if (response.data.activeMembers != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.active_members);
						statistics.value = df.format(response.data.activeMembers);
						statisticss.add(statistics);
					}
					if (response.data.totalOnline != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.total_online);
						statistics.value = df.format(response.data.totalOnline);
						statisticss.add(statistics);
					}
					if (response.data.guestOnline != null) {
						NameValue statistics = new NameValue();
						statistics.name = getString(R.string.guest_online);
						statistics.value = df.format(response.data.guestOnline);
						statisticss.add(statistics);

					}
					// A successful response whose counts are all null still ends on the empty
					// view.
					if (statisticss.size() > 0) {
						StatisticsCardCard statisticsCardCard = new StatisticsCardCard(appContext);
						statisticsCardCard.stats = statisticss;
						statisticsCardCard.init();
						// The first load installs the card; later refreshes replace it in the same
						// view.
						if (statisticsCard.getCard() == null)
							statisticsCard.setCard(statisticsCardCard);
						else
							statisticsCard.replaceCard(statisticsCardCard);

						statisticsCard.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						statisticsCard.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					// The toast appears only for a failed or empty response that carries a
					// non-empty message.
					if (response != null && response.message != null && response.message.length() > 0) {
						Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
					}
				}

				try {
					// The progress bar is faded out whether loading succeeded or not.
					if (getView() != null) {
						ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
						Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						animOut.setAnimationListener(new HideProgressListener(progressBar));
						progressBar.startAnimation(animOut);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground() {
			// Runs off the main thread and may return null, which onPostExecute treats as failure.
			return loadStatistics();
		}

		private ServiceResult<ForumStatistics> loadStatistics()

		{
			ServiceResult<ForumStatistics> result = null;
			try {
				// If the forum manager had no entry for the id, forumData is null here and the
				// resulting exception is caught and logged, so the task yields null.
				if (forumData.config == null)
					appContext.forumManager.loadConfig(moduleId);
				result = appContext.forumManager.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return result;
		}

		@Override
		protected final void onPreExecute() {
			// getView returns null before the view exists; the exception is caught and logged so
			// the load still proceeds.
			try {
				((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * stats must be assigned before init() is called, since initChildren iterates over it to build
	 * the rows.
	 */
	public final class StatisticsCardCard extends CardWithList {
		public StatisticsCardCard(Context context) {
			super(context);
		}

		List<NameValue> stats;
		private List<ListObject> cardItems;

		@Override
		protected final List<ListObject> initChildren() {
			// One row per NameValue, in list order, all sharing the same list icon.
			cardItems = new ArrayList<ListObject>();
			for (NameValue item : stats) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.name;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				cardItems.add(row);
			}
			return cardItems;
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		public final int getChildLayoutId() {
			int layoutId = -1;
			if (appContext.configManager.appConfig.PrimaryBgColor.equals("DARK"))
				layoutId = R.layout.forum_statistics_cardwithlist_item_dark;
			else
				layoutId = R.layout.forum_statistics_cardwithlist_item_light;
			return layoutId;
		}

		@Override
		public final View setupChildView(ListObject item, View view) {
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) item;
			label.setText(row.label);
			// Values longer than 20 characters show their first 19 followed by "...", so a
			// 25-character value displays as 22 characters; exactly 20 are shown whole.
			if (row.value.length() > 20)
				value.setText(row.value.substring(0, 19) + "...");
			else
				value.setText(row.value);
			icon.setImageResource(row.iconRes);
			// Tints the icon with a partly transparent blue (alpha 200 of 255).
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		protected final CardHeader initCardHeader() {
			HeaderCard headerCard = new HeaderCard(mContext);
			// Only the title is set; iconUrl stays unset here, so the header icon is hidden.
			headerCard.mTitle = getString(R.string.statistics);
			return headerCard;
		}

		/**
		 * Tapping a row toasts its full value, which is the only way to read a value cut short in
		 * setupChildView.
		 */
		public final class StatisticsRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(Card parent) {
				super(parent);
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject item) {
						StatisticsRow row = (StatisticsRow) item;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public final class HeaderCard extends CardHeader {
			public String iconUrl;

			public HeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (icon != null) {
						// TextUtils.isEmpty covers both null and "", either of which hides the
						// icon view.
						if (TextUtils.isEmpty(iconUrl))
							icon.setVisibility(View.GONE);
						else {
							try {
								icon.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
										.setOldController(icon.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					final TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null) {
						title.setText(mTitle);
						// Uses the same exact "DARK" check as the layouts so the title colour
						// matches the chosen theme.
						if (appContext.configManager.appConfig.PrimaryBgColor.equals("DARK"))
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	/**
	 * A view animation does not keep its final alpha once it ends, so the bar must be set GONE
	 * here to stay hidden after the fade.
	 */
	final class HideProgressListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
