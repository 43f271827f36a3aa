/*
 * Binds a list of TokenCode items to otp_entry rows, each showing a code, its description and a
 * progress bar that counts down the code's remaining validity. A parallel list of OtpEntryInfo
 * objects, matched to tokens by id, holds each token's remaining milliseconds and a flag that asks
 * for its countdown to be restarted. add and remove set that flag. getView hands each row to
 * updateOtpItemView, which starts a new ObjectAnimator only for flagged entries or for rows now
 * showing a different token, so ordinary redraws leave a running countdown alone.
 */
package it.velranix.authenticator.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.velranix.authenticator.R;
import it.velranix.authenticator.model.TokenCode;
import it.velranix.authenticator.view.MultipleColorProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OtpArrayAdapter extends ArrayAdapter<TokenCode> {

    private static final String LOG_TAG = "OtpArrayAdapter";
    private final Activity context;
    /**
     * Static so that the static getStringFromValue can reach them; each new adapter overwrites
     * them with its own Activity's localized strings.
     */
    private static String stringSeconds;
    private static String stringOneSecond;
    private ClipboardManager clipboard;
    private final List<TokenCode> tokenCodeList;
    private OnDeleteItemClickListener deleteItemClickListener;
    private SparseArray<ViewHolder> holders = new SparseArray<>();
    /**
     * Built in the same order as tokenCodeList; add relies on that order when it replaces an entry
     * at the same index in both lists.
     */
    private List<OtpEntryInfo> otpEntryInfoTimeList;
    /**
     * Threshold at or below which the bar turns to its warning color; the resource is in seconds,
     * so a resource value of 5 gives 5000 ms.
     */
    private int warningTimeoutInMillis = 0;

    public OtpArrayAdapter(Activity context, List<TokenCode> tokenCodeList) {
        super(context, R.layout.otp_entry, tokenCodeList);
        this.context = context;
        this.tokenCodeList = tokenCodeList;
        stringSeconds = context.getString(R.string.seconds);
        stringOneSecond = context.getString(R.string.second);
        this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        otpEntryInfoTimeList = new ArrayList<>();
        for (TokenCode token: tokenCodeList) {
            otpEntryInfoTimeList.add(new OtpEntryInfo(token.getId(), token.getTimeRemains()));
        }
        warningTimeoutInMillis = context.getResources().getInteger(R.integer.warning_color_timeout_in_seconds) * 1000;
    }

    /**
     * Generates a new View of layout otp_entry and sets listeners for progress bar with animator
     * @param position Position of the list in the view
     * @param convertView Previous View generated
     * @param parent Parent View
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        final TokenCode tokenCode = getItem(position);

        if(rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated without a parent, so the layout params declared on the row's root element
            // are not applied.
            rowView = inflater.inflate(R.layout.otp_entry, null);

            holder = new ViewHolder();
            holder.otpInfo = rowView.findViewById(R.id.otpGenDescription);
            holder.otpText = rowView.findViewById(R.id.otpGen);
            holder.progressBar = rowView.findViewById(R.id.otpProgressBar);
            holder.layoutTopDivider = rowView.findViewById(R.id.topDivider);
            holder.otpAccount = rowView.findViewById(R.id.otpAccount);
            holder.btnShareOtp = rowView.findViewById(R.id.btnShareOtp);
            holder.txtViewTimeUnit = rowView.findViewById(R.id.txtViewTimeUnit);
            holder.txtViewTimeCount = rowView.findViewById(R.id.txtViewTimeCount);
            holder.btnDeleteOtp = rowView.findViewById(R.id.btnDeleteOtp);
            holders.put(position, holder);

            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Only the first row hides its top divider; a recycled row shows it again.
        if (position == 0) {
            holder.layoutTopDivider.setVisibility(View.GONE);
        } else {
            holder.layoutTopDivider.setVisibility(View.VISIBLE);
        }

        // Both listeners capture this call's token, so they are set again on every bind; otherwise
        // a recycled row would share or delete the token it showed before.
        holder.btnShareOtp.setOnClickListener(view -> shareOtp(tokenCode.getCode()));

        holder.btnDeleteOtp.setOnClickListener(view -> {
            if (deleteItemClickListener != null) {
                deleteItemClickListener.onDeleteItemClick(tokenCode);
            }
        });

        updateOtpItemView(tokenCode, holder);

        return rowView;
    }

    /**
     * Copy code in clipboard
     * @param code OTP Code
     */
    private void shareOtp(String code) {
        ClipData clip = ClipData.newPlainText("code", code);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, R.string.otp_cod_copied_to_clipboard_msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Add the OtpInfo object to the List.
     * @param tokenCode Object with otp infos
     */
    public void add(TokenCode tokenCode) {
        // Tokens are matched by id, not by equals: an id already listed is replaced in place, with
        // its timing entry rebuilt and flagged, while a new id is appended to both lists. Null is
        // ignored.
        if (tokenCode != null) {
            int i = 0;
            for (TokenCode tc: tokenCodeList) {
                if (tc.getId() == tokenCode.getId()) {
                    i = tokenCodeList.indexOf(tc);
                    this.tokenCodeList.remove(i);
                    this.tokenCodeList.add(i, tokenCode);
                    // The index i found in tokenCodeList is reused on the timing list, which
                    // matches the right entry only while both lists keep the same order.
                    this.otpEntryInfoTimeList.remove(i);
                    OtpEntryInfo otpEntry = new OtpEntryInfo(tokenCode.getId(), tokenCode.getTimeRemains());
                    otpEntry.setToUpdate(true);
                    this.otpEntryInfoTimeList.add(i, otpEntry);
                    // Returning right away matters, because continuing the for-each after the list
                    // was changed could throw ConcurrentModificationException.
                    return;
                }
            }
            OtpEntryInfo otpEntry = new OtpEntryInfo(tokenCode.getId(), tokenCode.getTimeRemains());
            otpEntry.setToUpdate(true);
            this.otpEntryInfoTimeList.add(otpEntry);
            super.add(tokenCode);
        }
    }

    /**
     * Remove tokencode from list
     * @param tokenCode Object with otp infos
     */
    public void remove(TokenCode tokenCode) {
        // Drops the timing entry with this id and flags every remaining entry, so each row
        // restarts its countdown from its last stored value when the list redraws after
        // super.remove notifies it.
        if (tokenCode != null) {
            Iterator<TokenCode> iterator = this.tokenCodeList.iterator();
            while (iterator.hasNext() && iterator.next().getId() != tokenCode.getId()) {}
            Iterator<OtpEntryInfo> infoIterator = this.otpEntryInfoTimeList.iterator();
            while (infoIterator.hasNext()) {
                if (infoIterator.next().getId() == tokenCode.getId()) {
                    infoIterator.remove();
                }
            }
            for (OtpEntryInfo otpEntry: this.otpEntryInfoTimeList) {
                otpEntry.setToUpdate(true);
            }
            super.remove(tokenCode);
        }
    }

    /**
     * Update OTP View Item with giving TokenCode Object
     * @param tokenCode Object with otp infos
     */
    private void updateOtpItemView(TokenCode tokenCode, ViewHolder holder) {

        int position = -1;

        if ((tokenCode == null) || (holder == null)) {
            return;
        }

        holder.otpInfo.setText(tokenCode.getDescription());
        holder.otpText.setText(tokenCode.getOtp());

        // The timing entry is looked up by id; a token without one still shows its texts but gets
        // no countdown.
        for (OtpEntryInfo oei: this.otpEntryInfoTimeList) {
            if (oei.getId() == tokenCode.getId()) {
                position = this.otpEntryInfoTimeList.indexOf(oei);
                break;
            }
        }

        if (position == -1)
            return;

        OtpEntryInfo toUpdate = this.otpEntryInfoTimeList.get(position);

        if (toUpdate == null)
            return;

        // A row taken over by another token starts that token's countdown in place of its own.
        if (holder.animator != null && holder.animatedId != tokenCode.getId()) {
            toUpdate.setToUpdate(true);
        }

        // Unflagged entries keep the animator already running on this row, so repeated getView
        // calls for the same token do not reset the bar.
        if (toUpdate.isToUpdate()) {
            toUpdate.setToUpdate(false);
            this.otpEntryInfoTimeList.set(position, toUpdate);
            // The animator the row ran before stops, so one countdown at a time drives it.
            if (holder.animator != null) {
                holder.animator.cancel();
            }


            final int TIME_MILLISECONDS = (int) tokenCode.getTimeValidity();
            final long startRemains = tokenCode.getTimeRemains();
            // Both branches yield the stored value: the token's own remaining time when the entry
            // was created, or the last value an earlier animator wrote back. A negative value
            // leaves the row with no animator, since the old one is already cancelled.
            final long FIRST_MILLISECONDS = toUpdate.getTimeRemainsInMills() == startRemains ? startRemains : toUpdate.getTimeRemainsInMills();
            if (FIRST_MILLISECONDS < 0)
                return;

            final MultipleColorProgressBar progressBar = holder.progressBar;
            progressBar.setMax(TIME_MILLISECONDS);
            // Example: a validity of 30000 ms with 12000 ms left gives a bar with max 30000,
            // animated linearly from 12000 down to 0 over 12000 ms.
            final ValueAnimator animator = ObjectAnimator.ofInt(progressBar, "progress",  (int) FIRST_MILLISECONDS, 0);

            animator.addUpdateListener(animation -> {
                // Remaining time comes from play time, not from the animated progress. At 4500 ms
                // played in the example, 12000 - 4500 = 7500 ms; integer division by 1000 gives 7,
                // shown as "7" with the plural unit.
                long msRemains = FIRST_MILLISECONDS - animator.getCurrentPlayTime();
                if (animator.getCurrentPlayTime() >= 0) {
                    int remainsInSec = Math.round( msRemains / 1000 );
                    if (remainsInSec >= 0) {
                        holder.txtViewTimeCount.setText(Integer.toString(remainsInSec));
                        holder.txtViewTimeUnit.setText(getStringFromValue(remainsInSec));
                        // Writing the value back lets a later restart, such as after a remove,
                        // resume from here instead of from the token's original remaining time.
                        toUpdate.setTimeRemainsInMills(msRemains);

                        // The color changes only when the state flips, not on every frame; at or
                        // below the threshold the bar shows the warning color, above it the normal
                        // one.
                        if (msRemains <= this.warningTimeoutInMillis) {
                            if (!progressBar.isInWarning()) {
                                progressBar.setWarningProgressBarColor();
                            }
                        }
                        else if (progressBar.isInWarning()) {
                            progressBar.resetProgressColor();
                        }
                    }
                }
            });

            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(FIRST_MILLISECONDS);
            animator.setRepeatCount(0);

            // Recorded so that the next bind of this row can cancel this animator and notice when
            // the row shows a different token.
            holder.animator = animator;
            holder.animatedId = tokenCode.getId();
            animator.start();

        }
    }

    /**
     * Get right string (second, seconds)
     * @param remains Value to compare
     * @return String that explain the right unit measure
     */
    private static String getStringFromValue(int remains) {

        // Only exactly 1 uses the singular; 0 and every other count use the plural.
        if (remains == 1) {
            return stringOneSecond;
        }
        else  {
            return stringSeconds;
        }
    }

    /**
     * Class that holds the timing information for a single item
     */
    public class OtpEntryInfo {
        private int id;
        private long timeRemainsInMills;
        /**
         * Set by add, by remove and when a row changes tokens; cleared when updateOtpItemView
         * starts a countdown for the entry.
         */
        private boolean isToUpdate = false;

        public OtpEntryInfo(int id, long timeRemainsInMills) {
            this.id = id;
            this.timeRemainsInMills = timeRemainsInMills;
        }

        public void setTimeRemainsInMills(long timeRemainsInMills) {
            this.timeRemainsInMills = timeRemainsInMills;
        }

        public long getTimeRemainsInMills() {
            return this.timeRemainsInMills;
        }

        public int getId() {
            return id;
        }

        public boolean isToUpdate() {
            return isToUpdate;
        }

        public void setToUpdate(boolean toUpdate) {
            isToUpdate = toUpdate;
        }
    }

    /**
     * Private class that keeps the views of a single item to avoid repeated findViewById calls
     */
    private static class ViewHolder {
        private RelativeLayout layoutTopDivider;
        private TextView otpInfo;
        private MultipleColorProgressBar progressBar;
        private TextView otpAccount;
        private TextView otpText;
        private TextView txtViewTimeCount;
        private TextView txtViewTimeUnit;
        private ImageButton btnShareOtp;
        private ImageButton btnDeleteOtp;
        /**
         * The countdown driving this row and the id of the token it belongs to; animator stays
         * null until the row's first countdown starts.
         */
        private ValueAnimator animator;
        private int animatedId;
    }

    /**
     * Implemented by the host to act on a delete tap; the adapter itself removes nothing when the
     * button is pressed.
     */
    public interface OnDeleteItemClickListener  {
        /**
         * Called when the delete button of an item is clicked
         */
        void onDeleteItemClick(TokenCode token);
    }

    public void setOnDeleteItemClickListener(OnDeleteItemClickListener listener) {
        this.deleteItemClickListener = listener;
    }

    /**
     * Rows report themselves disabled, so the list does not treat them as selectable or clickable
     * items, while the share and delete buttons still handle their own clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
