/*
 * Shows a paged list of comments on one topic, fetched from the network API ten at a time. It also
 * lets the user reply to, delete or report a comment through bottom-sheet menus. Paging starts in
 * onCreateView with page 1, later pages come from the list's load-more callback, and both paths
 * feed the same adapter. A tap stores the chosen comment and its position in shared fields, which
 * the menus, delete, report and delayed draft post all read later. A subscription to the app-wide
 * event bus keeps the loaded rows in step with replies, praises, new comments and tab changes,
 * mostly by editing the adapter's list in place.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.CommentAdapter2;
import com.lormevio.accounting.adapter.ReportReasonAdapter;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.data.CommentInfo;
import com.lormevio.accounting.data.CommentPage;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.event.CommentAddedEvent;
import com.lormevio.accounting.event.CommentDeletedEvent;
import com.lormevio.accounting.event.CommentPraiseEvent;
import com.lormevio.accounting.event.CommentReplyEvent;
import com.lormevio.accounting.event.DraftEntry;
import com.lormevio.accounting.event.NamedItem;
import com.lormevio.accounting.event.PageSelectedEvent;
import com.lormevio.accounting.event.TopicRefreshEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.ScrollLayout;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Implements ScrollableChild so an enclosing ScrollLayout can reach the list through
 * getScrollableView, and OnClickListener so it can serve as the cancel handler of the other-user
 * menu.
 */
public class TopicListFragment extends BaseFragment implements View.OnClickListener, ScrollLayout.ScrollLayoutListener.ScrollableChild {
	/**
	 * 话题ID的key
	 */
	private static final String PARAM_TOPICID_KEY = "PARAM_TOPICID";
	/**
	 * 初始加载的Tab页面类别key
	 */
	private static final String TAB_TYPE_KEY = "TAB_TYPE";
	/**
	 * 每次加载数量
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * 当前话题类别
	 */
	private int tabType;
	/**
	 * 当前话题ID
	 */
	private String topicId;
	private PagingRecyclerView recyclerView;
	private CommentAdapter2 adapter;
	private BaseBottomDialog commentMenu;
	private BaseBottomDialog otherCommentMenu;
	private BaseBottomDialog reportMenu;
	/**
	 * Comment last tapped in the list. It is set before either menu opens and read later by
	 * delete, report and the delayed draft post, so a new tap changes the target of any later
	 * action.
	 */
	private CommentInfo selectedComment;
	/**
	 * Adapter position of selectedComment, sent together with it in every DraftEntry.
	 */
	private int selectedPosition;
	/**
	 * Runs the delayed DraftEntry posts; onDestroyView clears its whole queue.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled once, when the report menu is first built; the label picked there is what
	 * reportComment turns into a numeric code.
	 */
	private List<String> reportReasons = new ArrayList<>();

	/**
	 * Puts the topic id and tab type in the arguments Bundle so readArguments can read them back
	 * in onCreate, including after the system recreates the fragment.
	 */
	protected static TopicListFragment newInstance(int type, String topicId) {
		TopicListFragment fragment = new TopicListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_TOPICID_KEY, topicId);
		bundle.putInt(TAB_TYPE_KEY, type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	/**
	 * Without arguments both fields keep their defaults: topicId stays null and tabType stays 0.
	 */
	private void readArguments() {
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			topicId = bundle.getString(PARAM_TOPICID_KEY);
			tabType = bundle.getInt(TAB_TYPE_KEY);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root element's own layout parameters are not
		// applied.
		View root = inflater.inflate(R.layout.fragment_list_topic, null);
		initRecyclerView(root);
		// Page 1 is a fresh load that shows the progress indicator; see loadPage.
		loadPage(1);
		subscribeEvents();
		return root;
	}

	/**
	 * Must run before loadPage(1) in onCreateView so that the first response already has an
	 * adapter to fill.
	 */
	private void initRecyclerView(View root) {
		adapter = new CommentAdapter2(context);
		adapter.setup();
		recyclerView = root.findViewById(R.id.rv_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		SpaceItemDecoration decoration = new SpaceItemDecoration();
		// One-pixel divider, inset 15 dp on the left and right; dpToPx converts the inset for the
		// screen density.
		decoration.setHeight(1);
		decoration.setMargins(AppUtils.dpToPx(context, 15.0F), 0, AppUtils.dpToPx(context, 15.0F), 0);
		decoration.build();
		recyclerView.addItemDecoration(decoration);
		recyclerView.setAdapter(adapter);
		// The list passes the page number to fetch; loadPage treats any number other than 1 as a
		// further page.
		recyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int currentPage) {
				loadPage(currentPage);
			}
		});
		adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<CommentInfo>() {
			@Override
			public void onItemClick(CommentInfo item, int position) {
				selectedComment = item;
				selectedPosition = position;
				// Comments by the signed-in user get the comment-or-delete menu, and comments by
				// anyone else get the comment-or-report menu. getUserId() must not return null
				// here, since equals is called on it.
				if (!item.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
					showOtherCommentMenu();
				} else {
					showCommentMenu();
				}
			}
		});
	}

	/**
	 * 加载指定页
	 */
	private void loadPage(int currentPage) {
		// Only page 1 shows progress, and the flag is passed to updateData. For example,
		// currentPage 3 gives fromLoadMore true, so no progress appears and the fetched items go
		// to updateData with true.
		boolean fromLoadMore = currentPage != 1;
		if (!fromLoadMore) {
			showProgress();
		}
		// Sends the topic id, page size 10, the page number and the current tabType, so a tab
		// change alters what later requests ask for.
		addDisposable(JZApp.getJzNetApi()
				.getTopicComments(topicId, PAGE_SIZE, currentPage, tabType)
				.compose(JZApp.workerSIOThreadChange())
				.subscribe(new Consumer<ApiResponse<PageData<CommentInfo>>>() {
							@Override
							public void accept(ApiResponse<PageData<CommentInfo>> response) throws Exception {
								// hideProgress is called even for later pages, where no progress
								// was shown.
								hideProgress();
								// The page data reaches the adapter even when its list is null;
								// only a non-null list updates the items.
								adapter.setPageData(response.getResults());

								List<CommentInfo> comments = response.getResults().getList();
								if (comments != null) {
									adapter.updateData(comments, fromLoadMore);
								}
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								hideProgress();
								// On failure the adapter gets load state -1 with a failure
								// message, and the error is only logged; nothing here retries.
								adapter.setLoadState(-1, "加载失败");
								new Logger(throwable.getMessage());
							}
						}));
	}

	@Override
	public View getScrollableView() {
		return recyclerView;
	}

	@Override
	public void onClick(View v) {
		// Serves the clicks of views that were given this listener, such as the other-user menu's
		// cancel button.
		switch (v.getId()) {
			case R.id.tv_topic_comment:
				//打开评论框
				if (!JZApp.getCurrentUser().isUserRegistered()) {
					//用户未登录
					context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
				} else {
					//用户已登录
					if (otherCommentMenu != null) {
						otherCommentMenu.dismiss();
					} else {
						commentMenu.dismiss();
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							JZApp.getEBus().post(new DraftEntry(selectedComment, selectedPosition));
						}
					}, 200);
				}
				break;
			case R.id.cancel:
				//取消
				if (otherCommentMenu != null) {
					otherCommentMenu.dismiss();
				}
				break;
		}
	}

	/**
	 * Builds the own-comment menu once, reusing the comment/report layout with its second entry
	 * relabelled as delete, and after that only shows it again. The handlers read selectedComment
	 * when clicked, so they act on whichever comment was tapped last.
	 */
	private void showCommentMenu() {
		if (commentMenu == null) {
			BaseBottomDialog dialog = new BaseBottomDialog(context);
			dialog.setContentView(R.layout.bottom_dialog_comment_report);
			TextView tv_topic_comment = dialog.findViewById(R.id.tv_topic_comment);
			tv_topic_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Users who are not registered are sent to login and the menu stays open.
					// Registered users get the menu closed and, after a delay, a DraftEntry for
					// the selected comment.
					if (!JZApp.getCurrentUser().isUserRegistered()) {
						//用户未登录
						context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
					} else {
						//用户已登录
						commentMenu.dismiss();
						// The draft event goes out 200 ms after the menu is asked to close;
						// onDestroyView removes pending posts so none fires after the view is
						// gone.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								JZApp.getEBus().post(new DraftEntry(selectedComment, selectedPosition));
							}
						}, 200);
					}
				}
			});
			tv_topic_comment.setText("评论");
			TextView tv_topic_report = dialog.findViewById(R.id.tv_topic_report);
			tv_topic_report.setText("删除");
			tv_topic_report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//删除评论
					confirmDeleteComment();
					// The confirm dialog opens first and the menu is then dismissed; nothing is
					// deleted until the dialog's delete button is pressed.
					commentMenu.dismiss();
				}
			});
			commentMenu = dialog;
		}
		if (!commentMenu.isShowing()) {
			commentMenu.show();
		}
	}

	/**
	 * Only the positive button calls deleteComment; the negative button's listener is empty.
	 */
	private void confirmDeleteComment() {
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setMessage("你确定删除该条评论吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteComment();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Deletes selectedComment on the server. On success it removes that comment from the adapter
	 * and posts CommentDeletedEvent; otherwise it shows the server's message. Network errors are
	 * only logged.
	 */
	private void deleteComment() {
		addDisposable(JZApp.getJzNetApi()
				.deleteTopicComment(selectedComment.getCommentId())
				.compose(JZApp.workerSIOThreadChange())
				.subscribe(new Consumer<ApiResponse>() {
					@Override
					public void accept(ApiResponse response) throws Exception {
						if (response.isSuccess()) {
							adapter.removeItem(selectedComment);
							JZApp.getEBus().post(new CommentDeletedEvent());
						} else {
							Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						new Logger(throwable.getMessage());
					}
				}));
	}

	/**
	 * Builds the other-user menu once with comment, report and cancel handlers. The comment and
	 * report entries both close the menu and send users who are not registered to login.
	 */
	private void showOtherCommentMenu() {
		if (otherCommentMenu == null) {
			BaseBottomDialog dialog = new BaseBottomDialog(context);
			dialog.setContentView(R.layout.bottom_dialog_comment_report);
			//评论
			dialog.findViewById(R.id.tv_topic_comment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!JZApp.getCurrentUser().isUserRegistered()) {
						//用户未登录
						otherCommentMenu.dismiss();
						context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
					} else {
						otherCommentMenu.dismiss();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								JZApp.getEBus().post(new DraftEntry(selectedComment, selectedPosition));
							}
						}, 200);
					}
				}
			});
			//举报
			dialog.findViewById(R.id.tv_topic_report).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!JZApp.getCurrentUser().isUserRegistered()) {
						//用户未登录
						otherCommentMenu.dismiss();
						context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
					} else {
						// The other-user menu stays open here; showReportMenu closes it once the
						// report menu appears.
						showReportMenu();
					}
				}
			});
			// 取消
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			otherCommentMenu = dialog;
		}
		if (!otherCommentMenu.isShowing()) {
			otherCommentMenu.show();
		}
	}

	private void showReportMenu() {
		if (reportMenu == null) {
			// Because this sits inside the null check, the list receives its four labels only
			// once, however often the menu is opened.
			reportReasons.addAll(Arrays.asList(new String[]{"广告推销", "色情裸露", "不友善行为", "其他"}));
			BaseBottomDialog dialog = new BaseBottomDialog(getContext());
			dialog.setContentView(R.layout.bottom_dialog_report);
			RecyclerView rv_report = dialog.findViewById(R.id.rv_report);
			SpaceItemDecoration decoration = new SpaceItemDecoration();
			decoration.setHeight(1);
			decoration.build();
			assert rv_report != null;
			rv_report.addItemDecoration(decoration);
			rv_report.setLayoutManager(new LinearLayoutManager(getContext()));
			ReportReasonAdapter reportAdapter = new ReportReasonAdapter(getContext());
			rv_report.setAdapter(reportAdapter);
			reportAdapter.setData(reportReasons);
			reportAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
				@Override
				public void onItemClick(String item, int position) {
					// The label text of the tapped row, not its position, is passed on and turned
					// into a code in reportComment.
					reportComment(item);
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reportMenu.dismiss();
				}
			});
			reportMenu = dialog;
		}
		// otherCommentMenu is not null here, because this method is only reached from that menu's
		// report handler. It is dismissed only when the report menu was not already showing.
		if (!reportMenu.isShowing()) {
			reportMenu.show();
			otherCommentMenu.dismiss();
		}
	}

	/**
	 * Maps the label to a code: 广告推销 gives 1, 色情裸露 2, 不友善行为 3, and 其他 or any unmatched text 0. For
	 * example, picking 色情裸露 reports selectedComment with accusation 2.
	 */
	private void reportComment(String msg) {
		int accusation = 0;
		switch (msg) {
			case "广告推销":
				accusation = 1;
				break;
			case "色情裸露":
				accusation = 2;
				break;
			case "不友善行为":
				accusation = 3;
				break;
			case "其他":
				accusation = 0;
				break;
		}
		addDisposable(JZApp.getJzNetApi()
				.reportTopicComment(selectedComment.getCommentId(), accusation)
				.compose(JZApp.workerSIOThreadChange())
				.subscribe(new Consumer<ApiResponse>() {
							@Override
							public void accept(ApiResponse apiResponse) throws Exception {
								// Success closes the report menu and shows a confirmation toast.
								// Codes -402 and -406 show the server's message and leave the menu
								// open. Any other failure code shows nothing.
								if (apiResponse.isSuccess()) {
									reportMenu.dismiss();
									Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
								} else if (apiResponse.getCode() == -402) {
									Toast.makeText(context, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
								} else if (apiResponse.getCode() == -406) {
									Toast.makeText(context, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								new Logger(throwable.getMessage());
							}
						}
				));
	}

	/**
	 * Closes the other-user and report menus if they are open, and drops every queued runnable so
	 * that no delayed DraftEntry is posted once the view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (otherCommentMenu != null && otherCommentMenu.isShowing()) {
			otherCommentMenu.dismiss();
		}
		if (reportMenu != null && reportMenu.isShowing()) {
			reportMenu.dismiss();
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Receives every object posted on the app event bus and reacts by type, ignoring all other
	 * types. Most branches change CommentInfo objects inside adapter.getData() directly and then
	 * notify the changed row.
	 */
	private void subscribeEvents() {
		addDisposable(JZApp.getEBus().toObservable()
						.subscribe(new Consumer<Object>() {
							@Override
							public void accept(Object param) throws Exception {
								// A new comment reloads page 1 and starts scrolling to the top at
								// once, before the reload's response arrives.
								if (param instanceof CommentAddedEvent) {
									//评论成功
									//加载第一页
									loadPage(1);
									//移动到顶部
									recyclerView.smoothScrollToPosition(0);
								} else if (param instanceof PageSelectedEvent) {
									//viewpager页面有变化
									tabType = ((PageSelectedEvent) param).type;
									// The new tab type is stored whatever its value, but only
									// types 1 and 2 start a reload; any other value only changes
									// what later page requests send.
									if (tabType == 1 || tabType == 2) {
										loadPage(1);
									}
								} else if (param instanceof CommentReplyEvent) {
									// position is used directly as an index into the adapter data,
									// so it must be within the range of the list currently loaded.
									ReplyItem reply = ((CommentReplyEvent) param).reply;
									int position = ((CommentReplyEvent) param).position;
									//当前Item的回复数+1
									int count = adapter.getData().get(position).getReplyCount();
									adapter.getData().get(position).setReplyCount(count + 1);
									//将回复添加到当前Item
									List<ReplyItem> replies = adapter.getData().get(position).getReplies();
									// With 0 or 1 previews the reply is simply appended; with two
									// or more the first is dropped before appending, so [a, b]
									// plus c becomes [b, c].
									if (replies.size() == 0 || replies.size() == 1) {
										replies.add(reply);
									} else {
										replies.remove(0);
										replies.add(reply);
									}
									// The reply is passed as the change payload for that row.
									adapter.notifyItemChanged(position, reply);
								} else if (param instanceof NamedItem) {
									// Every row whose id matches the name takes the reply's own
									// count as its reply count and gets the reply appended, with
									// the first preview dropped when it already holds two or more.
									String commentId = ((NamedItem) param).name;
									ReplyItem item = ((NamedItem) param).item;
									List<CommentInfo> comments = adapter.getData();
									for (int i = 0; i < comments.size(); i++) {
										if (commentId.equals(comments.get(i).getCommentId())) {
											comments.get(i).setReplyCount(item.getReplyCount());
											if (comments.get(i).getReplies().size() >= 2) {
												comments.get(i).getReplies().remove(0);
											}
											comments.get(i).getReplies().add(item);
											adapter.notifyItemChanged(i);
										}
									}
								} else if (param instanceof CommentPraiseEvent) {
									// Each matching row takes the event's count, and its praise
									// state is set to 1 when praised and 2 when not.
									String commentId = ((CommentPraiseEvent) param).commentId;
									boolean isPraised = ((CommentPraiseEvent) param).praised;
									int count = ((CommentPraiseEvent) param).praiseCount;
									List<CommentInfo> comments = adapter.getData();
									for (int i = 0; i < comments.size(); i++) {
										if (commentId.equals(comments.get(i).getCommentId())) {
											comments.get(i).setPraiseCount(count);
											//更新点赞状态
											if (isPraised) {
												comments.get(i).setPraiseState(1);
											} else {
												comments.get(i).setPraiseState(2);
											}
											adapter.notifyItemChanged(i);
										}
									}
								} else if (param instanceof TopicRefreshEvent) {
									//刷新该评论的回复
									String commentId = ((TopicRefreshEvent) param).commentId;
									// This comment's replies are fetched again from the server
									// instead of being patched locally.
									refreshComment(commentId);
								}
							}
						})
		);
	}

	/**
	 * Requests the comment's replies with the fixed arguments 2 and 0, then replaces the reply
	 * count and preview list of every matching row. Errors and unsuccessful responses leave the
	 * rows unchanged.
	 */
	private void refreshComment(final String commentId) {
		addDisposable(JZApp.getJzNetApi()
				.getCommentReplies(commentId, 2, 0)
				.compose(JZApp.workerSIOThreadChange())
				.subscribe(new Consumer<ApiResponse<CommentPage>>() {
					@Override
					public void accept(ApiResponse<CommentPage> response) throws Exception {
						if (response.isSuccess()) {
							List<ReplyItem> replies = response.getResults().getReplies();
							List<CommentInfo> comments = adapter.getData();
							for (int i = 0; i < comments.size(); i++) {
								if (commentId.equals(comments.get(i).getCommentId())) {
									comments.get(i).setReplyCount(response.getResults().getReplyCount());
									// Clearing before adding means the row shows exactly the
									// fetched replies, and none at all when the list is null.
									comments.get(i).getReplies().clear();
									if (replies != null) {
										comments.get(i).getReplies().addAll(replies);
									}
									adapter.notifyItemChanged(i);
								}
							}
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						new Logger(throwable.getMessage());
					}
				})
		);
	}
}
