/*
 * Feeds a list with two kinds of rows, family members and pending invitations, inflating a
 * separate layout for each and filling it from the matching model item. Each bind also builds a
 * fresh action menu for the row, whose entries depend on two things: whether the device user owns
 * the family, worked out once in the constructor, and whether the row is the device user. Menu
 * selections check connectivity first, then start async family tasks, open a confirmation dialog
 * or switch screens. Small callback classes report each task's outcome as a toast.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.ContactUtil;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Represents the main list of family users & invitations in family screen.
 */
public class FamilyItemsListAdapter extends BaseAdapter {

    /**
     * These values double as view-type ids, because getItemViewType returns the item's type
     * unchanged, so they must stay within 0 to getViewTypeCount() - 1.
     */
    public static final int MEMBER_TYPE_USER = 0;
    public static final int MEMBER_TYPE_INVITE = 1;

    /**
     * Kept by reference, not copied; count, positions and items are read from this vector on every
     * call.
     */
    private Vector<FamilyModel.FamilyItem> familyItems;
    private Screen containerScreen;
    /**
     * Set only in the constructor and never recomputed, so later changes to the list do not change
     * which menus rows get.
     */
    private boolean isOwner;

    public FamilyItemsListAdapter(Vector<FamilyModel.FamilyItem> familyItems, Screen containerScreen) {
        this.familyItems = familyItems;
        this.containerScreen = containerScreen;
        // isOwner becomes true if any user item is both marked owner and is the current user; with
        // items [owner A who is me, invite] it is true, with [owner A, me as plain member] it
        // stays false.
        for (FamilyModel.FamilyItem item : familyItems) {
            if (item.getFamilyItemType() == MEMBER_TYPE_USER) {
                FamilyModel.Member member = (FamilyModel.Member) item;
                if (member.isOwner && FamilyHelper.isMe(member)) {
                    isOwner = true;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return familyItems.size();
    }

    @Override
    public FamilyModel.FamilyItem getItem(int position) {
        return familyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only for the same view type, so it already has the right
        // layout; binding always runs afterwards so stale text, images and menus are overwritten.
        View view = convertView == null ? createNewItemView(getItemViewType(position), parent) : convertView;
        return boundView(view, getItem(position));
    }

    private View boundView(View v, FamilyModel.FamilyItem item) {
        // The same id is looked up in both row layouts; an invite row dereferences it when the
        // viewer is the owner.
        ActionMenuView mMenuView = (ActionMenuView) v.findViewById(R.id.familymember_singlemember_menu);

        switch(item.getFamilyItemType()) {
            case MEMBER_TYPE_INVITE:
                FamilyModel.Invite invite = (FamilyModel.Invite) item;
                boundInviteView(v, invite);
                setupInviteMenu(mMenuView, invite);
                break;
            // Every type other than invite is cast to Member here.
            default: //users
                FamilyModel.Member member = (FamilyModel.Member) item;
                boundMemberView(v, member);
                setupUserMenu(mMenuView, member);
        }

        return v;
    }

    private void boundMemberView(View v, FamilyModel.Member member) {
        TextView mTextView = (TextView) v.findViewById(R.id.familymember_singlemember_name);
        ImageView mImage = (ImageView) v.findViewById(R.id.familymember_singlemember_image);
        View mOwnerView = v.findViewById(R.id.familymember_singlemember_owner);
        mTextView.setText(member.getVisibleName());

        // The picture is decoded from a file synchronously on every bind; createFromPath yields
        // null when the file is absent or cannot be decoded, which selects the placeholder.
        String path = FamilyHelper.getInstance().getFamilyMemberProfilePicturePath(member.userId);
        Drawable drawable = BitmapDrawable.createFromPath(path); //update image
        if (drawable != null) {
            mImage.setImageDrawable(drawable);
        } else {
            mImage.setImageDrawable(mImage.getContext().getResources().getDrawable(R.drawable.circle_account_placeholder));
        }
        // Both branches are needed because a recycled row may still show the owner badge from the
        // member it held before.
        if (member.isOwner) {
            mOwnerView.setVisibility(View.VISIBLE);
        } else {
            mOwnerView.setVisibility(View.GONE);
        }
    }

    private void boundInviteView(View v, FamilyModel.Invite invite) {
        TextView nameTextView = (TextView) v.findViewById(R.id.invitefamilymember_cardview_name);
        TextView statusTextView = (TextView) v.findViewById(R.id.invitefamilymember_cardview_status);

        nameTextView.setText(ContactUtil.getDisplayNameFromEmail(v.getContext(), invite.getEmail(), invite.getEmail()));
        statusTextView.setText(invite.getStatusDescription());
    }

    private View createNewItemView(int itemViewType, ViewGroup parent) {
        switch (itemViewType) {
            case MEMBER_TYPE_INVITE:
                return createInviteView(parent);
            case MEMBER_TYPE_USER:
                return createUserView(parent);
            // Unknown types fall back to the member layout.
            default:
                return createUserView(parent);
        }
    }

    private View createUserView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.singlefamilymember, parent, false);
    }

    private View createInviteView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.singleinvitefamilymember, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, currently the two member-type
        // constants.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getFamilyItemType();
    }

    private void setupInviteMenu(ActionMenuView mMenuView, final FamilyModel.Invite invite) {
        // For non-owners nothing is bound; since isOwner is fixed for the adapter, invite rows in
        // that case never receive a menu.
        if (isOwner) {
            List<Integer> menuIdList = new ArrayList<>();
            final Context context = mMenuView.getContext();
            MenuBuilder.Callback inviteMenuCallback = getInviteMenuCallback(invite, context);
            menuIdList.add(R.menu.menu_familyitem_invite);
            bindMenu(mMenuView, context, inviteMenuCallback, menuIdList);
        }
    }

    /**
     * Make the user menu handling here
     */
    private void setupUserMenu(ActionMenuView mMenuView, final FamilyModel.Member member) {
        List<Integer> menuIdList = new ArrayList<>();
        boolean isMe = FamilyHelper.isMe(member);
        // An owner gets the remove-member menu for others and the "me" menu for their own row. A
        // non-owner only gets the "me" menu on their own row, and for any other row the list stays
        // empty and an empty menu is bound.
        if (isOwner && !isMe) {
            // The menu resources are merged in list order, so the owner's own row gets only the
            // me-menu and other rows only the remove menu.
            menuIdList.add(R.menu.menu_familyitem_member);
        }
        if (isMe) {
            menuIdList.add(R.menu.menu_familyitem_member_me);
        }
        if (!menuIdList.isEmpty()) {
            final Context context = mMenuView.getContext();
            MenuBuilder.Callback userMenuCallback = getUserMenuCallback(member, context);
            bindMenu(mMenuView, context, userMenuCallback, menuIdList);
        } else {
            // Binding an empty list with a null callback replaces any menu a recycled row still
            // carries from another member.
            bindMenu(mMenuView, mMenuView.getContext(), null, menuIdList);
        }
    }

    /**
     * Builds a new MenuBuilder and presenter on each call, inflating every resource id from the
     * list into the same builder, so one row can show entries from several menu files.
     */
    private void bindMenu(ActionMenuView mMenuView, Context context, MenuBuilder.Callback callback, List<Integer> menuIdList){
        MenuBuilder menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(callback);
        PublicActionMenuPresenter presenter = new PublicActionMenuPresenter(context);
        // The overflow slot is reserved, width is capped at the screen width and the item count is
        // unlimited, so width alone decides which entries show as buttons and which go to
        // overflow.
        presenter.setReserveOverflow(true);
        presenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        presenter.setItemLimit(Integer.MAX_VALUE);

        MenuInflater inflater = new SupportMenuInflater(context);

        for (int menuId : menuIdList) {
            inflater.inflate(menuId, menuBuilder);
        }
        // The presenter is attached only after inflation, then installed on the view;
        // updateMenuView(true) makes the view show the newly inflated items.
        menuBuilder.addMenuPresenter(presenter, context);
        mMenuView.setPresenter(presenter);
        presenter.updateMenuView(true);
    }

    private MenuBuilder.Callback getInviteMenuCallback(final FamilyModel.Invite invite, final Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                boolean result = true;
                // Returns true for the two invite actions and false for any other id, so unhandled
                // selections are left to the menu system.
                switch (item.getItemId()) {

                    case R.id.menuid_familyinvite_resend:
                        fireInviteTask(invite.getEmail());
                        break;
                    case R.id.menuid_familyinvite_remove:
                        fireRemoveInviteTask(invite.getEmail());
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                // no event
            }

            // Offline, this shows a short toast and the requested action is skipped.
            private boolean isNetworkConnectedShowToast() {
                boolean result = isNetworkConnected();
                if(!result) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return result;
            }

            private void fireInviteTask(String emailAddress){
                if(isNetworkConnectedShowToast()) {
                    // Each task gets its own callback built with the same context, so its result
                    // is reported as a toast.
                    AndroidFamilyAsyncTasks.Invite inviteTask = new AndroidFamilyAsyncTasks.Invite(context, new InviteCallBack(context));
                    inviteTask.execute(emailAddress);
                }
            }

            private void fireRemoveInviteTask(String emailAddress){
                if(isNetworkConnectedShowToast()) {
                    AndroidFamilyAsyncTasks.RemoveInvites removeInvitesTask = new AndroidFamilyAsyncTasks.RemoveInvites(context, new RemoveInviteCallback(context));
                    removeInvitesTask.execute(emailAddress);
                }
            }
        };
    }

    @NonNull
    private MenuBuilder.Callback getUserMenuCallback(final FamilyModel.Member member, final Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                boolean result = true;
                // Handled ids return true; other ids return false, as in the invite menu.
                switch (item.getItemId()) {

                    case R.id.menuid_familymember_remove:
                        showDeleteUserConfirmationDialog(member);
                        break;
                    case R.id.menuid_familymember_me_edit_profile:
                        // This entry opens a screen through the display manager without any
                        // connectivity check.
                        Controller.getInstance().getDisplayManager().showScreen(37);
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                // no need to handle event
            }

            private boolean isNetworkConnectedShowToast() {
                boolean result = isNetworkConnected();
                if(!result) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return result;
            }

            private void showDeleteUserConfirmationDialog(final FamilyModel.Member user){
                // Connectivity is checked only before the dialog is shown, not again when the user
                // confirms.
                if(isNetworkConnectedShowToast()) {
                    Controller c = Controller.getInstance();
                    Localization localization = c.getLocalization();
                    String message = localization.getLanguage("family_remove_user_dialog_message");
                    // The localized template holds a ${USER} placeholder that is replaced with the
                    // member's visible name.
                    message = StringUtil.replaceAll(message, "${USER}", user.getVisibleName());
                    String removeString = localization.getLanguage("family_remove_user_dialog_message_remove_button_text");
                    String cancelString = localization.getLanguage("family_remove_user_dialog_message_cancel_button_text");
                    // The confirm runnable starts the async removal; the cancel runnable does
                    // nothing, so dismissing leaves the family unchanged.
                    c.getDisplayManager().askGeneralTwoAnswersQuestion(containerScreen,
                            message, new Runnable() {
                                @Override
                                public void run() {
                                    fireDeleteUserCall(user.userId);
                                }
                            }, removeString, new Runnable() {
                                @Override
                                public void run() {
                                    //nothing to do here
                                }
                            }, cancelString, 0L);
                }
            }

            private void fireDeleteUserCall(String userId) {
                // The member's userId is passed to the async task, and RemoveUserCallback reports
                // the result.
                new AndroidFamilyAsyncTasks.RemoveFamilyUser(context, new RemoveUserCallback(context)).execute(userId);
            }
        };
    }

    private boolean isNetworkConnected() {
        // A new NetworkStatus is created on every check; nothing is cached between calls.
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isConnected();
    }

    /**
     * Only shows toasts: a short fixed success message, or the task's error message shown for
     * longer. The adapter's item list is not changed here.
     */
    private class RemoveUserCallback implements com.gallavio.android.controller.AndroidFamilyAsyncTasks.FamilyOperationCallback{

        final Context context;

        public RemoveUserCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFamilyOperationFailure(String errorMessage) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFamilyOperationSuccess() {
            Toast.makeText(context, R.string.family_remove_user_successful, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern for invitation removal: a localized success string shown briefly, and the
     * task's error text shown for longer.
     */
    private class RemoveInviteCallback implements com.gallavio.android.controller.AndroidFamilyAsyncTasks.FamilyOperationCallback{

        final Context context;

        public RemoveInviteCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFamilyOperationSuccess() {
            Toast.makeText(context, context.getResources().getString(R.string.family_remove_invitation_successful), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFamilyOperationFailure(String errorMessage) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports the outcome of resending an invitation, using the same short-success and
     * long-failure toast pattern.
     */
    private class InviteCallBack implements com.gallavio.android.controller.AndroidFamilyAsyncTasks.FamilyOperationCallback {
        final Context context;
        public InviteCallBack(Context context) {
            this.context = context;
        }

        @Override
        public void onFamilyOperationSuccess() {
            Toast.makeText(context, context.getResources().getString(R.string.family_resend_invitation_successful), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFamilyOperationFailure(String errorMessage) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

}
