/*
 * Shows one forum topic as a list screen: the first page's JSON fills a header view with the topic
 * itself, each list row is one reply, and a bottom bar opens the reply composer. onCreate builds
 * topicRequest from the "url" extra and loads it. onFirstPage then records the topic id, reply URL
 * and lock flag and rebuilds the header, and building the header sets isAdmin and canEdit, which
 * getItemView reads for every reply row. User actions such as mark, follow, like, delete, share
 * and occupy send requests tagged with numeric codes, and onSuccess switches on those codes to
 * update the screen and drop the cached topic response. The only-author and reverse toggles change
 * topicRequest and reload from the start, and the composer, move and edit screens report back
 * through onActivityResult.
 */
package com.zalsaro.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.common.CommonListActivity;
import com.zalsaro.common.LocalJsonCache;
import com.zalsaro.common.wrapper.AppImageLoader;
import com.zalsaro.entity.SelectResult;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.util.Utils;
import com.zalsaro.widget.BottomCommentView;
import com.zalsaro.widget.CircleImageView;
import com.zalsaro.widget.CustomDialog;
import com.zalsaro.widget.CustomToast;
import com.zalsaro.widget.ImageTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicViewActivity extends CommonListActivity {

    /**
     * Copied from the topic's can_edit in createHeaderView. getItemView uses it to decide whether
     * every reply row gets an edit button, and it holds its initial false until a header has been
     * built.
     */
    private boolean canEdit;
    /**
     * Bound in createHeaderView, and updateFollowButton writes to it, so a header must exist
     * before the code 1 or 2 responses redraw it.
     */
    private TextView followButton;
    /**
     * The header currently attached to the list. onFirstPage removes this view before adding the
     * new one, so repeated first pages replace the header instead of stacking a second one.
     */
    private View headerView;
    /**
     * Parameters put on this request stay on it across sends, so data_ver, only_user and reverse
     * persist until they are overwritten.
     */
    private UrlHelper topicRequest;
    /**
     * Copied from the topic's is_admin in createHeaderView. It turns on the move, message, delete
     * and occupy controls in the header and the message and delete controls on each reply row.
     */
    private boolean isAdmin;
    /**
     * Set in onFirstPage from is_locked and checked before any reply screen opens.
     */
    public boolean isLocked = false;
    /**
     * The occupy_id of the topic. Empty means nobody has taken it, and a match with the logged-in
     * user id means the current user has.
     */
    private String occupyId;
    /**
     * 0 for nobody, 1 for the current user and 2 for someone else, as derived in createHeaderView.
     * A click on the occupy button sets 0 from 1 and 1 from either 0 or 2.
     */
    private int occupyState;
    /**
     * Null until the only-author box is first toggled. Both null and "" read as no filter, because
     * the header checks it with TextUtils.isEmpty.
     */
    private String onlyUserId;
    /**
     * Passed to Utils.share together with the code 7 response.
     */
    private View parentView;
    /**
     * Posting URL taken from reply_url on the first page. The bottom bar, the reply button and the
     * edit button on each row all pass it to CommentPostActivity.
     */
    private String replyUrl;
    /**
     * Filled by onFirstPage from the topic's uid; requests built before that carry this initial value.
     */
    private String topicId = "";
    /**
     * Comes from the starting intent's "url" extra and is the base for both topicRequest and
     * newTopicRequest.
     */
    private String topicUrl;
    /**
     * Bottom bar holding the composer entry, the scroll-to-top image and the reply count.
     * onFirstPage makes it visible and sets its hint from the lock flag.
     */
    private BottomCommentView bottomCommentView;

    /**
     * Places the text on the system clipboard with the ClipboardManager setText call and confirms
     * with a toast. The header's long-press handlers on the title and the content use it.
     */
    private void copyToClipboard(String text)
    {
        ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setText(text);
        CustomToast.show(getResources().getString(R.string.copy_success));
    }

    /**
     * Request code 5 matches the branch in onSuccess that drops the topic cache and
     * finishes this screen.
     */
    private void showDeleteTopicDialog(final String targetTopicId)
    {
        new CustomDialog.Builder(getActivity()).setMessage(getString(R.string.forum_message_delete)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The delete request is built only when the positive button is pressed, and it
                // uses the id captured when the dialog was created.
                UrlHelper request = new UrlHelper("topic/deleteTopic");
                request.put("topic_id", targetTopicId);
                new HttpHelper(5, TopicViewActivity.this.getActivity()).send(request, TopicViewActivity.this);
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Asks for confirmation, then sends topic/deleteReply with request code 6 and removes the
     * reply from the loaded list in the same click, before any response arrives. The code 6 branch
     * of onSuccess later sets the reply count from the server's reply_count.
     */
    private void showDeleteReplyDialog(final String replyId)
    {
        new CustomDialog.Builder(getActivity()).setMessage(getString(R.string.forum_message_delete)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                UrlHelper request = new UrlHelper("topic/deleteReply");
                request.put("reply_id", replyId);
                new HttpHelper(6, TopicViewActivity.this.getActivity()).send(request, TopicViewActivity.this);
                // Local removal runs right after the send call, so the row disappears whatever the
                // server later answers.
                TopicViewActivity.this.removeReply(replyId);
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Removes every loaded item whose uid equals the given id, using the iterator's own remove so
     * the list can change while it is walked. getAdapter().notifyDataSetChanged() runs once after
     * the loop, also when nothing matched.
     */
    private void removeReply(String replyId)
    {
        Iterator<JsonObject> iterator = getData().iterator();
        while (true)
        {
            if (!iterator.hasNext())
            {
                getAdapter().notifyDataSetChanged();
                return;
            }
            if (iterator.next().getString("uid").equals(replyId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Stores the marked flag and rebuilds the whole menu. clearMenu runs first so the star item
     * and the optional share item are never added twice. The star icon follows the new flag, for
     * example true shows menu_image_stared.
     */
    private void updateMarkMenu(boolean marked)
    {
        this.isMarked = marked;
        clearMenu();
        addMenuItem(R.string.topic_menu_item_mark, this.isMarked ? R.drawable.menu_image_stared : R.drawable.menu_image_star, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The click asks for the opposite of the current mark and sends the same value as
                // notify, so marking also turns notifications on and unmarking turns them off.
                // isNotify is set before the response. The code 1 branch of onSuccess then flips
                // isMarked and redraws the follow button from isNotify.
                UrlHelper request = new UrlHelper("topic/mark");
                request.put("topic_id", TopicViewActivity.this.topicId);
                request.put("value", !TopicViewActivity.this.isMarked);
                request.put("notify", !TopicViewActivity.this.isMarked);
                TopicViewActivity.this.isNotify = (!TopicViewActivity.this.isMarked);
                new HttpHelper(1, TopicViewActivity.this.getContext()).send(request, TopicViewActivity.this);
            }
        });
        // The share item is added only when the stored show_share_topic preference is true, and a
        // missing preference counts as false.
        if (PrefHelper.getBoolean("show_share_topic", false)) {
            addMenuItem(R.string.topic_menu_item_share, R.drawable.share, new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    UrlHelper request = new UrlHelper("share/shareInfo");
                    request.put("topic_id", TopicViewActivity.this.topicId);
                    // Request code 7 sends the share response, with parentView, to Utils.share.
                    new HttpHelper(7, TopicViewActivity.this.getContext()).send(request, TopicViewActivity.this);
                }
            });
        }
    }

    /**
     * Mirrors the topic's is_marked and is set only by updateMarkMenu. The follow button sends it
     * unchanged as value, so changing the notify setting keeps the mark as it is.
     */
    private boolean isMarked = false;

    /**
     * Switches the follow button between two looks. Followed uses gray text on a gray background,
     * and not followed uses blue text with a blue border. Each look has its own literal label.
     */
    private void updateFollowButton(boolean followed)
    {
        if (followed)
        {
            this.followButton.setText("已关注");
            this.followButton.setTextColor(getResources().getColor(R.color.gray));
            this.followButton.setBackgroundResource(R.drawable.bg_gray_selected);
        }
        else
        {
            this.followButton.setText("+ 关注本帖");
            this.followButton.setTextColor(getResources().getColor(R.color.tab_talk_blue));
            this.followButton.setBackgroundResource(R.drawable.blue_border_selector);
        }
    }

    /**
     * Whether follow notifications are on. The follow and mark clicks change it before sending,
     * and the code 1 and 2 branches of onSuccess redraw the button from it.
     */
    private boolean isNotify;

    public int getLayoutId()
    {
        return R.layout.topic_view;
    }

    /**
     * Inflates a new list_line_comment row on every call and does not reuse convertView. The row
     * reads isAdmin and canEdit set by createHeaderView and topicId and replyUrl set by
     * onFirstPage. The like handler writes into replyObj, so a rebuilt row shows the changed
     * count.
     */
    public View getItemView(int position, View convertView, ViewGroup parent, final JsonObject replyObj)
    {
        View commentLayout = getLayoutInflater().inflate(R.layout.list_line_comment, parent, false);
        final String replyId = replyObj.getString("uid");
        final String pub_user = replyObj.getString("pub_user");
        // True when the reply's publisher is the logged-in user. It picks the profile screen the
        // avatar opens and whether the delete control is shown.
        final boolean isSelf  = pub_user.equals(HSApplication.getInstance().getUserId());
        ((TextView)commentLayout.findViewById(R.id.pub_time)).setText(replyObj.getTime("pub_time"));
        TextView contentTV = commentLayout.findViewById(R.id.content);
        final String content = replyObj.getString("content");
        if (!TextUtils.isEmpty(content))
        {
            contentTV.setVisibility(View.VISIBLE);
            contentTV.setText(replyObj.getHtml("content"));
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            contentTV.setVisibility(View.GONE);
        }
        // A long press copies the raw content string rather than the rendered HTML, and it does so
        // even when content is empty. Returning true consumes the long press.
        contentTV.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(content);
                CustomToast.show(getResources().getString(R.string.copy_success));
                return true;
            }
        });
        boolean isonTop = replyObj.getBoolean("ontop");
        TextView groupTV = commentLayout.findViewById(R.id.group);
        View groupContainer = commentLayout.findViewById(R.id.groupContainer);
        // Chooses the section label above this row. The first row gets the top-replies label when
        // it is ontop and the all-replies label when it is not. A later row shows the all-replies
        // label only where its ontop flag differs from the row before. For example, flags [true,
        // true, false, false] put labels on rows 0 and 2 only. A row without a label hides the
        // whole groupContainer, not just the text.
        if ((position == 0) && (isonTop))
        {
            groupTV.setText(R.string.topic_view_top_replay);
            groupTV.setTextColor(getResources().getColor(R.color.comment_text_color_ontop));
            groupTV.setVisibility(View.VISIBLE);
        }
        else
        {
            if (((position == 0) && (!isonTop)) || ((position >= 1) && (isonTop != getAdapter().getItem(position - 1).getBoolean("ontop"))))
            {
                groupTV.setText(R.string.topic_view_all_replay);
                groupTV.setTextColor(getResources().getColor(R.color.comment_text_color_all));
                groupTV.setVisibility(View.VISIBLE);
            }
            else
            {
                groupContainer.setVisibility(View.GONE);
            }
        }
        TextView floorTV = commentLayout.findViewById(R.id.floor);
        if (!isonTop)
        {
            // The floor number was assigned in onRowsLoaded; ontop replies hide it.
            floorTV.setText(String.format(getString(R.string.show_forum_index_view), replyObj.getInt("floor")));
            floorTV.setVisibility(View.VISIBLE);
        }
        else
        {
            floorTV.setVisibility(View.GONE);
        }
        ImageView avatarIV = commentLayout.findViewById(R.id.avatar);
        // The default profile drawable is passed to the loader for this avatar.
        AppImageLoader.load(getActivity(), avatarIV, replyObj.getString("avatar"), R.drawable.default_profile);
        // The tap does nothing when user_url is empty. Otherwise it opens the profile settings
        // screen for the user's own reply and the user info screen for anyone else's.
        avatarIV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String userUrl = replyObj.getString("user_url");
                if (!TextUtils.isEmpty(userUrl))
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), isSelf ? ProfileSettingActivity.class : UserInfoActivity.class);
                    intent.putExtra("url", userUrl);
                    startForResult(intent);
                }
            }
        });
        TextView nickNameTV = commentLayout.findViewById(R.id.nick_name);
        nickNameTV.setText(replyObj.getString("nick_name", 8));
        // Color.parseColor throws IllegalArgumentException for a level_color string it cannot
        // parse, and that exception would stop this row from being built.
        nickNameTV.setTextColor(Color.parseColor(replyObj.getString("level_color")));
        ImageView userKindIV = commentLayout.findViewById(R.id.user_kind);
        String levelImgUrl = replyObj.getString("level_img");
        if (!TextUtils.isEmpty(levelImgUrl))
        {
            userKindIV.setVisibility(View.VISIBLE);
            AppImageLoader.load(getActivity(), userKindIV, levelImgUrl);
        }
        else
        {
            userKindIV.setVisibility(View.GONE);
        }
        TextView levelTV = commentLayout.findViewById(R.id.level);
        String levelStr = replyObj.getString("level");
        if (TextUtils.isEmpty(levelStr))
        {
            levelTV.setVisibility(View.GONE);
        }
        else
        {
            levelTV.setVisibility(View.VISIBLE);
            levelTV.setText(levelStr);
            // The level badge is always tinted with the same fixed blue, whatever the level_color
            // is.
            setTintedBackground(levelTV, R.drawable.comment_user_level_bg, Color.parseColor("#3499F5"), false);
        }
        ImageView genderIV = commentLayout.findViewById(R.id.gender);
        // Any gender value other than 1 shows the female icon.
        if (replyObj.getInt("gender") == 1) {
            genderIV.setBackgroundResource(R.drawable.user_gender_male);
        } else {
            genderIV.setBackgroundResource(R.drawable.user_gender_female);
        }
        TextView referTV = commentLayout.findViewById(R.id.refer_text);
        if (!TextUtils.isEmpty(replyObj.getString("refer_text")))
        {
            referTV.setText(replyObj.getHtml("refer_text"));
            referTV.setVisibility(View.VISIBLE);
        }
        else
        {
            referTV.setVisibility(View.GONE);
        }
        ViewGroup attachGroup = commentLayout.findViewById(R.id.attaches);
        final ArrayList<String> validImgArr = new ArrayList<String>();
        for (String imgStr : Utils.getImageUrls(replyObj.getString("images")))
        {
            if (Utils.isNetworkUrl(imgStr)) {
                validImgArr.add(imgStr);
            }
        }
        // Only entries for which Utils.isNetworkUrl is true are kept. The full-image screen gets this
        // whole filtered list plus the tapped URL as its starting image.
        if (validImgArr.size() > 0)
        {
            // The newly inflated container is emptied of whatever children the layout gave it,
            // then receives one image_view_item per kept URL.
            attachGroup.removeAllViews();
            for (final String currImgUrl : validImgArr)
            {
                View imageItem = getLayoutInflater().inflate(R.layout.image_view_item, attachGroup, false);
                ImageView imageIV = imageItem.findViewById(R.id.image);
                AppImageLoader.load(getActivity(), imageIV, currImgUrl);
                imageIV.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                        // Every thumbnail hands over the same filtered list, so the full-image
                        // screen can page through all of this reply's images.
                        intent.putStringArrayListExtra("image_urls", validImgArr);
                        intent.putExtra("image_name", currImgUrl);
                        intent.putExtra("has_large_image", true);
                        startActivity(intent);
                    }
                });
                attachGroup.addView(imageItem);
            }
            attachGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            attachGroup.setVisibility(View.GONE);
        }
        commentLayout.findViewById(R.id.report).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Reply reports use type "12", and the header's report for the whole topic uses
                // "11". refer_id is the reply's uid.
                Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                intent.putExtra("type", "12");
                intent.putExtra("refer_id", replyId);
                startActivity(intent);
            }
        });
        final ImageTextView deleteItv = commentLayout.findViewById(R.id.delete);
        final ImageTextView editItv = commentLayout.findViewById(R.id.itv_edit_btn);
        final ImageTextView msgItv = commentLayout.findViewById(R.id.message);
        // The admin block below runs after this one, so an admin still gets the message button on
        // their own replies and on replies with an empty pub_user. When neither block applies, the
        // delete control keeps the visibility set in the layout.
        if (isSelf)
        {
            msgItv.setVisibility(View.GONE);
            deleteItv.setVisibility(View.VISIBLE);
            deleteItv.setLook(R.drawable.comment_delete, getString(R.string.popwindow_show_del), R.color.text_color_note, 3);
            deleteItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    TopicViewActivity.this.showDeleteReplyDialog(replyId);
                }
            });
        }
        if (TextUtils.isEmpty(replyObj.getString("pub_user"))) {
            msgItv.setVisibility(View.GONE);
        }
        if (isAdmin)
        {
            msgItv.setVisibility(View.VISIBLE);
            msgItv.setLook(R.drawable.comment_message, getString(R.string.popwindow_show_message), R.color.text_color_note, 3);
            msgItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), MessagePostActivity.class);
                    intent.putExtra("user_read", replyObj.getString("pub_user"));
                    startActivity(intent);
                }
            });
            deleteItv.setVisibility(View.VISIBLE);
            deleteItv.setLook(R.drawable.comment_delete, getString(R.string.popwindow_show_del), R.color.text_color_note, 3);
            deleteItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    TopicViewActivity.this.showDeleteReplyDialog(replyId);
                }
            });
        }
        // canEdit comes from the topic, not from this reply, so it shows an edit button on every
        // row or on none. The editor is opened with request code 9, and onActivityResult answers
        // that code by reloading the topic.
        if(canEdit){
            editItv.setVisibility(View.VISIBLE);
            editItv.setLook(R.drawable.menu_normal_edit, "编辑", R.color.text_color_note, 3);
            editItv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent postIntent = new Intent(getActivity(), CommentPostActivity.class);
                    postIntent.putExtra("title", getString(R.string.title_post_comment_topic));
                    postIntent.putExtra("url", TopicViewActivity.this.replyUrl);
                    // The editor is seeded with the raw content string, not the rendered HTML.
                    postIntent.putExtra("value", content);
                    postIntent.putExtra("is_edit", true);
                    postIntent.putExtra("reply_id", replyObj.getString("uid"));
                    startActivityForResult(postIntent, 9);
                }
            });
        }else{
            editItv.setVisibility(View.GONE);
        }
        final ImageTextView likeItv = commentLayout.findViewById(R.id.like);
        // The normal and focused looks carry the same like_count text. After a click setText
        // updates the count on the button.
        likeItv.setLook(R.drawable.comment_like_no, replyObj.getString("like_count"), R.color.text_color_note, 3);
        likeItv.setFocusedLook(R.drawable.comment_like_yes, replyObj.getString("like_count"), R.color.text_color_note);
        likeItv.setFocused(replyObj.getBoolean("is_liked"));
        likeItv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Updates the row before the server answers. The new state is the opposite of the
                // button's focus, and the count in replyObj moves by one, so 4 becomes 5 on like
                // and 3 on unlike. The request then goes out with code 4, and onSuccess only drops
                // the cache and shows the message.
                boolean isLiked = !likeItv.getFocused();
                replyObj.put("is_liked", isLiked);
                replyObj.put("like_count", (isLiked ? 1 : -1) + replyObj.getInt("like_count"));
                likeItv.setText(replyObj.getString("like_count"));
                likeItv.setFocused(isLiked);
                UrlHelper helper = new UrlHelper("topic/likeReply");
                helper.put("reply_id", replyId);
                helper.put("value", isLiked);
                new HttpHelper(4, getActivity()).send(helper, TopicViewActivity.this);
            }
        });
        ImageTextView replyItv = commentLayout.findViewById(R.id.reply);
        replyItv.setLook(R.drawable.comment_reply, getString(R.string.popwindow_show_refer), R.color.text_color_note, 3);
        replyItv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isLocked)
                {
                    new CustomDialog.Builder(getActivity()).setMessage(R.string.topic_locked_message).setPositiveButton(R.string.ok, null).create().show();
                    return;
                }
                // The composer gets the reply's uid as refer_id and a quote built from the
                // nickname and the content passed through Utils.truncate with a limit of 70 and a
                // "..." suffix.
                Intent intent = new Intent(getActivity(), CommentPostActivity.class);
                intent.putExtra("title", getString(R.string.title_post_comment_topic));
                intent.putExtra("topic_id", TopicViewActivity.this.topicId);
                intent.putExtra("refer_id", replyId);
                intent.putExtra("url", TopicViewActivity.this.replyUrl);
                intent.putExtra("refer_text", String.format(getString(R.string.show_forum_refer_text), replyObj.getString("nick_name"), Utils.truncate(replyObj.getString("content"), 70, "...")));
                startForResult(intent);
            }
        });
        View adContainer = commentLayout.findViewById(R.id.ll_ad);
        // The ad line appears only when the reply carries an ad object. Here the click is set on
        // the ad's text view, while the header sets it on the whole container.
        final JsonObject adObj = replyObj.getObject("ad");
        if (adObj != null)
        {
            adContainer.setVisibility(View.VISIBLE);
            TextView adTV = commentLayout.findViewById(R.id.tv_ad);
            SpannableString adTitle = new SpannableString(adObj.getString("title"));
            // The underline covers the whole title.
            adTitle.setSpan(new UnderlineSpan(), 0, adTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            adTV.setText(adTitle);
            int adColor = adObj.getColor("color");
            // A color of 0 keeps the layout's text color.
            if (adColor != 0) {
                adTV.setTextColor(adColor);
            }
            adTV.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Utils.openAd(getActivity(), adObj.getString("action"), adObj.getString("action_url"), adObj);
                }
            });
        }
        else
        {
            adContainer.setVisibility(View.GONE);
        }
        return commentLayout;
    }

    /**
     * Row taps do nothing here, and onCreate also turns row clicks off with
     * setRowsClickable(false).
     */
    public void onItemClick(View view, int position, long id, JsonObject item) {}

    /**
     * Dispatches responses by request code: 1 mark, 2 follow, 3 and 4 likes, 5 topic delete, 6
     * reply delete, 7 share, 10 occupy. Every code except 7, 10 and 123456 drops the cached topic
     * response, and super.onSuccess always runs last.
     */
    public void onSuccess(JsonObject result, int requestCode)
    {
        // The divider is cleared again on every response as well as in onCreate.
        getListView().setDivider(null);
        if (requestCode == 1)
        {
            // A mark change makes both the cached topic and the cached mark list of type 1 out of
            // date, so both are removed.
            LocalJsonCache.remove(this.topicRequest);
            UrlHelper markListRequest = new UrlHelper("mark_list.php");
            markListRequest.put("type", 1);
            LocalJsonCache.remove(markListRequest);
            CustomToast.show(result.getString("msg"));
            // The menu flips from the local isMarked instead of reading a value from the response.
            // The follow button uses the isNotify that was set when the click was sent.
            updateMarkMenu(!this.isMarked);
            updateFollowButton(this.isNotify);
        }
        else if (requestCode == 2)
        {
            LocalJsonCache.remove(this.topicRequest);
            CustomToast.show(result.getString("msg"));
            updateFollowButton(this.isNotify);
        }
        else if ((requestCode != 3) && (requestCode != 4))
        {
            if (requestCode == 6)
            {
                LocalJsonCache.remove(this.topicRequest);
                // The reply was already removed from the list when the dialog was confirmed, so
                // only the count is updated here.
                showReplyCount(result.getInt("reply_count"));
                CustomToast.show(result.getString("msg"));
            }
            else if (requestCode == 5)
            {
                LocalJsonCache.remove(this.topicRequest);
                CustomToast.show(result.getString("msg"));
                // After a topic is deleted this screen closes, because the topic can no longer be
                // shown.
                finish();
            }
            else if (requestCode == 7)
            {
                Utils.share(getActivity(), this.parentView, result, this, "topic", this.topicId);
            }else if(requestCode == 123456){
                CustomToast.show(result.getString("msg"));
            }
            else if(requestCode == 10){
                // Occupy responses only show the message, because the button label was already
                // changed when it was clicked.
                CustomToast.show(result.getString("msg"));
            }
        }
        else
        {
            LocalJsonCache.remove(this.topicRequest);
            CustomToast.show(result.getString("msg"));
        }
        // The base class handles the response after every branch, including the code 5 branch that
        // has already called finish.
        super.onSuccess(result, requestCode);
    }

    /**
     * Numbers the non-ontop items of the list passed in, starting at 1. Ontop items are skipped
     * and get no floor, so flags [true, false, false] give floors none, 1 and 2. The counter
     * starts again at 1 on every call.
     */
    public void onRowsLoaded(List<JsonObject> list)
    {
        int floor = 1;
        for (int index = 0; index < list.size(); index++)
        {
            JsonObject item = list.get(index);
            if (!item.getBoolean("ontop"))
            {
                item.put("floor", floor);
                floor++;
            }
        }
    }

    /**
     * super.loadPage runs first. A refresh then writes data_ver 0 into the shared topicRequest,
     * while a send without refresh reuses whatever data_ver it already holds. The request goes out
     * through the HttpHelper constructor that takes no request code.
     */
    public void loadPage(boolean refresh)
    {
        super.loadPage(refresh);
        if (refresh) {
            this.topicRequest.put("data_ver", 0);
        }
        new HttpHelper(this).send(this.topicRequest, this);
    }

    /**
     * Ends the loading state before the base class handles the failure, and returns the base
     * class's answer.
     */
    public boolean onFailure(JsonObject result, int requestCode, boolean noAnswer)
    {
        loadFinished();
        return super.onFailure(result, requestCode, noAnswer);
    }

    /**
     * Builds a new request with the one-argument constructor, unlike the two-argument one in
     * onCreate, so it carries none of the parameters added to topicRequest.
     */
    public UrlHelper newTopicRequest()
    {
        return new UrlHelper(this.topicUrl);
    }

    /**
     * The count is placed into the topic_comment_count_hint format string and shown on the bottom
     * bar.
     */
    public void showReplyCount(int count)
    {
        String hint = String.format(getString(R.string.topic_comment_count_hint), count);
        bottomCommentView.setCommentCount(hint);
    }

    /**
     * Stores topicId, replyUrl and the lock flag, rebuilds the menu from is_marked, then swaps the
     * header and shows the bottom bar. The old header is removed before the new one is added, so a
     * reload leaves exactly one header.
     */
    public void onFirstPage(final JsonObject obj)
    {
        this.topicId = obj.getString("uid");
        this.replyUrl = obj.getString("reply_url");
        updateMarkMenu(obj.getBoolean("is_marked"));
        this.isLocked = obj.getBoolean("is_locked");
        this.getListView().removeHeaderView(this.headerView);
        this.headerView = this.createHeaderView(obj);
        this.getListView().addHeaderView(this.headerView);
        this.bottomCommentView.setVisibility(View.VISIBLE);
        // A locked topic shows the locked message as the bar's hint in place of the normal reply
        // hint.
        this.bottomCommentView.setCommentHint(this.isLocked ? this.getString(R.string.topic_locked_message) : this.getString(R.string.show_hint_forum_replay));
        this.showReplyCount(obj.getInt("reply_count"));
    }

    /**
     * Later pages only refresh the reply count and drop the cached topic response.
     */
    public void onNextPage(final JsonObject obj)
    {
        this.showReplyCount(obj.getInt("reply_count"));
        LocalJsonCache.remove(this.topicRequest);
    }

    /**
     * Builds the topic header from the first-page object. Besides the views, it sets isAdmin,
     * canEdit, isNotify, followButton, occupyId and occupyState on the activity, and getItemView
     * and onSuccess read these later. The two toggle boxes start from onlyUserId and isReversed,
     * so a rebuilt header keeps the current filter and order.
     */
    @SuppressLint({"InflateParams"})
    public View createHeaderView(final JsonObject topicObj)
    {
        // Inflated with no parent because onFirstPage attaches it with addHeaderView, and the lint
        // warning for that is suppressed above.
        View headerLayout = getLayoutInflater().inflate(R.layout.topic_view_header_view, null, false);
        final String pub_user = topicObj.getString("pub_user");
        final boolean isSelf = pub_user.equals(HSApplication.getInstance().getUserId());
        TextView titleTV = headerLayout.findViewById(R.id.title);
       // The HTML-rendered title is turned into a plain String, and that one string is shown,
       // copied on long press and passed to the topic editor.
       final  String title = topicObj.getHtml("title").toString();
        titleTV.setText(title);
        titleTV.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                copyToClipboard(title);
                return true;
            }
        });
        ((TextView) headerLayout.findViewById(R.id.pub_time)).setText(topicObj.getTime("pub_time"));
        TextView contentTV = headerLayout.findViewById(R.id.content);
        final String content = topicObj.getString("content");
        // Empty content leaves the text view as the layout set it, but the long press below still
        // copies the raw content string.
        if (!TextUtils.isEmpty(content)) {
            contentTV.setText(topicObj.getHtml("content"));
        }
        contentTV.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                copyToClipboard(content);
                return true;
            }
        });
        final CircleImageView avatarIV = headerLayout.findViewById(R.id.avatar);
        // Unlike reply rows, the header avatar URL goes through Utils.fullUrl before loading.
        AppImageLoader.load(getActivity(), avatarIV, Utils.fullUrl(topicObj.getString("avatar")), R.drawable.default_profile);
        avatarIV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String userUrl = topicObj.getString("user_url");
                if (!TextUtils.isEmpty(userUrl))
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), isSelf ? ProfileSettingActivity.class : UserInfoActivity.class);
                    intent.putExtra("url", userUrl);
                    startForResult(intent);
                }
            }
        });
        final TextView nickNameTV = headerLayout.findViewById(R.id.nick_name);
        nickNameTV.setText(topicObj.getString("nick_name", 8));
        nickNameTV.setTextColor(Color.parseColor(topicObj.getString("level_color")));
        ImageView userKindIV = headerLayout.findViewById(R.id.user_kind);
        String imgStr = topicObj.getString("level_img");
        if (!TextUtils.isEmpty(imgStr))
        {
            userKindIV.setVisibility(View.VISIBLE);
            AppImageLoader.load(getActivity(), userKindIV, imgStr);
        }
        else
        {
            userKindIV.setVisibility(View.GONE);
        }
        // Tapping the nickname acts as a tap on the avatar, so both open the same profile screen.
        nickNameTV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                avatarIV.performClick();
            }
        });
        final TextView levelTV = headerLayout.findViewById(R.id.level);
        String levelstr = topicObj.getString("level");
        if (TextUtils.isEmpty(levelstr))
        {
            levelTV.setVisibility(View.GONE);
        }
        else
        {
            levelTV.setVisibility(View.VISIBLE);
            levelTV.setText(levelstr);
            setTintedBackground(levelTV, R.drawable.comment_user_level_bg, Color.parseColor("#3499F5"), false);
        }
        ImageView genderIV = headerLayout.findViewById(R.id.gender);
        if (topicObj.getInt("gender") == 1) {
            genderIV.setBackgroundResource(R.drawable.user_gender_male);
        } else {
            genderIV.setBackgroundResource(R.drawable.user_gender_female);
        }
        // In the header, visibility is switched on the surrounding scroll view rather than on the
        // attaches container itself.
        final View scrollView = headerLayout.findViewById(R.id.scroll);
        final ViewGroup attachGroup = headerLayout.findViewById(R.id.attaches);
        final ArrayList<String> validImgArr = new ArrayList<String>();
        for (String currImgStr : Utils.getImageUrls(topicObj.getString("images")))
        {
            if (Utils.isNetworkUrl(currImgStr)) {
                validImgArr.add(currImgStr);
            }
        }
        if (validImgArr.size() > 0)
        {
            attachGroup.removeAllViews();
            for (final String currImgStr : validImgArr)
            {
                View imageItem = getLayoutInflater().inflate(R.layout.image_view_item, attachGroup, false);
                ImageView currImgIV = imageItem.findViewById(R.id.image);
                AppImageLoader.load(getActivity(), currImgIV, currImgStr);
                currImgIV.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                        intent.putStringArrayListExtra("image_urls", validImgArr);
                        intent.putExtra("has_large_image", true);
                        intent.putExtra("image_name", currImgStr);
                        startActivity(intent);
                    }
                });
                attachGroup.addView(imageItem);
            }
            scrollView.setVisibility(View.VISIBLE);
        } else
        {
            scrollView.setVisibility(View.GONE);
        }
        headerLayout.findViewById(R.id.report).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                // topicId is read from the field when the click happens, so it holds the value
                // that onFirstPage stored.
                intent.putExtra("type", "11");
                intent.putExtra("refer_id", topicId);
                startActivity(intent);
            }
        });
        final ImageTextView likeItv = headerLayout.findViewById(R.id.like);
        likeItv.setLook(R.drawable.comment_like_no, topicObj.getString("like_count"), R.color.text_color_note, 3);
        likeItv.setFocusedLook(R.drawable.comment_like_yes, topicObj.getString("like_count"), R.color.text_color_note);
        likeItv.setFocused(topicObj.getBoolean("is_liked"));
        likeItv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Works like the reply like: the state is flipped, the count in topicObj moves by
                // one and the request goes out with code 3 after the button has been updated.
                boolean isLiked = !likeItv.getFocused();
                topicObj.put("is_liked", isLiked);
                topicObj.put("like_count", (isLiked ? 1 : -1) + topicObj.getInt("like_count"));
                likeItv.setText(topicObj.getString("like_count"));
                likeItv.setFocused(isLiked);
                UrlHelper request = new UrlHelper("topic/likeTopic");
                request.put("topic_id", topicId);
                request.put("value", isLiked);
                new HttpHelper(3, getActivity()).send(request, TopicViewActivity.this);
            }
        });
        View questionLayout = headerLayout.findViewById(R.id.question_container);
        TextView questionTV = headerLayout.findViewById(R.id.question);
        // The question row is shown only when question_name is non-empty. Its label is a fixed
        // string resource, and a tap opens question_url with question_action.
        if (!TextUtils.isEmpty(topicObj.getString("question_name")))
        {
            questionLayout.setVisibility(View.VISIBLE);
            questionTV.setText(R.string.show_forum_refer);
            questionTV.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Utils.open(getActivity(), topicObj.getString("question_action"), topicObj.getString("question_url"));
                }
            });
        }
        else
        {
            questionLayout.setVisibility(View.GONE);
        }
        final ImageTextView deleteItv = headerLayout.findViewById(R.id.delete);
        final ImageTextView moveItv = headerLayout.findViewById(R.id.itv_move_btn);
        final ImageTextView msgItv = headerLayout.findViewById(R.id.message);
        final ImageTextView editItv = headerLayout.findViewById(R.id.itv_edit_btn);
        final ImageTextView replyItv = headerLayout.findViewById(R.id.itv_reply_btn);
        // Set before the admin checks below and kept on the activity for later getItemView calls.
        this.isAdmin = topicObj.getBoolean("is_admin");
        // The author gets the delete control and loses the message button, and everyone else has
        // delete hidden. The admin block later shows delete and message again for admins.
        if (isSelf)
        {
            msgItv.setVisibility(View.GONE);
            deleteItv.setVisibility(View.VISIBLE);
            deleteItv.setLook(R.drawable.comment_delete, getString(R.string.popwindow_show_del), R.color.text_color_note, 3);
            deleteItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    TopicViewActivity.this.showDeleteTopicDialog(TopicViewActivity.this.topicId);
                }
            });
        }
        else
        {
            deleteItv.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(topicObj.getString("pub_user"))) {
            msgItv.setVisibility(View.GONE);
        }
        TextView boardTV = headerLayout.findViewById(R.id.board);
        String boardStr = topicObj.getString("board_name");
        if (!TextUtils.isEmpty(boardStr))
        {
            boardTV.setVisibility(View.VISIBLE);
            // The board label is marked selected, and a tap opens board_url with board_action.
            boardTV.setSelected(true);
            boardTV.setText(boardStr + " >");
            boardTV.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Utils.open(getActivity(), topicObj.getString("board_action"), topicObj.getString("board_url"));
                }
            });
        }
        else
        {
            boardTV.setVisibility(View.GONE);
        }
        if (isAdmin)
        {
            moveItv.setVisibility(View.VISIBLE);
            moveItv.setLook(R.drawable.comment_move, "移动", R.color.text_color_note, 3);
            moveItv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The topic id is saved in preferences under move_id before the search screen
                    // opens. onActivityResult resets it to "" when no board URL comes back.
                    PrefHelper.putString("move_id", topicId);
                    Intent searchIntent = new Intent(TopicViewActivity.this, SearchActivity.class);
                    searchIntent.putExtra("url", topicObj.getString("move_url"));
                    searchIntent.putExtra("isSingle", true);
                    searchIntent.putExtra("title", getString(R.string.search_title_material));
                    searchIntent.putExtra("hint", getString(R.string.search_hint_material));
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 8 sends the chosen target back to the move branch of
                    // onActivityResult.
                    startActivityForResult(searchIntent, 8);
                }
            });
            deleteItv.setVisibility(View.VISIBLE);
            deleteItv.setLook(R.drawable.comment_delete, getString(R.string.popwindow_show_del), R.color.text_color_note, 3);
            deleteItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    TopicViewActivity.this.showDeleteTopicDialog(TopicViewActivity.this.topicId);
                }
            });
            msgItv.setVisibility(View.VISIBLE);
            msgItv.setLook(R.drawable.comment_message, getString(R.string.popwindow_show_message), R.color.text_color_note, 3);
            msgItv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), MessagePostActivity.class);
                    intent.putExtra("user_read", topicObj.getString("pub_user"));
                    startActivity(intent);
                }
            });
            replyItv.setVisibility(View.VISIBLE);
            occupyId = topicObj.getString("occupy_id");
            String occupyStr;
            // Derives the occupy state from occupy_id: an empty id gives 0, the current user's id
            // gives 1 and any other id gives 2. For example, occupy_id equal to the logged-in id
            // shows the in-progress icon with the current user's label. States 1 and 2 share the
            // topic_isreplying icon.
            if(TextUtils.isEmpty(occupyId)){
                occupyState = 0;
                occupyStr = "我来答";
            }else if(TextUtils.equals(HSApplication.getInstance().getUserId(),occupyId)){
                occupyState = 1;
                occupyStr = "我在答";
            }else{
                occupyState = 2;
                occupyStr = "有人答";
            } replyItv.setLook(occupyState > 0?R.drawable.topic_isreplying:R.drawable.topic_i_reply, occupyStr, R.color.text_color_note, 3);
            replyItv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The state is flipped and the label changed before the server answers, and
                    // the code 10 response only shows a message. After any click the state is 0 or
                    // 1, so the someone-else label is not shown again.
                    if(occupyState == 1){
                        occupyState = 0;
                    }else{
                        occupyState = 1;
                    }
                    UrlHelper occupyRequest = new UrlHelper("topic/occupy");
                    occupyRequest.put("value",occupyState);
                    occupyRequest.put("topic_id",topicId);
                    new HttpHelper(10, getActivity()).send(occupyRequest, TopicViewActivity.this);
                    replyItv.setLook(occupyState > 0?R.drawable.topic_isreplying:R.drawable.topic_i_reply, occupyState > 0 ? "我在答":"我来答", R.color.text_color_note, 3);
                 }
            });
        }
        // Reads can_edit from the topic. The same flag also decides the edit buttons on reply
        // rows.
        canEdit = topicObj.getBoolean("can_edit");
        if(canEdit){
            editItv.setVisibility(View.VISIBLE);
            editItv.setLook(R.drawable.menu_normal_edit, "编辑", R.color.text_color_note, 3);
            editItv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The topic editor gets the plain title, the raw content and the topic id, and
                    // returns on request code 9.
                    Intent intent = new Intent(TopicViewActivity.this, TopicPostActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("value", content);
                    intent.putExtra("topic_id", topicId);
                    intent.putExtra("is_edit", true);
                    startActivityForResult(intent, 9);
                }
            });
        }else{
            editItv.setVisibility(View.GONE);
        }
        this.followButton = headerLayout.findViewById(R.id.notify);
        // The initial follow state comes from is_notify, and the button is drawn from it right
        // away.
        this.isNotify = topicObj.getBoolean("is_notify");
        updateFollowButton(this.isNotify);
        this.followButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // isNotify is flipped before sending, and value repeats the current isMarked so
                // only the notify setting changes. The code 2 branch of onSuccess redraws the
                // button.
                isNotify = (!isNotify);
                UrlHelper request = new UrlHelper("topic/mark");
                request.put("topic_id", topicId);
                request.put("value", isMarked);
                request.put("notify", isNotify);
                new HttpHelper(2, getActivity()).send(request, TopicViewActivity.this);
            }
        });
        final ImageTextView onlyAuthorItv = headerLayout.findViewById(R.id.only_author);
        onlyAuthorItv.setLook(R.drawable.common_checkbox_no, getString(R.string.topic_head_only_floor), R.color.text_color_note, 3);
        onlyAuthorItv.setFocusedLook(R.drawable.common_checkbox_yes, getString(R.string.topic_head_only_floor), R.color.text_color_note);
        onlyAuthorItv.setFocused(!TextUtils.isEmpty(onlyUserId));
        onlyAuthorItv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The filter state lives in onlyUserId, so a rebuilt header re-checks the box from
                // it. Checking sends the topic publisher's id as only_user, unchecking sends "",
                // and loadPage(true) reloads from the start.
                boolean isFilter = !onlyAuthorItv.getFocused();
                onlyAuthorItv.setFocused(isFilter);
                onlyUserId = (isFilter ? topicObj.getString("pub_user") : "");
                topicRequest.put("only_user", onlyUserId);
                loadPage(true);
            }
        });
        final ImageTextView reverseItv = headerLayout.findViewById(R.id.reverse);
        reverseItv.setLook(R.drawable.common_checkbox_no, getString(R.string.topic_head_reserse_order), R.color.text_color_note, 3);
        reverseItv.setFocusedLook(R.drawable.common_checkbox_yes, getString(R.string.topic_head_reserse_order), R.color.text_color_note);
        reverseItv.setFocused(isReversed);
        reverseItv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // isReversed is a field, so it survives header rebuilds. The new order is written
                // into topicRequest before loadPage(true) sends it again.
                isReversed = (!isReversed);
                reverseItv.setFocused(isReversed);
                topicRequest.put("reverse", isReversed);
                loadPage(true);
            }
        });
        View adContainer = headerLayout.findViewById(R.id.ll_ad);
        final JsonObject adObj = topicObj.getObject("ad");
        if (adObj != null)
        {
            adContainer.setVisibility(View.VISIBLE);
            final TextView adTV = headerLayout.findViewById(R.id.tv_ad);
            SpannableString adTitle = new SpannableString(adObj.getString("title"));
            adTitle.setSpan(new UnderlineSpan(), 0, adTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            adTV.setText(adTitle);
            int adColor = adObj.getColor("color");
            if (adColor != 0) {
                adTV.setTextColor(adColor);
            }
            // The whole ad container takes the click here, and both the header and the reply rows
            // open the ad through Utils.openAd.
            adContainer.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Utils.openAd(getActivity(), adObj.getString("action"), adObj.getString("action_url"), adObj);
                }
            });
        }
        else
        {
            adContainer.setVisibility(View.GONE);
        }
        return headerLayout;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK)
        {
            // Code 0 branch: reply_count defaults to 0 when the extra is missing. When isEnd() is
            // true loadMore(true) runs. Otherwise an empty data list triggers loadPage(true), and
            // a non-empty list is left as it is.
            if (requestCode == 0)
            {
                if (data != null) {
                    showReplyCount(data.getIntExtra("reply_count", 0));
                }
                if (isEnd()) {
                    loadMore(true);
                } else if (getData().size() == 0) {
                    loadPage(true);
                }
            }
            if (requestCode == 8) {
                // With no result intent there is nothing to act on, and move_id is left in
                // preferences as it was.
                if (data == null) return;
                ArrayList<SelectResult> results = data.getParcelableArrayListExtra("selectResult");
                String boardUrl = "";
                if ((results != null) && (results.size() > 0))
                {
                    // When several selections come back, only the last one's URL is kept.
                    for (SelectResult selectResult : results)
                    {
                        boardUrl = selectResult.getUrl();
                    }
                }
                if (!TextUtils.isEmpty(boardUrl))
                {
                    Intent listIntent = new Intent(this, SearchListActivity.class);
                    listIntent.putExtra("url", boardUrl);
                    startActivity(listIntent);
                }
                else
                {
                    // With no usable board URL the saved move_id is cleared and an error toast is
                    // shown.
                    PrefHelper.putString("move_id", "");
                    CustomToast.show("数据出错！请重试！");
                }
            }
            // Edits of the topic or of a reply return with requestCode 9 and reload everything.
            // The reload drops the cached answer, which still holds the text from before the edit.
            if (requestCode == 9) {
             load(this.topicRequest, true);
            }
        }
    }

    /**
     * Whether replies are requested in reverse order. It is sent as reverse on topicRequest and
     * kept across header rebuilds.
     */
    private boolean isReversed = false;

    /**
     * Wires the bottom bar first, then builds topicRequest and loads it, so the bar exists before
     * onFirstPage makes it visible. Row clicks and the empty view are turned off for this screen.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showEmptyView(false);
        setRowsClickable(false);
        setTitle(R.string.title_topic_view);
        this.bottomCommentView = findViewById(R.id.comment);
        this.parentView = findViewById(R.id.fl_parent_view);
        // The bar's extra image scrolls the list back to its first position, which is the header.
        BottomCommentView.SwitchImage image = new BottomCommentView.SwitchImage();
        image.imageRes = R.drawable.scroll_to_top;
        image.listener = new BottomCommentView.OnBottomClickListener()
        {
            @Override
            public void onClick() {
                getListView().setSelection(0);
            }
        };
        this.bottomCommentView.addSwitchImage(image);
        this.bottomCommentView.setOnEditClickListener(new BottomCommentView.OnBottomClickListener()
        {
            public void onClick()
            {
                // The same lock check as the reply button, so a locked topic opens no composer
                // from the bottom bar either.
                if (isLocked)
                {
                    new CustomDialog.Builder(getActivity()).setMessage(R.string.topic_locked_message).setPositiveButton(R.string.ok, null).create().show();
                    return;
                }
                Intent intent = new Intent(getActivity(), CommentPostActivity.class);
                intent.putExtra("title", getString(R.string.title_post_comment_topic));
                intent.putExtra("url", replyUrl);
                TopicViewActivity.this.startForResult(intent);
                // The slide-in animation is applied after the composer is started.
                overridePendingTransition(R.anim.enter_from_down, R.anim.keep_activity);
            }
        });
        this.bottomCommentView.setItemIndex(0);
        this.topicUrl = getIntent().getStringExtra("url");
        // topicRequest is reused for reloads, the filter and order toggles and every cache
        // removal, so it must exist before load(topicRequest, reload) runs.
        this.topicRequest = new UrlHelper(this.topicUrl, 300);
        // The "reload" extra defaults to false and is handed to load together with topicRequest.
        boolean reload = getIntent().getBooleanExtra("reload", false);
        load(this.topicRequest, reload);
        getListView().setDivider(null);
    }

    public void onPause()
    {
        super.onPause();
        // Page tracking is paired: the page ends on pause and starts again on resume with the same
        // page name.
        MobclickAgent.onPageEnd("TopicViewActivity");
        MobclickAgent.onPause(this);
    }

    public void onResume()
    {
        super.onResume();
        // Starts the page timing that onPause closes.
        MobclickAgent.onPageStart("TopicViewActivity");
        MobclickAgent.onResume(this);
    }
}
