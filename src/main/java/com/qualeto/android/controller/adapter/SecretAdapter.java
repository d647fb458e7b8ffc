/*
 * Builds a list of square cards from the current FeedModule's feed items, with up to five kinds of
 * status cards placed between them, and records which row, if any, carries each guidance type.
 * set() and each update method rebuild cardIndexer, which maps the first ten list positions either
 * to a feed index (zero or more) or to a negative card type. Positions past the indexer map to a
 * feed index by subtracting the number of cards placed. updateMaskGuidanceIndexer then walks those
 * positions and records the first qualifying row for each guidance type. getItemViewType negates
 * card types into the range 0..7, and getView negates them back to pick a layout and a view
 * holder.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.Guidance;
import com.qualeto.android.model.entity.FeedDisplayReason;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SecretCountDownView;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

import roboguice.RoboGuice;

public class SecretAdapter extends AbsSecretAdapter {
	/**
	 * View and card type codes: feed rows are 0 and cards are negative, so cards can share
	 * cardIndexer with the non-negative feed indexes.
	 */
	private static final int SECRET = 0;
	private static final int CONTACT_UNAUTHORIZED = -1;
	private static final int SMALL_CIRCLE = -2;
	private static final int BUILDING_FEED = -3;
	private static final int NEARBY = -4;
	private static final int ORG = -5;
	private static final int PROMOTION = -6;
	private static final int GUIDANCE = -7;
	
	/**
	 * Number of slots in the nonSecretCards array built by updateCardIndexer, one for each card
	 * type from CONTACT_UNAUTHORIZED to ORG.
	 */
	public static final int NON_FEED_TYPE_COUNT = 5;
	public static final int FEED_TYPE_COUNT = 3;
	public static final int GUIDANCE_NONE = -1;
	/**
	 * Guidance types 0..4 are circle, friend, fof, nearby and fifth secret, in the order of the
	 * branches in updateMaskGuidanceIndexer.
	 */
	public static final int CARD_GUIDANCE_TYPE_COUNT = FEED_TYPE_COUNT + 2;
    private FeedModule feedModule;
    private boolean showNearbyCard;
    private boolean showShareSmallCard;
    /**
     * Number of cards placed by the last rebuild of cardIndexer; positions past the indexer
     * subtract it to reach a feed index.
     */
    private int nonSecretCount;
    private int friendsCount;
    /**
     * Ten slots, where a value of 0 or more is a feed index and a negative value is a card type;
     * null until the first set().
     */
    private int[] cardIndexer;
    private UserService userService;
    /**
     * Card types each feed type allows, read through isSupportCard.
     */
    private static final Integer[] feedTypeAllSupportCards = { CONTACT_UNAUTHORIZED, SMALL_CIRCLE, BUILDING_FEED,
            NEARBY, ORG };
    private static final Integer[] feedTypeCircleSupportCards = { CONTACT_UNAUTHORIZED, SMALL_CIRCLE, BUILDING_FEED };
    private static final Integer[] feedTypeOrgSupportCards = {};
    private Map<FeedType, List<Integer>> feedTypeSupportCards;
    /**
     * The caller's own array, indexed by guidance type and written in place, so the caller sees
     * every mark made here; it needs at least CARD_GUIDANCE_TYPE_COUNT entries.
     */
    private boolean[] maskGuidanceTypeShown;
    /**
     * Adapter position chosen for each guidance type, or GUIDANCE_NONE.
     */
    private int[] maskGuidanceIndexer;

	public SecretAdapter(Context context, int screenWidth, boolean[] maskGuidanceTypeShown, int friendsCount,
                         SecretCountDownView.SecretCountdownCallback secretCountdownCallback) {
		super(context, screenWidth, secretCountdownCallback);
        userService = RoboGuice.getInjector(context).getInstance(UserService.class);
        this.maskGuidanceTypeShown = maskGuidanceTypeShown;
		this.friendsCount = friendsCount;
	}

	@Override
	public int getCount() {
	    // feeds count + nonsecret type count
        // The caller sees every feed plus the cards placed by the last updateCardIndexer run.
        return (feedModule == null ? 0 : feedModule.getFeeds().size()) + nonSecretCount;
	}

	@Override
	public Object getItem(int position) {
	    // Inside the indexer, a card slot gives null and a feed slot gives its stored index; past
	    // it, position 12 with 4 cards placed is feed 8. Both branches need set() to have run
	    // first.
	    if (position < cardIndexer.length) {
	        return cardIndexer[position] < 0 ? null : feedModule.getFeeds().get(cardIndexer[position]);
	    }
	    else {
	        return feedModule.getFeeds().get(position - nonSecretCount);
	    }
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// One type for feed secrets plus seven for cards and feed extras, matching the 0..7 range
		// produced by getItemViewType.
		return 8;
	}
	
	@Override
	public int getItemViewType(int position) {
	    int ret;
	    // A card slot returns its negated type, so NEARBY (-4) becomes 4; feed rows are typed by
	    // the item's class, with promotions as 6 and guidances as 7.
	    if (position < cardIndexer.length && cardIndexer[position] < 0) {
            ret = -cardIndexer[position];
        }
        else {
            int index;
            if (position < cardIndexer.length && cardIndexer[position] >= 0) {
                index = cardIndexer[position];
            }
            else {
                index = position - nonSecretCount;
            }
            Object item = feedModule.getFeeds().get(index);
            // secret card
            if (item instanceof Secret) {
                ret = SECRET;
            }
            // promotion card
            else if (item instanceof MobilePromotion) {
                ret = -PROMOTION;
            }
            // card guidance
            else if (item instanceof Guidance) {
                ret = -GUIDANCE;
            }
            else {
                // Any other item class in the feed list fails here instead of being drawn.
                throw new RuntimeException("not support this item view type : " + item.getClass());
            }
        }
		return ret;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    Object viewHolder = null;
	    // Negated back to the constants, so both switches below compare against SECRET and the
	    // negative card codes.
	    int itemViewType = -getItemViewType(position);
	    // A reused small-circle row whose card is of the other kind is inflated anew.
	    if (convertView == null || itemViewType == SMALL_CIRCLE
	            && (convertView.getTag() instanceof CardSmallCircleViewHolder) != shouldShowSmallCircle()) {
            switch (itemViewType) {
            case SECRET:
                convertView = inflater.inflate(R.layout.card_secret, parent, false);
                viewHolder = new SecretCardViewHolder(convertView, screenWidth);
                break;
            case CONTACT_UNAUTHORIZED:
                convertView = inflater.inflate(R.layout.card_contact_unauthorized, parent, false);
                viewHolder = new CardContactUnauthorizedViewHolder(convertView, screenWidth);
                break;
            case SMALL_CIRCLE:
                if (shouldShowSmallCircle()) {
                    convertView = inflater.inflate(R.layout.card_small_circle, parent, false);
                    viewHolder = new CardSmallCircleViewHolder(convertView);
                }
                else {
                    convertView = inflater.inflate(R.layout.card_share_small_circle, parent, false);
                    viewHolder = new CardShareSmallCircleViewHolder(convertView, screenWidth);
                }
                break;
            case BUILDING_FEED:
                convertView = inflater.inflate(R.layout.card_building_feed, parent, false);
                // Building-feed and org cards get no holder, so their tag is null and the binding
                // switch leaves them alone.
                Utils.setupSecretCardContentView((TextView)convertView.findViewById(R.id.content), screenWidth);
                break;
            case NEARBY:
                convertView = inflater.inflate(R.layout.card_nearby, parent, false);
                viewHolder = new CardNearByViewHolder(convertView);
                break;
            case ORG:
                convertView = inflater.inflate(R.layout.card_org, parent, false);
                Utils.setupSecretCardContentView((TextView)convertView.findViewById(R.id.content), screenWidth);
                break;
            case PROMOTION:
                convertView = inflater.inflate(R.layout.card_promotion, parent, false);
                viewHolder = new PromotionCardViewHolder(convertView, screenWidth);
                break;
            case GUIDANCE:
                convertView = inflater.inflate(R.layout.card_guidance, parent, false);
                viewHolder = new CardGuidanceViewHolder(convertView, screenWidth);
                break;
            default:
                break;
            }
            // Every card is made as tall as the screen is wide, which keeps the rows square.
            convertView.getLayoutParams().height = screenWidth;
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = convertView.getTag();
        }
        switch (itemViewType) {
        case SECRET:
            ((SecretCardViewHolder) viewHolder)
                    .display((Secret) getItem(position), feedModule.getAllowConversation(), secretCountdownCallback);
            break;
        case CONTACT_UNAUTHORIZED:
            ((CardContactUnauthorizedViewHolder) viewHolder).display(feedModule.getContactAuthorizationState());
            break;
        case SMALL_CIRCLE:
            // Uses the same check as at inflation, so the holder cast here matches the layout
            // chosen above.
            if (shouldShowSmallCircle()) {
                int hideCount = feedModule.getNumHides();
                ((CardSmallCircleViewHolder) viewHolder).display(hideCount);
            }
            else {
                ((CardShareSmallCircleViewHolder) viewHolder).display(friendsCount);
            }
            break;
        case BUILDING_FEED:
            // do nothing
            break;
        // Reads the user's setting on every bind, so the card follows it without an indexer
        // rebuild.
        case NEARBY:
            ((CardNearByViewHolder) viewHolder).display(userService.getUserSettings().isNearbyEnabled());
            break;
        case ORG:
            // do nothing
            break;
        case PROMOTION:
            {
                MobilePromotion mobilePromotion = (MobilePromotion) getItem(position);
                ((PromotionCardViewHolder) viewHolder).display(mobilePromotion);
            }
            break;
        case GUIDANCE:
            {
                ((CardGuidanceViewHolder) viewHolder).display((Guidance) getItem(position));
            }
            break;
        default:
            break;
        }
        return convertView;
	}

    public void updateGuidanceCard(Guidance guidance) {
        // Moves to the next guidance item and wraps around; with three items, position 2 goes to
        // 0, and the rebind then shows the new item.
        guidance.setDisplayItemPosition((guidance.getDisplayItemPosition() + 1) % guidance.getGuidances().size());
        notifyDataSetChanged();
    }

    public void markGuidanceShown(int type) {
        // Relies on maskGuidanceIndexer having been built; clearing the slot stops
        // getMaskGuidanceType from reporting this type at its old row.
        maskGuidanceTypeShown[type] = true;
        maskGuidanceIndexer[type] = GUIDANCE_NONE;
    }

    public boolean[] getMaskGuidanceTypeShown() {
        // Returns the same array the constructor received, not a copy.
        return maskGuidanceTypeShown;
    }

    public void clearGuidanceShownState() {
        // Resets the flags for all five types once an indexer exists; the indexer keeps its
        // positions until its next rebuild.
        if (maskGuidanceIndexer != null) {
            for (int i = 0; i < maskGuidanceIndexer.length; ++i) {
                maskGuidanceTypeShown[i] = false;
            }
        }
    }

    @Override
    public void set(BaseFeedModule module) {
        this.module = module;
        // The cast requires a FeedModule. Feeds are refreshed before indexing because
        // updateCardIndexer sizes its layout from getFeeds().
        feedModule = (FeedModule) getModule();
        feedModule.updateFeeds();
        updateCardIndexer();
        // Must follow updateCardIndexer, because it walks positions through getCount and getItem,
        // which read cardIndexer and nonSecretCount.
        updateMaskGuidanceIndexer();
        notifyDataSetChanged();
    }

    public boolean updateUnauthorizedCard(int unauthorized) {
        boolean ret = false;
        // Returns false and changes nothing when there is no module or the state is unchanged;
        // otherwise it returns true.
        if (feedModule == null
		|| feedModule.getContactAuthorizationState() == unauthorized) { return ret; }
        ret = true;
        // a change from or to the authorized state (0) adds or removes the card
        if (feedModule.getContactAuthorizationState() == 0
        || unauthorized == 0) {
            feedModule.setContactAuthorizationState(unauthorized);
            updateCardIndexer();
            updateMaskGuidanceIndexer();
        }
        else {
            // A move between two non-zero states keeps the card where it is and only rebinds it,
            // for example to show the progress bar for state 1.
            feedModule.setContactAuthorizationState(unauthorized);
        }
        notifyDataSetChanged();
        return ret;
    }

	public void updateNearbyCard(boolean isShow) {
		// The flag is kept even without a module, so the next set() places the card.
		showNearbyCard = isShow;
		if (feedModule != null) {
        updateCardIndexer();
            updateMaskGuidanceIndexer();
		notifyDataSetChanged();
	}
	}

    public void updateOrgCard(boolean isOrg) {
        // Repeating the current value does nothing, so no rebuild or redraw happens.
        if (feedModule == null) { return; }
        if (feedModule.isOrg() == isOrg) { return; }
        feedModule.setOrg(isOrg);
        updateCardIndexer();
        updateMaskGuidanceIndexer();
        notifyDataSetChanged();
    }

    public void updateShareSmallCircleCard(boolean isShow) {
        // Like the nearby flag, this is stored now and applied by the next set() if no module is
        // loaded; the card also needs friendsCount above zero.
        showShareSmallCard = isShow;
        if (feedModule != null) {
		updateCardIndexer();
            updateMaskGuidanceIndexer();
		notifyDataSetChanged();
	}
	}

    @Override
    public void remove(String secretId) {
        if (feedModule == null) { return; }
        List<Secret> secrets = feedModule.getSecrets();
        if (secrets == null) { return; }
        int size = secrets.size();
        // Only the first secret with this id is removed, and the loop breaks right after, so its
        // fixed size never runs past the shortened list.
        for (int i = 0; i < size; ++i) {
            Secret secret = secrets.get(i);
            if (secretId.equals(secret.getId())) {
                secrets.remove(i);
                feedModule.updateFeeds();
                // The card layout is rebuilt only when the secret list has shrunk below the ten
                // indexed positions and the removed one sat within them; otherwise the indexer is
                // kept as is.
                if (secrets.size() < cardIndexer.length && i < cardIndexer.length) {
                    updateCardIndexer();
                }
                updateMaskGuidanceIndexer();
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void addFirst(Secret secret) {
        if (feedModule == null) { return; }
        List<Secret> secrets = feedModule.getSecrets();
        if (secrets == null) { return; }
        secrets.add(0, secret);
        feedModule.updateFeeds();
        // Rebuilt only while the secret list fits within the ten indexed positions; a longer list
        // keeps the current card slots.
        if (secrets.size() <= cardIndexer.length) {
            updateCardIndexer();
        }
        updateMaskGuidanceIndexer();
        notifyDataSetChanged();
    }
    
    public int getSmallCircleItemPosition() {
        if (cardIndexer != null) {
            for (int i = 0; i < cardIndexer.length; ++i) {
                // Gives the first slot that holds the small-circle card, or -1 when none was
                // placed or set() has not run.
                if (cardIndexer[i] == SMALL_CIRCLE) { return i; }
            }
        }
        return -1;
    }

    public boolean isAllCardGuidancesShown() {
        boolean ret = true;
        for (int i = 0; i < CARD_GUIDANCE_TYPE_COUNT; ++i) {
            // Index CARD_GUIDANCE_TYPE_COUNT - 2 (the nearby type, 3) is skipped, so only types 0,
            // 1, 2 and 4 decide the result.
            if (!maskGuidanceTypeShown[i] && i != CARD_GUIDANCE_TYPE_COUNT - 2) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    private void updateMaskGuidanceIndexer() {
        // Once all are shown, the indexer is left as it was and may still be null.
        if (isAllCardGuidancesShown()) { return; }
        if (maskGuidanceIndexer == null) {
            maskGuidanceIndexer = new int[CARD_GUIDANCE_TYPE_COUNT];
        }
        for (int i = 0; i < maskGuidanceIndexer.length; ++i) {
            maskGuidanceIndexer[i] = GUIDANCE_NONE;
        }
        int locationCount = 0;
        int secretCount = 0;
        // Walks adapter positions, not feed indexes, so the stored values match the positions
        // getMaskGuidanceType is asked about.
        for (int i = 0, count = getCount(); i < count; ++i) {
            // Card slots and the user's own secrets never take a guidance; feed items that are not
            // Secret objects fail the instanceof test and are passed over.
            if (i < cardIndexer.length && cardIndexer[i] < 0) {
                continue;
            }
            Object item = getItem(i);
            if (item instanceof Secret) {
                Secret secret = (Secret) item;
                if (secret.isAuthor()) {
                    continue;
                }

            // count circle
                if (secret.getFeedDisplayReason() == FeedDisplayReason.CIRCLE) {
                    // Each of the three reason types records only its first matching row, and only
                    // while that type is not yet marked shown.
                    if (!maskGuidanceTypeShown[CARD_GUIDANCE_TYPE_COUNT - 5] &&
                            maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 5] == GUIDANCE_NONE) {
                        maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 5] = i;
                    }
                }
                // count friend
                else if (secret.getFeedDisplayReason() == FeedDisplayReason.FRIEND) {
                    if (!maskGuidanceTypeShown[CARD_GUIDANCE_TYPE_COUNT - 4] &&
                            maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 4] == GUIDANCE_NONE) {
                        maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 4] = i;
                    }
                }
                // count fof
                else if (secret.getFeedDisplayReason() == FeedDisplayReason.FOF) {
                    if (!maskGuidanceTypeShown[CARD_GUIDANCE_TYPE_COUNT - 3] &&
                            maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 3] == GUIDANCE_NONE) {
                        maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 3] = i;
                    }
                }
                // count nearby
                else if (secret.getSource() != null
                && secret.getSource().matches("[^0-9]{1,}")) {
                    if (!maskGuidanceTypeShown[CARD_GUIDANCE_TYPE_COUNT - 2]) {
                        if (++locationCount >= 3) {
                            if (maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 2] == GUIDANCE_NONE) {
                                maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 2] = i;
                            }
                        }
                    }
                }
                // count secret
                if (!maskGuidanceTypeShown[CARD_GUIDANCE_TYPE_COUNT - 1]) {
                    if (++secretCount >= 5) {
                        if (maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 1] == GUIDANCE_NONE) {
                            maskGuidanceIndexer[CARD_GUIDANCE_TYPE_COUNT - 1] = i;
                        }
                    }
                }
            }
        }
    }

    private boolean shouldShowSmallCircle() {
        // BooleanUtils.isTrue treats a null flag as false, and a zero hide count also keeps this
        // layout from being chosen.
        return BooleanUtils.isTrue(feedModule.getSmallCircle())
        && feedModule.getNumHides() != 0;
    }

    private boolean shouldShowShareSmallCircle() {
        // Still places the SMALL_CIRCLE slot; getView shows the share layout whenever
        // shouldShowSmallCircle is false.
        return showShareSmallCard && friendsCount > 0;
    }
    
    private boolean isSupportCard(int cardType) {
        boolean ret = false;
        // The map is built on first use and then reused; the ORGANIZATION entry is an empty list,
        // so no card is supported there.
        if (feedTypeSupportCards == null) {
            feedTypeSupportCards = new HashMap<FeedType, List<Integer>>();
            feedTypeSupportCards.put(FeedType.ALL, Arrays.asList(feedTypeAllSupportCards));
            feedTypeSupportCards.put(FeedType.CIRCLE, Arrays.asList(feedTypeCircleSupportCards));
            feedTypeSupportCards.put(FeedType.ORGANIZATION, Arrays.asList(feedTypeOrgSupportCards));
        }
        List<Integer> cards = feedTypeSupportCards.get(feedModule.getFeedType());
        if (!Utils.isEmpty(cards)) {
            ret = cards.contains(cardType);
        }
        return ret;
    }

    private void updateCardIndexer() {
        if (cardIndexer == null) {
            // A new array is all zeros, the same value as SECRET, so both branches start with
            // every slot marked as a feed row.
            cardIndexer = new int[10];
        }
        else {
            for (int i = 0; i < cardIndexer.length; ++i) {
                cardIndexer[i] = SECRET;
            }
        }

        // One slot per card type, in a fixed order; a slot left at 0 (SECRET) means that card is
        // absent.
        int[] nonSecretCards = new int[NON_FEED_TYPE_COUNT];
        // org feeds support no non-secret cards, so no unauthorized card there
        if (feedModule.getContactAuthorizationState() != 0
        && isSupportCard(CONTACT_UNAUTHORIZED)) {
            nonSecretCards[0] = CONTACT_UNAUTHORIZED;
        }
        if ((shouldShowSmallCircle() || shouldShowShareSmallCircle()) && isSupportCard(SMALL_CIRCLE)) {
            nonSecretCards[1] = SMALL_CIRCLE;
        }
        if (BooleanUtils.isTrue(feedModule.getBuildingFeed()) && isSupportCard(BUILDING_FEED)) {
            nonSecretCards[2] = BUILDING_FEED;
        }
        if (showNearbyCard && isSupportCard(NEARBY)) {
            nonSecretCards[3] = NEARBY;
        }
        if (feedModule.isOrg() && isSupportCard(ORG)) {
            nonSecretCards[4] = ORG;
        }
        // Despite the name, this counts every feed item, including promotions and guidances.
        int secretCount = feedModule.getFeeds().size();
        nonSecretCount = 0;
        // Position 0 and each odd position hold a feed; each even position from 2 takes the next
        // present card, so two cards never sit side by side while feeds last. With 3 feeds and the
        // unauthorized and nearby cards, the result is feed 0, feed 1, -1, feed 2, -4, with
        // nonSecretCount 2. When feeds fill all ten slots, only positions 2, 4, 6 and 8 take
        // cards.
        for (int i = 0, j = 0; i < cardIndexer.length; ++i) {
            if (i <= 0 || i % 2 != 0) {
                // Feeds have run out, so all remaining cards are appended in order and the rebuild
                // stops; with no feeds, two cards fill positions 0 and 1.
                if (i - nonSecretCount == secretCount) {
                    while (j < nonSecretCards.length) {
                        if (nonSecretCards[j] == SECRET) {
                            ++j;
                            continue;
                        }
                        cardIndexer[i] = nonSecretCards[j];
                        ++i;
                        ++j;
                        ++nonSecretCount;
                    }
                    return;
                }
                cardIndexer[i] = i - nonSecretCount;
            }
            else {
                // Takes the next present card and skips the absent slots.
                while (j < nonSecretCards.length) {
                    if (nonSecretCards[j] == SECRET) {
                        ++j;
                        continue;
                    }
                    cardIndexer[i] = nonSecretCards[j];
                    ++j;
                    ++nonSecretCount;
                    break;
                }
            	// No card is left for this even slot, so it becomes a feed row or, if feeds are
            	// also used up, the rebuild ends.
            	if (cardIndexer[i] == SECRET) {
                    if (i - nonSecretCount == secretCount) {
                        while (j < nonSecretCards.length) {
                            if (nonSecretCards[j] == SECRET) {
                                ++j;
                                continue;
                            }
                            cardIndexer[i] = nonSecretCards[j];
                            ++i;
                            ++j;
                            ++nonSecretCount;
                        }
                        return;
                    }
                    cardIndexer[i] = i - nonSecretCount;
            	}
            }
        }
    }

    public int getMaskGuidanceType(int position) {
        if (maskGuidanceIndexer != null) {
            // Gives the lowest guidance type whose recorded position equals this one, or
            // GUIDANCE_NONE.
            for (int i = 0, count = maskGuidanceIndexer.length; i < count; ++i) {
                if (maskGuidanceIndexer[i] == position) { return i; }
            }
        }
        return GUIDANCE_NONE;
    }

    private static class CardSmallCircleViewHolder {
        private TextView numView;
        private TextView contentView;

        CardSmallCircleViewHolder(View container) {
            numView = (TextView) container.findViewById(R.id.num);
            contentView = (TextView) container.findViewById(R.id.content);
        }

        public void display(int hideCount) {
            // Both texts are rewritten only when the shown number differs from hideCount.
            if (!String.valueOf(hideCount).equals(numView.getText())) {
                numView.setText(String.valueOf(hideCount));
                contentView.setText(contentView.getResources().getString(R.string.card_small_circle_content,
                        hideCount));
            }
        }
    }

    private static class CardShareSmallCircleViewHolder {
        private TextView contentView;

        CardShareSmallCircleViewHolder(View container, int screenWidth) {
            contentView = (TextView)container.findViewById(R.id.content);
            Utils.setupSecretCardContentView((TextView)container.findViewById(R.id.content), screenWidth);
            // A tap on the card invites, as on the newer feed's card; the layout is shared with it.
            container.setOnClickListener(new View.OnClickListener() {
                // Casts the row's context, so the list must be shown inside a NavigationActivity.
                @Override
                public void onClick(View v) {
                    ((NavigationActivity) v.getContext()).clickOnInviteFriends(v);
                }
            });
        }

        public void display(int friendsCount) {
            contentView.setText(contentView.getResources().getString(R.string.card_share_small_circle_content,
                    friendsCount));
        }
    }

    private static class CardContactUnauthorizedViewHolder {
        private TextView buttonTextView;
        private ProgressBar progressBar;

        CardContactUnauthorizedViewHolder(View container, int screenWidth) {
            buttonTextView = (TextView) container.findViewById(R.id.button_text);
            progressBar = (ProgressBar) container.findViewById(R.id.progress);
            Utils.setupSecretCardContentView((TextView) container.findViewById(R.id.content), screenWidth);
        }

		/**
		 * Any state other than 1 shows the repair label and hides the progress bar; the adapter
		 * places this card only for non-zero states.
		 */
		public void display(int contactAuthorizationState) {
            // 1: authorization in progress
            if (contactAuthorizationState == 1) {
                buttonTextView.setText(R.string.card_secret_unauthorized_button_repairing);
				Utils.setVisibility(progressBar, View.VISIBLE);
			}
            else {
                buttonTextView.setText(R.string.card_secret_unauthorized_button_repair);
				Utils.setVisibility(progressBar, View.GONE);
            }
        }
    }

    private static class CardNearByViewHolder {
        private View nearbyLayout;
        private View accessLocationAuthLayout;

        CardNearByViewHolder(View container) {
            this.nearbyLayout = container.findViewById(R.id.nearby_container);
            this.accessLocationAuthLayout = container.findViewById(R.id.access_location_auth_container);
        }

        public void display(boolean nearbyEnabled) {
            // Exactly one of the two layouts is visible, chosen by the user's nearby setting,
            // which getView reads on each bind.
            if (nearbyEnabled) {
                Utils.setVisibility(nearbyLayout, View.GONE);
                Utils.setVisibility(accessLocationAuthLayout, View.VISIBLE);
            }
            else {
                Utils.setVisibility(nearbyLayout, View.VISIBLE);
                Utils.setVisibility(accessLocationAuthLayout, View.GONE);
            }
        }
    }

    private static class CardGuidanceViewHolder {
        private View container;
        private ImageView imageView;
        private TextView contentView;
        private Button publishSecretView;
        private ImageView refreshView;


        CardGuidanceViewHolder(View container, int screenWidth) {
            this.container = container;
            imageView = (ImageView) container.findViewById(R.id.image);
            contentView = (TextView) container.findViewById(R.id.content);
            publishSecretView = (Button) container.findViewById(R.id.publish_secret);
            refreshView = (ImageView) container.findViewById(R.id.refresh);
            Utils.setupSecretCardContentView(contentView, screenWidth);
        }

        public void display(Guidance g) {
            // The refresh control is hidden when there is only one item to cycle through.
            Utils.setVisibility(refreshView, g.getGuidances().size() == 1 ? View.GONE : View.VISIBLE);
            MobileGuidance guidance = g.getGuidances().get(g.getDisplayItemPosition());
            ImageLoader.getInstance().displayImage(guidance.getImageUrl(), imageView);
            contentView.setText(guidance.getContent());
            // The tags carry the shown MobileGuidance and, on the refresh control, the whole
            // Guidance, which is the argument updateGuidanceCard takes.
            publishSecretView.setTag(guidance);
            container.setTag(R.id.card_tag, guidance);
            refreshView.setTag(g);
        }
    }
}
