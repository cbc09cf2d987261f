/*
 * Shows a forum module's account screen: an account card, a browse card and, when allowed, a
 * search box in the action bar. onActivityCreated reads the module id from the arguments, looks up
 * the ForumState for it through the forum manager, hides both cards and starts AccountLoadTask.
 * That task loads the forum config and the user when they are missing, then builds both cards and
 * shows them. The cards read ForumState when they are built to decide which rows appear, and each
 * row's click listener opens a screen chosen by the row's key, passing ARG_MODULE_ID. The refresh
 * menu item and an activity result with request code 111 start a new load, while sign-out clears
 * the user and the stored credentials before signing out through the manager.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.manager.ForumManager;
import com.wellaren.model.forum.ForumState;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own SearchView: submitting a query opens the search screen, while closing the
 * view and text changes are left to the view's default handling.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Set in onCreate and read by all later steps; it supplies configManager, forumManager and
     * credentialStore, and is the context used to start most activities.
     */
    protected ApplicationContext appContext;
    /**
     * Read from ARG_MODULE_ID in onActivityCreated and passed as ARG_MODULE_ID to each screen this
     * fragment opens.
     */
    protected long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after opening the
     * search screen.
     */
    protected MenuItem searchItem = null;
    /**
     * The cards choose their rows from this object when they are built, so they are only built in
     * onPostExecute, after loadAccount has run.
     */
    private ForumState forumState;
    /**
     * Both card views are looked up in the activity's view tree and kept hidden until the first
     * load has put a card into them.
     */
    private CardViewNative accountCard;
    private CardViewNative browseCard;
    /**
     * Only set when search is shown, that is when guests may search or the user is signed in and
     * the host is MainActivity.
     */
    private SearchView searchView;

    /**
     * The refresh item checks this task's status so that a click during a running load does not
     * start a second one.
     */
    private AccountLoadTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is never called and neither refresh
        // nor search appears.
        setHasOptionsMenu(true);

        // init application context
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // PrimaryBgColor "DARK" selects the dark layout, and any other value selects the light
        // layout. The card row layouts and header colours below use the same check.
        if (appContext.configManager.appConfig.PrimaryBgColor.equals("DARK")) {
            // Inflated with no parent; the fragment manager attaches the returned view to the
            // container.
            v = inflater.inflate(R.layout.forum_account_dark, null);
        } else
            v = inflater.inflate(R.layout.forum_account_light, null);

        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when ARG_MODULE_ID is missing, so the arguments must carry the
        // id before the forum lookup below.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.forumState = appContext.forumManager.getForum(this.moduleId);
        // findViewById on the activity finds these ids only because this fragment's view is
        // already attached to the activity by onActivityCreated.
        this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden so that no empty card frame shows while the load runs; onPostExecute makes both
        // visible again.
        this.accountCard.setVisibility(View.GONE);
        this.browseCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        this.browseCard.setVisibility(View.GONE);
        // A new load starts each time the activity is created, so a recreated fragment reloads
        // whatever ForumState still lacks.
        this.loadTask = new AccountLoadTask();
        this.loadTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);

            // Search is hidden unless guests may search or the user is signed in, and also hidden
            // outside MainActivity. Example: a guest on a forum with canGuestSearch false gets no
            // search item, while a signed-in user in MainActivity gets it.
            if (!(this.forumState.canGuestSearch() || this.forumState.isSignedIn()) || !(this.getActivity() instanceof MainActivity)) {
                this.searchItem.setVisible(false);
            } else {
                // Associate searchable configuration with the SearchView
                this.searchItem.setVisible(true);
                // The cast relies on the menu resource declaring this item's action view as the
                // support SearchView; a failure is caught by the outer handler.
                this.searchView = (SearchView) searchItem.getActionView();
                try {
                    this.searchView.setIconifiedByDefault(true);
                    this.searchView.setQueryHint(getString(R.string.search_hint));
                    SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        // The searchable configuration is looked up for the host activity's
                        // component, so the search box follows what that activity declares.
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // The icon colour contrasts with the action bar: when ColorUtils reports white as
                // the foreground for ActionBarBgColor, white icons are used, otherwise black ones.
                // When search is hidden, the refresh icon keeps whatever the menu resource
                // defines.
                if (ColorUtils.getForegroundColor(Color.parseColor(this.appContext.configManager.appConfig.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when no task exists or the last one has finished; a click
                // during a running load does nothing.
                if (this.loadTask == null
                        || this.loadTask.status == BaseAsyncTask.TaskState.FINISHED) {
                    this.loadTask = new AccountLoadTask();
                    this.loadTask.execute(new Void[0]);
                }
                break;
        }

        // The superclass result is returned for every item, refresh included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 starts a new load whatever the result code, without checking whether a
        // load is already running.
        if (requestCode == 111) {
            this.loadTask = new AccountLoadTask();
            this.loadTask.execute(new Void[0]);
        }
    }

    @Override
    public final boolean onClose() {
        // Returning false leaves the SearchView to clear and collapse itself as usual.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String text) {
        // Passes the module id and the raw query to the search screen, then collapses the action
        // view so the search field closes behind it.
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", text);
        this.appContext.startActivity(intent);
        this.searchItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false lets the SearchView handle typing itself; no live results are shown
        // here.
        return false;
    }

    /**
     * Shows the progress bar, runs loadAccount from doInBackground, and in onPostExecute builds
     * fresh account and browse cards from the updated ForumState, then fades the progress bar out.
     */
    private final class AccountLoadTask extends BaseAsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView may be null if the view was destroyed; the resulting exception is only
                // logged.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // onPostExecute ignores this Boolean, so after a failed load the cards are still built
            // from whatever ForumState holds.
            return loadAccount();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The fragment may have been detached while loading; the card code calls getString,
            // which needs an attached fragment.
            if (!ForumAccountFragment.this.isAdded())
                return;

            //create account card
            ForumAccountCard accountCard = new ForumAccountCard(appContext);
            // init runs the card's initCardHeader, initCard and initChildren overrides, so the
            // rows reflect the sign-in state at this moment.
            accountCard.init();

            // Set card in the cardView
            if (ForumAccountFragment.this.accountCard.getCard() == null)
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            else
                ForumAccountFragment.this.accountCard.replaceCard(accountCard);

            // setCard is used the first time and replaceCard on later loads, chosen by whether the
            // view already holds a card; only then is the view made visible.
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            //create browse card
            ForumBrowseCard browseCard = new ForumBrowseCard(appContext);
            browseCard.init();

            // Set card in the cardView
            if (ForumAccountFragment.this.browseCard.getCard() == null)
                ForumAccountFragment.this.browseCard.setCard(browseCard);
            else
                ForumAccountFragment.this.browseCard.replaceCard(browseCard);

            ForumAccountFragment.this.browseCard.setVisibility(View.VISIBLE);

            //hide progress
            try {
                // The bar fades out first and ProgressAnimationListener hides it when the fade
                // ends, so it does not snap back to full opacity.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    a.setAnimationListener(new ProgressAnimationListener(progressBar));
                    progressBar.startAnimation(a);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Loads only what ForumState lacks: config when it is null and the user when it is null.
         * Before the user is loaded, stored credentials for this forum are copied into the manager
         * if it has none. Example: on a refresh where config and user are both set, no manager
         * call is made and true is returned. Any exception is logged and gives false.
         */
        private Boolean loadAccount() {
            try {
                //load forum configuration
                if (ForumAccountFragment.this.forumState.config == null) {
                    // Loaded once; later loads skip this step while forumState.config is non-null.
                    ForumAccountFragment.this.appContext.forumManager.loadConfig(ForumAccountFragment.this.moduleId);
                }

                //get account info
                if (ForumAccountFragment.this.forumState.user == null) {
                    // Stored credentials are used only when the manager holds none, so credentials
                    // already in the manager take precedence.
                    if (!ForumAccountFragment.this.appContext.forumManager.hasCredentials()) {
                        String username = ForumAccountFragment.this.appContext.credentialStore.getUsername(ForumAccountFragment.this.forumState);
                        String password = ForumAccountFragment.this.appContext.credentialStore.getPassword(ForumAccountFragment.this.forumState);
                        ForumAccountFragment.this.appContext.forumManager.setCredentials(username, password);
                    }
                    // loadUser runs whether or not credentials were found in the store.
                    ForumAccountFragment.this.appContext.forumManager.loadUser(ForumAccountFragment.this.moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }
    }

    /**
     * Account card: its header shows the user's name and avatar when signed in, and its rows offer
     * sign-in and sign-up to guests and messaging, profile and sign-out to signed-in users.
     */
    public final class ForumAccountCard extends CardWithList {
        private List<ListObject> cardItems;

        public ForumAccountCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            //Add Header
            ForumAccountHeader header = new ForumAccountHeader(this.mContext);
            // The user's name and avatar are used only when signed in with a non-empty username;
            // otherwise the title is the generic account string and avatarUrl stays null, so the
            // header falls back to the default avatar.
            if (ForumAccountFragment.this.forumState.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.forumState.user.username)) {
                header.mTitle = ForumAccountFragment.this.forumState.user.username;
                header.avatarUrl = ForumAccountFragment.this.forumState.user.avatarUrl;
            } else {
                header.mTitle = getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void initCard() {
            this.a(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // A fresh list is built on each init. Row order is sign in, sign up, messages,
            // conversations, profile, sign out. Example: a guest on a forum with signUpEnabled "1"
            // gets SIGNIN and SIGNUP; a signed-in user with messages on and conversations off gets
            // MESSAGE, PROFILE and SIGNOUT.
            cardItems = new ArrayList<ListObject>();

            //sign in
            if (!ForumAccountFragment.this.forumState.isSignedIn()) {
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.sign_in);
                row.key = "SIGNIN";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                this.cardItems.add(row);
            }

            //sign up, only when the forum allows registration
            if (!ForumAccountFragment.this.forumState.isSignedIn()
                    && ForumAccountFragment.this.forumState.config != null
                    && ForumAccountFragment.this.forumState.config.signUpEnabled != null
                    && ForumAccountFragment.this.forumState.config.signUpEnabled.equals("1")) {
                // signUpEnabled is compared as the string "1"; a null config, a null flag or any
                // other value leaves the sign-up row out.
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.sign_up);
                row.key = "SIGNUP";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                this.cardItems.add(row);
            }

            //new message
            if (ForumAccountFragment.this.forumState.isSignedIn() && ForumAccountFragment.this.forumState.isMessageEnabled()) {
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.messages);
                row.key = "MESSAGE";
                row.iconRes = R.drawable.ic_message_grey600_18dp;
                this.cardItems.add(row);
            }

            //conversations
            if (ForumAccountFragment.this.forumState.isSignedIn() && ForumAccountFragment.this.forumState.isConversationEnabled()) {
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.conversations);
                row.key = "CONVERSATION";
                row.iconRes = R.drawable.ic_message_grey600_18dp;
                this.cardItems.add(row);
            }

            //profile
            if (ForumAccountFragment.this.forumState.isSignedIn()) {
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.profile);
                row.key = "PROFILE";
                row.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.cardItems.add(row);
            }

            //sign out
            if (ForumAccountFragment.this.forumState.isSignedIn()) {
                ForumAccountRow row = new ForumAccountRow(this);
                row.label = getString(R.string.sign_out);
                row.key = "SIGNOUT";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                this.cardItems.add(row);
            }

            return cardItems;
        }

        @Override
        public final View setupChildView(final ListObject item, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ForumAccountRow mainItem = (ForumAccountRow) item;
            label.setText(mainItem.label);
            // initChildren never sets value, so this is null and the TextView shows no text.
            value.setText(mainItem.value);
            icon.setImageResource(mainItem.iconRes);
            // Each row icon gets the same tint (alpha 200 over a fixed RGB), whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            // Same DARK test as onCreateView, so rows match the fragment's layout theme.
            if (ForumAccountFragment.this.appContext.configManager.appConfig.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header for the account card; initCardHeader sets avatarUrl only when a user is signed
         * in.
         */
        public final class ForumAccountHeader extends CardHeader {
            public String avatarUrl;

            public ForumAccountHeader(Context context) {

                // Uses the same header layout as the browse card's header.
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {

                if (view != null) {

                    //Set the avatar
                    SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        try {
                            // With no avatar URL the header shows a themed default avatar from
                            // resources; otherwise it loads the URL. Passing the old controller
                            // lets the image library reuse the view's existing controller.
                            if (TextUtils.isEmpty(this.avatarUrl)) {
                                if (ForumAccountFragment.this.appContext.configManager.appConfig.PrimaryBgColor.equals("DARK")) {
                                    iconView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false)
                                            .setOldController(iconView.getController()).build());
                                } else {
                                    iconView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false)
                                            .setOldController(iconView.getController()).build());
                                }
                            } else {
                                iconView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(iconView.getController()).build());
                            }
                        } catch (Exception ex) {
                            // A failure is logged and the icon keeps whatever it showed before.
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // The header title shows mTitle, which the card's initCardHeader sets.
                        title.setText(mTitle);
                        if (ForumAccountFragment.this.appContext.configManager.appConfig.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

        /**
         * One row of the account card: key chooses what a click opens, and label, value and
         * iconRes are read by setupChildView.
         */
        public final class ForumAccountRow extends DefaultListObject {
            public String key;
            public String label;
            /**
             * Value
             */
            public String value;
            /**
             * Resource id
             */
            public int iconRes;

            public ForumAccountRow(final Card card) {

                super(card);

                // The click is matched against the row's key with equals, so key must be set
                // before a click arrives; a key that matches no branch does nothing.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject cardItemView) {
                        final ForumAccountRow row = (ForumAccountRow) cardItemView;
                        if (row.key.equals("MESSAGE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        } else if (row.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        } else if (row.key.equals("SETTINGS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        } else if (row.key.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        } else if (row.key.equals("PROFILE")) {
                            // Sign-in is checked again at click time, since the state can change
                            // after the card was built; the profile screen receives the user's
                            // name and id.
                            if (ForumAccountFragment.this.forumState.isSignedIn()) {
                                Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.forumState.user.username);
                                intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.forumState.user.userId);
                                ForumAccountFragment.this.appContext.startActivity(intent);
                            }
                        } else if (row.key.equals("SIGNIN")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results reach the activity's
                            // onActivityResult.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (row.key.equals("SIGNUP")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (row.key.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; the negative button has no
                            // listener, so "no" only closes the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and the stored username and
                                            // password are cleared before the sign-out task
                                            // starts. The host is then cast to MainActivity to
                                            // refresh its navigation; the cards themselves are not
                                            // rebuilt here.
                                            ForumAccountFragment.this.forumState.user = null;
                                            ForumAccountFragment.this.appContext.credentialStore.setUsername(ForumAccountFragment.this.forumState, null);
                                            ForumAccountFragment.this.appContext.credentialStore.setPassword(ForumAccountFragment.this.forumState, null);
                                            new SignOutTask().execute(new Void[0]);
                                            ((MainActivity) getActivity()).refreshNavigation();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Browse card with a fixed forum title: a People row when the member list may be shown, and a
     * Statistics row.
     */
    public final class ForumBrowseCard extends CardWithList {
        private List<ListObject> cardItems;

        public ForumBrowseCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            //Add Header
            ForumBrowseHeader header = new ForumBrowseHeader(this.mContext);
            // No avatarUrl is set here, so ForumBrowseHeader hides its icon.
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void initCard() {
            this.a(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // The People row needs a loaded config, a member list that is not hidden, and either
            // guestMemberList equal to "1" or a signed-in user. Example: a guest with
            // guestMemberList "1" sees People and Statistics; with config still null only
            // Statistics appears.
            cardItems = new ArrayList<ListObject>();

            //people, for signed-in users or when guests may see the member list
            if (ForumAccountFragment.this.forumState.config != null
                    && !ForumAccountFragment.this.forumState.isMemberListHidden()
                    && ((ForumAccountFragment.this.forumState.config.guestMemberList != null
                    && ForumAccountFragment.this.forumState.config.guestMemberList.equals("1"))
                    || ForumAccountFragment.this.forumState.isSignedIn())) {
                ForumBrowseRow row = new ForumBrowseRow(this);
                row.label = getString(R.string.people);
                row.key = "PEOPLE";
                row.iconRes = R.drawable.ic_group_grey600_48dp;
                this.cardItems.add(row);
            }

            //statistics
            ForumBrowseRow row = new ForumBrowseRow(this);
            row.label = getString(R.string.statistics);
            row.key = "STATISTICS";
            row.iconRes = R.drawable.ic_view_list_grey600_18dp;
            this.cardItems.add(row);

            return cardItems;
        }

        @Override
        public final View setupChildView(final ListObject item, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ForumBrowseRow mainItem = (ForumBrowseRow) item;
            label.setText(mainItem.label);
            value.setText(mainItem.value);
            icon.setImageResource(mainItem.iconRes);
            // Same fixed tint as the account card's rows.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            if (ForumAccountFragment.this.appContext.configManager.appConfig.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header for the browse card, using the same layout as the account header but with no
         * default avatar.
         */
        public final class ForumBrowseHeader extends CardHeader {
            public String avatarUrl;

            public ForumBrowseHeader(Context context) {

                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {

                if (view != null) {

                    //Set the avatar
                    SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        if (TextUtils.isEmpty(this.avatarUrl)) {
                            // With an empty URL the icon is hidden, unlike the account header,
                            // which shows a themed default avatar.
                            iconView.setVisibility(View.GONE);
                        } else {
                            try {
                                iconView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(iconView.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (ForumAccountFragment.this.appContext.configManager.appConfig.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

        /**
         * One row of the browse card; only the STATISTICS and PEOPLE keys open a screen on click.
         */
        public final class ForumBrowseRow extends DefaultListObject {
            public String key;
            public String label;
            /**
             * Value
             */
            public String value;
            /**
             * Resource id
             */
            public int iconRes;

            public ForumBrowseRow(final Card card) {

                super(card);

                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject cardItemView) {
                        final ForumBrowseRow row = (ForumBrowseRow) cardItemView;
                        if (row.key.equals("STATISTICS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        } else if (row.key.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Signs out of the module through the forum manager, keeping the result in loaded, then clears
     * the username and password held by the manager.
     */
    private final class SignOutTask extends BaseAsyncTask {
        private boolean loaded;

        @Override
        protected final Object doInBackground() {
            this.loaded = ForumAccountFragment.this.appContext.forumManager.signOut(ForumAccountFragment.this.moduleId);
            ForumManager forumManager = ForumAccountFragment.this.appContext.forumManager;
            // The manager's credentials are cleared whatever signOut returned, so the next
            // loadAccount finds no credentials in the manager and reads the credential store,
            // which the dialog has already cleared.
            forumManager.username = null;
            forumManager.password = null;
            return null;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                ForumAccountFragment.this.isAdded();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }


    }

    /**
     * Hides the progress bar when its fade-out animation ends; a view animation alone does not
     * change visibility, so without this the bar would show again after the fade.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE also gives the bar's space back to the layout.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }
    }
}
