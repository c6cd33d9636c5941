/*
 * Shows the members of the current user's current shared book as avatar tiles, and for the book's
 * admin adds a trailing tile for inviting members. Admin status is read once in the constructor by
 * comparing the current user's id with the book's admin id. It decides both the row count and
 * whether the last row is the add tile. Tapping a member opens its detail screen with a full image
 * path. Tapping the add tile either shows a bottom dialog with a mini-program invite or opens the
 * add-member screen, depending on AppUtils.canShareMiniProgram. compressBitmap turns the invite
 * thumbnail into PNG bytes, aiming for 32 KB.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.shareBook.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageTransforms;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.belnorex.yysharelib.ShareHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareBooksMemberAdapter extends RecyclerView.Adapter {

    /**
     * A non-VIP admin with this many members or more sees the add tile hidden.
     */
    private static final int MAX_FREE_MEMBERS = 20;

    /**
     * Checked first for the add tile's image, with the bundled drawable as fallback.
     */
    private SkinResources skinResources;

    private Activity activity;
    private List<ShareBooksMember> members = new ArrayList<>();

    /**
     * Built on first use and reused for later taps.
     */
    BaseBottomDialog addMemberDialog;

    /**
     * Fixed at construction. A later change of admin or current book shows up only in a new
     * adapter.
     */
    private boolean isAdmin;


    /**
     * Requires a current user with a current shared book, since both are dereferenced directly
     * here.
     */
    public ShareBooksMemberAdapter(Activity activity) {
        this.activity = activity;
        skinResources = SkinManager.getInstance().getSkinResources();
        User user = JZApp.getCurrentUser();
        ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
        isAdmin = TextUtils.equals(user.getUserId(), shareBooks.getAdminId());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMemberHolder((MemberHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberHolder(parent, viewType);
    }

    /**
     * Null is ignored. An empty list is accepted and leaves only the add tile for an admin.
     */
    public void setMembers(List<ShareBooksMember> members) {
        if (members != null) {
            this.members.clear();
            this.members.addAll(members);
            notifyDataSetChanged();
        }
    }

    /**
     * Re-reads the current book on every call and compares this member's id with its admin id.
     */
    private boolean isAdminAt(int position) {
        User user = JZApp.getCurrentUser();
        ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
        return TextUtils.equals(members.get(position).getUserId(), shareBooks.getAdminId());
    }

    /**
     * VIP status is known only for the current user, so every other member reports false and the
     * VIP badge shows at most on the user's own tile.
     */
    private boolean isVipAt(int position) {
        ShareBooksMember billMember = members.get(position);
        if (billMember.getUserId().equals(JZApp.getCurrentUserId())) {
            User user = JZApp.getCurrentUser();
            return user.isVipUser();
        }
        return false;
    }

    public MemberHolder createMemberHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_share_books_member_item, parent, false);
        return new MemberHolder(view);
    }

    public void bindMemberHolder(final MemberHolder holder, int position) {
        final int holderPosition = holder.getAdapterPosition();
        // Reset on every bind because a reused holder may have been hidden as a full add tile and
        // now shows a member.
        holder.itemView.setVisibility(View.VISIBLE);
        // Only admins have the extra last row. For others the last row is a regular member.
        if (holderPosition == getItemCount() - 1 && isAdmin) {
            // 非会员且成员数已达上限时隐藏添加入口
            if (!JZApp.getCurrentUser().isVipUser() && members != null && members.size() >= MAX_FREE_MEMBERS) {
                holder.itemView.setVisibility(View.INVISIBLE);
            } else {
                // Member badges are hidden here and re-shown in the member branch, since holders
                // move between the two roles.
                holder.vipIcon.setVisibility(View.INVISIBLE);
                holder.tvManager.setVisibility(View.INVISIBLE);
                holder.memberName.setVisibility(View.GONE);
                holder.addMemberImg.setVisibility(View.VISIBLE);
                // Looks up the skin drawable by name and falls back to the bundled one when the
                // skin has none.
                Drawable drawable = skinResources.getDrawable("skin_bg_share_books_mb_img");
                if (drawable == null) {
                    drawable = ContextCompat.getDrawable(activity, R.drawable.skin_bg_share_books_mb_img);
                }
                holder.memberImg.setImageDrawable(drawable);
            }

        } else {
            holder.tvManager.setVisibility(isAdminAt(holderPosition) ? View.VISIBLE : View.INVISIBLE);
            holder.vipIcon.setVisibility(isVipAt(holderPosition) ? View.VISIBLE : View.INVISIBLE);
            holder.memberName.setVisibility(View.VISIBLE);
            holder.addMemberImg.setVisibility(View.GONE);
            loadMemberInfo(holder, members.get(holderPosition));
        }

        // Re-attached on each bind. The position is read at click time and tested the same way as
        // in bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == getItemCount() - 1 && isAdmin) {
                    //添加共享账本成员
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_add_share_books_member", "共享记账-添加共享账本成员");
                    if (AppUtils.canShareMiniProgram()) {
                        showAddMemberDialog();
                    } else {
                        activity.startActivity(AddShareBooksMbActivity.getStartIntent(activity));
                    }
                } else {
                    openMemberDetail(position);
                }
            }
        });
    }

    /**
     * An empty path loads the bundled default avatar. A path not starting with "http" (which also
     * covers https) is prefixed with the image host, e.g. "a/b.png" becomes host + "a/b.png". The
     * shared tag groups these requests; each is cropped to a circle and fitted to the view.
     */
    private void loadMemberInfo(MemberHolder holder, ShareBooksMember member) {
        String memberImgPath = member.getImagePath();
        RequestCreator request;
        if (TextUtils.isEmpty(memberImgPath)) {
            request = Picasso.with(activity).load(R.drawable.ic_touxiang);
        } else {
            if (!memberImgPath.startsWith("http")) {
                memberImgPath = AppConfig.getImageHost().concat(memberImgPath);
            }
            request = Picasso.with(activity).load(memberImgPath).placeholder(R.drawable.ic_touxiang);
        }
        request.tag("SHARE_BOOK_SMB_LIST_ACTIVITY")
                .transform(new ImageTransforms.CircleTransform())
                .fit()
                .into(holder.memberImg);
        holder.memberName.setText(member.getName());
    }

    /**
     * Uses the same path rules as loadMemberInfo, except an empty path becomes a resource URI of
     * the default avatar. If that URI is null, the empty path is passed on.
     */
    private void openMemberDetail(int position) {
        ShareBooksMember billMember = members.get(position);
        String memberId = billMember.getUserId();
        String imgPath = billMember.getImagePath();
        // 如果显示默认头像，则获取默认显示头像
        if (TextUtils.isEmpty(imgPath)) {
            Uri resourceUri = AppUtils.getResourceUri(activity, R.drawable.ic_touxiang);
            if (resourceUri != null) {
                imgPath = resourceUri.toString();
            }
        } else {
            // 拼接完整的图片路径
            if (!imgPath.startsWith("http")) {
                imgPath = AppConfig.getImageHost().concat(imgPath);
            }
        }
        activity.startActivity(ShareBooksMbDetailActivity.getStartIntent(activity, memberId, imgPath, billMember.getName()));
    }

    @Override
    public int getItemCount() {
        // For example, an admin with 5 members gets 6 rows and a non-admin gets 5.
        return isAdmin ? members.size() + 1 : members.size();
    }

    static class MemberHolder extends RecyclerView.ViewHolder {

        public TextView tvManager;

        public JZImageView memberImg;

        public JZImageView addMemberImg;

        public ImageView vipIcon;

        public TextView memberName;

        MemberHolder(View itemView) {
            super(itemView);
            tvManager = itemView.findViewById(R.id.tv_user_manager);
            memberImg = itemView.findViewById(R.id.member_img);
            addMemberImg = itemView.findViewById(R.id.add_member);
            memberName = itemView.findViewById(R.id.member_name);
            vipIcon = itemView.findViewById(R.id.iv_vip);
        }
    }


    private void showAddMemberDialog() {
        if (addMemberDialog == null) {
            // The field is typed Activity, so the instanceof test fails only when it is null, and
            // the top activity is used instead.
            activity = activity instanceof Activity ? activity : BaseActivity.getTopActivity();
            final BaseBottomDialog dialog = new BaseBottomDialog(activity);
            dialog.setContentView(R.layout.view_add_share_book_member);
            dialog.findViewById(R.id.add_from_miniapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WXMediaMessage msg = buildMiniProgramMessage();
                    ShareHelper.shareMiniProgram(activity, msg, false);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.add_from_anhao).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(AddShareBooksMbActivity.getStartIntent(activity));
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            addMemberDialog = dialog;
        }

        // Avoids calling show on a dialog that is already showing.
        if (!addMemberDialog.isShowing()) {
            addMemberDialog.show();
        }
    }

    /**
     * The page path carries the current shared book's id and the current time in milliseconds. The
     * title is the user's real name followed by an invitation text. The thumbnail is the bundled
     * share image run through compressBitmap.
     */
    private WXMediaMessage buildMiniProgramMessage() {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = AppConfig.getWebpageUrl();
        miniProgram.userName = "YOUR_MINI_PROGRAM_ID";
        User user = JZApp.getCurrentUser();
        ShareBooks books = user.getUserExtra().getCurShareBooks();
        miniProgram.path = "pages/home?cbooksId=" + books.getBooksId() + "&timeStamp=" + System.currentTimeMillis();
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = user.getRealName() + "邀请您加入共享账本";
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_share_wxminiapp);
        msg.thumbData = compressBitmap(bitmap, true);
        return msg;
    }

    /**
     * Redraws the bitmap into an RGB_565 copy of the same size, which drops alpha, then writes it
     * as PNG. While the output is over 32 KB it lowers quality by 5 and writes again. From 100
     * that is at most 20 more tries, down to 0, after which the last output is returned whatever
     * its size.
     */
    public static byte[] compressBitmap(Bitmap bitmap, boolean shouldRecycle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);
        // When true, the caller's bitmap is recycled and must not be used afterwards.
        if (shouldRecycle) {
            bitmap.recycle();
        }
        int compressQuality = 100;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, compressQuality, outputStream);
        while (outputStream.size() > 32 * 1024) {
            // 压缩率不够，继续压缩
            compressQuality -= 5;
            if (compressQuality < 0) {
                break;
            }
            outputStream.reset();
            bmp.compress(Bitmap.CompressFormat.PNG, compressQuality, outputStream);
        }
        // The copy is no longer needed because the stream already holds its bytes.
        bmp.recycle();
        byte[] bytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
