/*
 * Shows an account tile for a package, built from stacked image layers, a title, a letter initial
 * and an empty placeholder, all inflated from one layout. setPackageAndUser reads the package's
 * accounts and its support and exclusion state, plus any stored remark name and head icon. It then
 * shows one of three states and loads remote or asset images through Picasso. setPackageIcon
 * forces the package-icon state directly. Touch handling dims every FeedbackImageView layer while
 * the finger is down and clicks on release unless the last move left the avatar image. Both
 * setters rely on the views that initViews finds from the constructor.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.application.AppConfigManager;
import com.bellevo.appclonemultiaccount.application.CMApplication;
import com.bellevo.appclonemultiaccount.model.AppConfigInfo;
import com.bellevo.appclonemultiaccount.ui.CircleTransform;
import com.bellevo.appclonemultiaccount.utils.AccountManager;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.squareup.picasso.Picasso;

public class AvatarView extends FrameLayout {

    /**
     * Set by each MOVE and cleared on UP and CANCEL; it decides whether UP performs a click.
     */
    private boolean touchOutside;
    private Context context;
    private FeedbackImageView avatarImage;
    private RelativeLayout letterLayout;
    private RelativeLayout emptyLayout;

    private FeedbackImageView letterImage;
    private TextView letterText;
    private TextView titleText;
    private FeedbackImageView badgeImage;
    private FeedbackImageView overlayImage;
    private FeedbackImageView cloneImage;
    private ImageView iconImage;
    private ImageView cloneBadge;

    /**
     * Title colour, which the avatarColor attribute can override; it is applied to the title once,
     * in initViews.
     */
    private int textColor = 0xff4a4a4a;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Only avatarColor is read here, and the array is recycled before the layout is inflated.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AvatarView,
                defStyleAttr, 0);
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.AvatarView_avatarColor:
                    textColor = ta.getColor(attr, textColor);
                    break;
            }
        }
        ta.recycle();
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views become children of this FrameLayout, so the
        // lookups below search them.
        inflater.inflate(2130968638, this, true);

        // Every view found here is later used without a null check, so the layout must contain
        // each of these ids.
        avatarImage = (FeedbackImageView) findViewById(R.id.avatar_image);
        letterLayout = (RelativeLayout) findViewById(R.id.letter_layout);
        letterImage = (FeedbackImageView) findViewById(R.id.letter_image);
        letterText = (TextView) findViewById(R.id.letter_text);
        titleText = (TextView) findViewById(2131624287);
        titleText.setTextColor(textColor);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
        badgeImage = (FeedbackImageView) findViewById(R.id.badge_image);
        overlayImage = (FeedbackImageView) findViewById(R.id.overlay_image);
        cloneImage = (FeedbackImageView) findViewById(R.id.clone_image);
        iconImage = (ImageView) findViewById(R.id.icon_image);
        cloneBadge = (ImageView) findViewById(R.id.clone_badge);
    }

    /**
     * Picks one of three states. The first shows the app icon when the package has no accounts, is
     * not supported or is excluded. The second shows the empty placeholder when username is null.
     * Otherwise the view shows the account avatar or initial. userType 2 selects the badge and the
     * alternate resources.
     */
    public void setPackageAndUser(String pkg, String username, int userType) {
        // If any of the three checks matches, the tile shows the package icon; the account list is
        // always fetched first, even for excluded packages.
        if (AccountManager.getAccounts(pkg).size() == 0 || !SettingsUtils.isSupported(pkg)
                || AppConfigManager.getInstance().getExcludedPackages().contains(pkg)) {
            emptyLayout.setVisibility(View.INVISIBLE);
            letterLayout.setVisibility(View.INVISIBLE);
            iconImage.setVisibility(View.INVISIBLE);
            avatarImage.setVisibility(View.VISIBLE);
            // Whichever resource image this branch sets is replaced just after by the package icon
            // bitmap, so the branch only decides the badge and the title.
            if (userType == 2) {
                avatarImage.setImageResource(2130837725);
                badgeImage.setVisibility(View.VISIBLE);
                titleText.setText(2131165269);
            } else {
                avatarImage.setImageResource(2130837721);
                badgeImage.setVisibility(View.INVISIBLE);
                titleText.setText(2131165252);
            }

            // The icon is requested at a size derived from 90 dp through DensityUtils.
            avatarImage.setImageBitmap(PackageUtils.getIconBitmap(pkg,
                    DensityUtils.dp2px(CMApplication.getInstance(), 90.0F)));
        } else if (username == null) {
            letterLayout.setVisibility(View.INVISIBLE);
            avatarImage.setVisibility(View.INVISIBLE);
            badgeImage.setVisibility(View.INVISIBLE);
            iconImage.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            // For a userType other than 1 or 2, the title keeps its previous text.
            if (userType == 2) {
                titleText.setText(2131165269);
            } else if (userType == 1) {
                titleText.setText(2131165252);
            }
        } else {
            // Account state: below, the presence of a stored head icon decides between the photo
            // layer and the letter layer.
            emptyLayout.setVisibility(View.INVISIBLE);
            if (userType == 2) {
                badgeImage.setVisibility(View.VISIBLE);
            } else {
                badgeImage.setVisibility(View.INVISIBLE);
            }
            String remarkName = SettingsUtils.getRemarkName(pkg, username);
            String headIcon = SettingsUtils.getHeadIcon(pkg, username);
            // A non-empty remark name takes precedence over the account's display name.
            if (!TextUtils.isEmpty(remarkName)) {
                titleText.setText(remarkName);
            } else {
                titleText.setText(AccountManager.getDisplayName(username));
            }

            if (!TextUtils.isEmpty(headIcon)) {
                letterLayout.setVisibility(View.INVISIBLE);
                avatarImage.setVisibility(View.VISIBLE);
                // Only userType 1 gets the first placeholder; every other value, not just 2, gets
                // the alternate one, unlike the badge checks, which test for 2.
                Drawable placeholder = context.getResources().getDrawable(
                        userType == 1 ? 2130837721 : 2130837725);
                // Picasso loads asynchronously and shows the placeholder both while loading and on
                // error; the result passes through CircleTransform before it reaches avatarImage.
                Picasso.with(context).load(headIcon).placeholder(placeholder)
                        .error(placeholder).transform(new CircleTransform()).into(avatarImage);
            } else {
                // With no head icon, the initial is shown over a background image; userType 2 gets
                // its own image and text colour, and every other value shares the other pair.
                if (userType == 2) {
                    letterImage.setImageResource(2130837610);
                    letterText.setTextColor(getResources().getColor(2131558445));
                } else {
                    letterImage.setImageResource(2130837609);
                    letterText.setTextColor(getResources().getColor(2131558451));
                }
                letterLayout.setVisibility(View.VISIBLE);
                avatarImage.setVisibility(View.INVISIBLE);
                letterText.setText(AccountManager.getInitial(username));
            }

            AppConfigInfo appInfo = AppConfigManager.getInstance().getAppConfigs().get(pkg);
            if (appInfo != null && !TextUtils.isEmpty(appInfo.iconPath)) {
                iconImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load("file:///android_asset/" + appInfo.iconPath).into(iconImage);
            } else {
                iconImage.setVisibility(View.INVISIBLE);
            }
        }

        // The badge artwork is chosen by locale language in every state, even when the badge is
        // hidden. For a language ending in neither "en" nor "zh", the previous image stays.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.endsWith("en")) {
            badgeImage.setImageResource(2130837766);
        } else if (language.endsWith("zh")) {
            badgeImage.setImageResource(2130837767);
        }

        // The clone badge appears only for userType 2 when settings report one for the package.
        if (userType == 2 && SettingsUtils.hasCloneBadge(pkg)) {
            cloneBadge.setVisibility(View.VISIBLE);
        } else {
            cloneBadge.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * Forces the package-icon state without the account checks. Unlike setPackageAndUser, it
     * leaves the extra icon layer, the clone badge and the badge artwork as they were.
     */
    public void setPackageIcon(String pkg, int type) {
        emptyLayout.setVisibility(View.INVISIBLE);
        letterLayout.setVisibility(View.INVISIBLE);
        avatarImage.setVisibility(View.VISIBLE);
        if (type == 2) {
            badgeImage.setVisibility(View.VISIBLE);
            titleText.setText(2131165269);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
            titleText.setText(2131165252);
        }

        avatarImage.setImageBitmap(PackageUtils.getIconBitmap(pkg,
                DensityUtils.dp2px(CMApplication.getInstance(), 90.0F)));
        invalidate();
    }

    /**
     * DOWN tints every image layer. MOVE records whether the finger has left the avatar image's
     * bounds, using this view's coordinates against that image's size. UP clears the tint and
     * clicks only if the last move stayed inside. CANCEL clears the tint and the
     * outside mark without clicking.
     * Returning true keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each FeedbackImageView falls back to its background when no image is set, so
                // layers without a drawable still dim.
                avatarImage.setColorFilter();
                letterImage.setColorFilter();
                badgeImage.setColorFilter();
                overlayImage.setColorFilter();
                cloneImage.setColorFilter();
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a 200x200 avatar image, a move to (210, 50) marks the touch as
                // outside, and a later move to (150, 50) clears that mark again.
                int width = avatarImage.getMeasuredWidth();
                int height = avatarImage.getMeasuredHeight();

                int x = (int) event.getX();
                int y = (int) event.getY();
                if (x < 0 || x > width || y < 0 || y > height) {
                    touchOutside = true;
                } else {
                    touchOutside = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                avatarImage.resetColorFilter();
                letterImage.resetColorFilter();
                badgeImage.resetColorFilter();
                overlayImage.resetColorFilter();
                cloneImage.resetColorFilter();
                if (!touchOutside) {
                    // performClick invokes any OnClickListener and sends the accessibility click
                    // event.
                    performClick();
                }
                // Clearing the mark here means the next gesture counts as inside even if it has no
                // MOVE at all.
                touchOutside = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                avatarImage.resetColorFilter();
                letterImage.resetColorFilter();
                badgeImage.resetColorFilter();
                overlayImage.resetColorFilter();
                cloneImage.resetColorFilter();
                touchOutside = false;
                break;
            default:
                break;
        }
        return true;
    }
}
