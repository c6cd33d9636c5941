/*
 * Shows a chart's period groups (day, week, month or year) as a RecyclerView list with a single
 * header, where each group row expands to show its pie-type or member rows. update() copies in a
 * new data set and filters, then rebuildRows() turns groups, itemsByGroup and expandedGroups into
 * the flat rows list and sends a DiffUtil result to the adapter. All binding and clicks read rows
 * by adapter position, so rows must only change on the main thread through rebuildRows(). Clicking
 * a child row finds its group above it and opens a detail or bill-flow screen for that group's
 * period, clamped to the filter range and today.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CurveListResult;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.jz.Form2CurveItemDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.TextAvatarDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("FieldCanBeLocal")
public class Form2CurveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Row view types; onCreateViewHolder and getItemViewType map these values straight onto holder
	 * classes, so each must stay distinct.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_GROUP = 1;
	private static final int TYPE_PIE =2;
	private static final int TYPE_MEMBER = 3;
	private static final int TYPE_EMPTY = 4;

	private Logger logger = new Logger("Form2CurveAdapter");
	private Context context;
	private View headerView;
	/**
	 * Groups in display order; the order of rows follows this list.
	 */
	private List<CurveListResult.CurveGroup> groups = new ArrayList<>();
	/**
	 * Child items per group key; a missing or empty list makes an expanded group show one
	 * TYPE_EMPTY row.
	 */
	private Map<String, List<CurveListResult.CurveItem>> itemsByGroup = new HashMap<>();

	/**
	 * Keys of the groups whose children are shown; update() drops keys that no longer match any
	 * group.
	 */
	private Set<String> expandedGroups = new HashSet<>();
	/**
	 * Flattened list the adapter reads: index 0 is always the header, then each group followed by
	 * its children when expanded.
	 */
	private List<Row> rows = new ArrayList<>();
	// 账本
	private boolean showAll;
	private String bookId;
	private ArrayList<AccountBook> accountBooks;
	private ArrayList<FormMember> members;
	private Date startDate;
	private Date endDate;
	/**
	 * Index of the highlighted money column: 0 colours expense, 1 income and 2 the balance in
	 * bindGroup and bindMember; bindPie treats 2 as signed output.
	 */
	private  int  flowType;
	private boolean hideZero;
	/**
	 * Period length of each group: 1 day, 2 week, 3 month, 4 year; other values leave the date
	 * label null and make the click handlers throw.
	 */
	private  int  curveType;

	public Form2CurveAdapter(Context context, View headerView) {
		this.context = context;
		this.headerView = headerView;
		// Seeds the header row so the header shows even before the first update().
		rows.add(new Row(TYPE_HEADER, null));
	}

	/**
	 * Must run on the main thread, because rebuildRows() throws anywhere else; endDate may be null
	 * and then only the period end and today cap click ranges.
	 */
	public void update(String bookId, boolean showAll,
					   ArrayList<AccountBook> accountBooks,
					   ArrayList<FormMember> members,
					   Date startDate,
					   @Nullable Date endDate,
					   int flowType,
					   boolean hideZero,
					   int curveType,
					   List<CurveListResult.CurveGroup> groups,
					   Map<String, List<CurveListResult.CurveItem>> itemsByGroup) {
		// Copies into the adapter's own collections, so later changes to the caller's list or map
		// do not alter rows unless update() is called again.
		this.groups.clear();
		this.groups.addAll(groups);

		this.itemsByGroup.clear();
		this.itemsByGroup.putAll(itemsByGroup);

		this.showAll = showAll;
		this.bookId = bookId;
		this.accountBooks = accountBooks;
		this.members = members;
		this.startDate = startDate;
		this.endDate = endDate;
		this.flowType = flowType;
		this.hideZero = hideZero;
		this.curveType = curveType;

		// 筛选出原来已经展开的
		Set<String> stillExpanded = new HashSet<>();
		// Keeps an expanded key only if a group with that key is in the new data. For example, if
		// "A" and "B" were open and the new groups are A and C, only A stays open.
		for (CurveListResult.CurveGroup group : groups) {
			if (expandedGroups.contains(group.key)) {
				stillExpanded.add(group.key); // 只保留原先展开的
			}
		}
		expandedGroups = stillExpanded; // 只需展开已经展开的

		// true marks every matched row as changed, so all visible rows rebind with the new
		// flowType and curveType even when their data compare equal.
		rebuildRows(true);
	}

	/**
	 * forceUpdate true makes areContentsTheSame answer false for every row except the header, so
	 * matched rows are rebound.
	 */
	private void rebuildRows(boolean forceUpdate) {
		// 必须要求在UI线程上
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new RuntimeException("Can't call notifyChange at no UI-Thread");
		}

		// The old rows are copied before clearing, because DiffUtil needs both lists at once and
		// rows is reused for the new one.
		final List<Row> oldRows = new ArrayList<>(rows);

		rows.clear();
		rows.add(new Row(TYPE_HEADER, null));

		for (CurveListResult.CurveGroup group : groups) {
			rows.add(new Row(TYPE_GROUP, group));
			if (expandedGroups.contains(group.key)) {
				List<CurveListResult.CurveItem> items = itemsByGroup.get(group.key);
				if (items != null && items.size() > 0) {
					for (CurveListResult.CurveItem item : items) {
						// Children are placed right after their group row; openBillFlow and
						// openCurveDetail depend on this order to find the group by scanning
						// upward.
						rows.add(new Row(item.isBillType ? TYPE_PIE : TYPE_MEMBER, item));
					}
				} else {
					// An empty row stores the group key as its data, so the diff can tell one
					// group's empty row from another's.
					rows.add(new Row(TYPE_EMPTY, group.key));
				}
			}
		}

		final List<Row> newRows = rows;

		// detectMoves is true, so a group that changes position is animated as a move rather than
		// a removal and an insert.
		DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override
			public int getOldListSize() {
				return oldRows.size();
			}

			@Override
			public int getNewListSize() {
				return newRows.size();
			}

			@Override
			public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
				// Position 0 is the header in both lists, so it always counts as the same item and
				// never rebinds.
				if (oldItemPosition == 0 && newItemPosition == 0) {
					return true;
				}

				Row oldR = oldRows.get(oldItemPosition);
				Row newR = newRows.get(newItemPosition);

				// Different view types can never be one item, and this check also makes the casts
				// below safe.
				if (oldR.type != newR.type) {
					return false;
				}

				if (oldR.type == TYPE_GROUP) {
					CurveListResult.CurveGroup oldG = (CurveListResult.CurveGroup) oldR.data;
					CurveListResult.CurveGroup newG = (CurveListResult.CurveGroup) newR.data;
					return CurveListResult.isSameGroup(oldG, newG);
				} else if (oldR.type == TYPE_PIE || oldR.type == TYPE_MEMBER) {
					CurveListResult.CurveItem oldI = (CurveListResult.CurveItem) oldR.data;
					CurveListResult.CurveItem newI = (CurveListResult.CurveItem) newR.data;
					// Items count as the same through isSameItem; areContentsTheSame uses the same
					// check for child rows.
					return CurveListResult.isSameItem(oldI, newI);
				} else {
					// 这种情况有多个数据一样
					return ((String) oldR.data).equals(newR.data);
				}
			}

			@Override
			public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
				if (oldItemPosition == 0 && newItemPosition == 0) {
					return true;
				}

				// Checked after the header test, so even a forced update leaves the header view
				// alone.
				if (forceUpdate) {
					return false;
				}

				Row oldR = oldRows.get(oldItemPosition);
				Row newR = newRows.get(newItemPosition);

				if (oldR.type != newR.type) {
					return false;
				}

				if (oldR.type == TYPE_GROUP) {
					CurveListResult.CurveGroup oldG = (CurveListResult.CurveGroup) oldR.data;
					CurveListResult.CurveGroup newG = (CurveListResult.CurveGroup) newR.data;
					return CurveListResult.isSameGroupContent(oldG, newG);
				} else if (oldR.type == TYPE_PIE || oldR.type == TYPE_MEMBER) {
					CurveListResult.CurveItem oldI = (CurveListResult.CurveItem) oldR.data;
					CurveListResult.CurveItem newI = (CurveListResult.CurveItem) newR.data;
					return CurveListResult.isSameItem(oldI, newI);
				} else {
					// 这种情况有多个数据一样
					return ((String) oldR.data).equals(newR.data);
				}
			}
		}, true).dispatchUpdatesTo(this);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			// The caller's header view is wrapped in an anonymous holder; rows holds one header
			// row, so only one such holder is expected.
			return new RecyclerView.ViewHolder(headerView){};
		} else if (viewType == TYPE_GROUP) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_group, parent, false);
			final GroupHolder groupHolder = new GroupHolder(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition() can be NO_POSITION (-1) while a layout is pending, so
					// the range check skips such clicks.
					int pos = groupHolder.getAdapterPosition();
					if (pos >= 0 && pos < rows.size()) {
						Row row = rows.get(pos);
						if (row.type != TYPE_GROUP) {
							Log.e("---", "group click event with not group type!!!");
						} else {
							CurveListResult.CurveGroup group = (CurveListResult.CurveGroup) row.data;
							// Toggles the key and animates the arrow to 180 when opening and 0
							// when closing, matching the rotation bindGroup sets.
							if (expandedGroups.contains(group.key)) {
								expandedGroups.remove(group.key);
								groupHolder.arrowView.animate().rotation(0).start();
							} else {
								expandedGroups.add(group.key);
								groupHolder.arrowView.animate().rotation(180).start();
							}
							// false lets rows with equal content skip rebinding, which keeps
							// bindGroup's direct setRotation from cutting off the arrow animation
							// on the clicked group.
							rebuildRows(false);
						}
					}
				}
			});
			return groupHolder;
		} else if (viewType == TYPE_PIE) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_item, parent, false);
			// The background comes from the current skin, so it matches the active theme when the
			// holder is created.
			view.setBackgroundDrawable(SkinManager.getInstance().getSkinResources().getDrawable("skin_bg_transparent_view_selector"));
			final PieHolder pieHolder = new PieHolder(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = pieHolder.getAdapterPosition();
					if (pos >= 0 && pos < rows.size()) {
						openCurveDetail(pos);
					}
				}
			});
			return pieHolder;
		} else if (viewType == TYPE_MEMBER) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_member_item, parent, false);

			final MemberHolder memberHolder = new MemberHolder(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = memberHolder.getAdapterPosition();
					if (pos >= 0 && pos < rows.size()) {
						openBillFlow(pos);
					}
				}
			});
			return memberHolder;
		} else if (viewType == TYPE_EMPTY) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_empty, parent, false);
			return new EmptyHolder(view);
		} else {
			throw new RuntimeException("unknown type!");
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		if (type == TYPE_GROUP) {
			bindGroup((GroupHolder) holder, position);
		} else if (type == TYPE_PIE) {
			bindPie((PieHolder) holder, position);
		} else if (type == TYPE_MEMBER) {
			bindMember((MemberHolder) holder, position);
		} else if (type == TYPE_EMPTY) {
			bindEmpty((EmptyHolder) holder, position);
		}
	}

	private void bindGroup(GroupHolder holder, int position) {
		Row row = rows.get(position);
		CurveListResult.CurveGroup group = (CurveListResult.CurveGroup) row.data;


		// The label depends on curveType, and null is left when the type is unknown.
		String dateFmt = null;
		if (curveType == 1) {
			dateFmt = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault()).format(group.date);
		} else if (curveType == 2) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM.dd", Locale.getDefault());
			// The week label adds six days in milliseconds. For example, a group starting 03.01
			// shows "03.01-03.07" with the start's year on a second line.
			dateFmt = String.format(Locale.getDefault(), "%s-%s\n%04d年",
					fmt.format(group.date), fmt.format(new Date(group.date.getTime() + 6 * 24 * 3600_000L)), group.date.getYear() + 1900);
		} else if (curveType == 3) {
			dateFmt = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault()).format(group.date);
		} else if (curveType == 4) {
			dateFmt = String.format(Locale.getDefault(), "%04d年", group.date.getYear() + 1900);
		}

		holder.dateView.setText(dateFmt);
		holder.inView.setText(AppUtils.formatMoneyGrouped(group.income));
		holder.outView.setText(AppUtils.formatMoneyGrouped(group.expense));
		holder.leftView.setText(AppUtils.formatMoneyGrouped(group.income - group.expense));
		holder.arrowView.setRotation(expandedGroups.contains(group.key) ? 180 : 0);

		// The arrow is greyed like a divider when the group has no children, although it can still
		// be clicked to show the empty row.
		boolean hasChildren = itemsByGroup.get(group.key) != null && itemsByGroup.get(group.key).size() > 0;
		SkinResources resources = SkinManager.getInstance().getSkinResources();
		holder.arrowView.setImageColor(hasChildren ?
				resources.getColor("skin_color_text_second") : resources.getColor("skin_color_divider"));

		int colorOrange = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
		int colorWhite = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");

		// The array order out, in, left matches flowType 0, 1, 2, so the highlighted column is the
		// one whose index equals flowType.
		TextView[] textViews = {holder.outView, holder.inView, holder.leftView};
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setTextColor(i == flowType ? colorOrange : colorWhite);
		}
	}

	// 饼状图
	private void bindPie(PieHolder holder, int position) {
		Row row = rows.get(position);
		CurveListResult.CurveItem item = (CurveListResult.CurveItem) row.data;

		// In balance mode (flowType 2) expense items (type 1) are negated, so costs show as
		// negative amounts.
		boolean isCost = flowType == 2 && item.type == 1;

		double money = isCost ? -item.money : item.money;
		// Each item's share is taken against the total of its own side. For example, 25 income out
		// of totalIncome 200 gives 0.125, shown as "12.5%".
		float percent = (float) (item.type == 0 ? item.money / item.totalIncome : item.money / item.totalExpense);

		holder.icon.setImageName(item.iconName, item.color);
		holder.moneyView.setText(AppUtils.formatMoneySignedGrouped(money, flowType == 2, false));
		holder.nameView.setText(item.name);
		holder.percentView.setText(String.format(Locale.getDefault(), "%.1f%%", percent * 100));
	}

	private void bindMember(MemberHolder holder, int position) {
		Row row = rows.get(position);
		CurveListResult.CurveItem item = (CurveListResult.CurveItem) row.data;
		holder.icon.setImageDrawable(new TextAvatarDrawable(item.name, item.color));
		holder.icon.setStroke(item.color);
		holder.nameView.setText(item.name);
		holder.inView.setText(AppUtils.formatMoneyGrouped(item.income));
		holder.outView.setText(AppUtils.formatMoneyGrouped(item.expense));
		holder.leftView.setText(AppUtils.formatMoneySignedGrouped(item.income - item.expense, true, false));

		int colorOrange = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
		int colorWhite = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");

		TextView[] textViews = {holder.outView, holder.inView, holder.leftView};
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setTextColor(i == flowType ? colorOrange : colorWhite);
		}
	}

	private void bindEmpty(EmptyHolder holder, int position) {
		// Any flowType other than 0 shows the second message, including the balance mode 2.
		holder.hintView.setText(flowType == 0 ? "暂无支出" : "暂无收入");
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).type;
	}

	@SuppressWarnings("Duplicates")
	private void openBillFlow(int position) {
		Row row = rows.get(position);
		CurveListResult.CurveItem item = (CurveListResult.CurveItem) row.data;

		// 在它朝后找一个Group，如果一个都找不到就不知道怎么回事了
		CurveListResult.CurveGroup group = null;
		// Scans upward to the nearest group row, which is the parent because children always
		// follow their group in rows.
		for (int i = position - 1; i >= 0; i--) {
			Row tr = rows.get(i);
			if (tr.type == TYPE_GROUP) {
				group = (CurveListResult.CurveGroup) tr.data;
				break;
			}
		}

		if (group != null) {
			Date sDate = group.date;
			Calendar cal = Calendar.getInstance();
			// todayE is the end of today and caps the range, so it never reaches into the future.
			DateUtils.setToDayEnd(cal);

			Date todayE = cal.getTime();

			// 日/周/月 采用end - start来计算
			cal.setTime(sDate);
			if (curveType == 1) {
				// 按日无需调整
			} else if (curveType == 2) {
				cal.add(Calendar.DATE, 6);
			} else if (curveType == 3) {
				// Month: adding one month and then going back one day gives the month's last day,
				// for example Mar 1 becomes Mar 31.
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DATE, -1);
			} else if (curveType == 4) {
				cal.add(Calendar.YEAR, 1);
				cal.add(Calendar.DATE, -1);
			} else {
				throw new IllegalArgumentException("unknown curveStType!");
			}

			Date eDate = cal.getTime();

			// The start becomes the later of the group start and the filter start, so a period
			// that began before the filter is cut to the filter range.
			if (startDate.getTime() > sDate.getTime()) {
				sDate = startDate;
			}

			// The end is the earliest of the filter end, the period end and the end of today; a
			// null endDate is skipped.
			eDate = earliest(endDate, eDate, todayE);

			ArrayList<FormMember> tmpMems = new ArrayList<>(1);
			// 找一个匹配的成员
			for (FormMember mem : members) {
				if (mem.id.equals(item.id)) {
					tmpMems.add(mem);
					break;
				}
			}

			Intent intent = Form2BillFlowActivity.createIntentForBillTypes(context, showAll,
					bookId, accountBooks, tmpMems, null, null,
					sDate, eDate, item.id, flowType);
			context.startActivity(intent);
		} else {
			logger.d("form2 curve member item click, parent Group not found!!!");
		}
	}

	/**
	 * Returns the earliest non-null date, or null when every argument is null or there are none.
	 */
	private Date earliest(Date... times) {
		Date last = null;
		long lastT = Long.MAX_VALUE;
		for (Date tt : times) {
			if (tt != null && tt.getTime() < lastT) {
				last = tt;
				lastT = tt.getTime();
			}
		}

		return last;
	}

	/**
	 * Opens detail for a pie item over its group's clamped period, following the same date steps
	 * as openBillFlow but passing all members and the item's type, name and color.
	 */
	private void openCurveDetail(int position) {
		Row row = rows.get(position);
		CurveListResult.CurveItem item = (CurveListResult.CurveItem) row.data;

		// 在它朝后找一个Group，如果一个都找不到就不知道怎么回事了
		CurveListResult.CurveGroup group = null;
		for (int i = position - 1; i >= 0; i--) {
			Row tr = rows.get(i);
			if (tr.type == TYPE_GROUP) {
				group = (CurveListResult.CurveGroup) tr.data;
				break;
			}
		}

		if (group != null) {
			Date sDate = group.date;
			Calendar cal = Calendar.getInstance();
			DateUtils.setToDayEnd(cal);

			Date todayE = cal.getTime();

			// 日/周/月 采用end - start来计算
			cal.setTime(sDate);
			if (curveType == 1) {
				// 按日无需调整
			} else if (curveType == 2) {
				cal.add(Calendar.DATE, 6);
			} else if (curveType == 3) {
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DATE, -1);
			} else if (curveType == 4) {
				cal.add(Calendar.YEAR, 1);
				cal.add(Calendar.DATE, -1);
			} else {
				throw new IllegalArgumentException("unknown curveStType!");
			}

			Date eDate = cal.getTime();

			if (startDate.getTime() > sDate.getTime()) {
				sDate = startDate;
			}

			eDate = earliest(endDate, eDate, todayE);

			Intent intent = Form2CurveItemDetailActivity.getStartIntent(context, showAll,
					bookId, accountBooks, members,
					sDate, eDate, item.type, item.name, item.color);
			context.startActivity(intent);
		} else {
			logger.d("form2 curve member item click, parent Group not found!!!");
		}
	}

	public static class GroupHolder extends RecyclerView.ViewHolder {
		TextView dateView;
		TextView outView;
		TextView inView;
		TextView leftView;
		JZImageView arrowView;

		GroupHolder(View itemView) {
			super(itemView);
			dateView = (TextView)itemView.findViewById(R.id.form_curve_list_date);
			outView = (TextView)itemView.findViewById(R.id.form_curve_list_out);
			inView = (TextView)itemView.findViewById(R.id.form_curve_list_in);
			leftView = (TextView)itemView.findViewById(R.id.form_curve_list_left);
			arrowView = (JZImageView)itemView.findViewById(R.id.form_curve_list_arrow);
		}
	}

	public static class MemberHolder extends RecyclerView.ViewHolder {
		JZImageView icon;
		TextView nameView;
		TextView outView;
		TextView inView;
		TextView leftView;
		ImageView arrowView;

		MemberHolder(View itemView) {
			super(itemView);
			icon = (JZImageView)itemView.findViewById(R.id.form_curve_list_icon);
			nameView = (TextView)itemView.findViewById(R.id.form_curve_list_name);
			outView = (TextView)itemView.findViewById(R.id.form_curve_list_out);
			inView = (TextView)itemView.findViewById(R.id.form_curve_list_in);
			leftView = (TextView)itemView.findViewById(R.id.form_curve_list_left);
			arrowView = (ImageView)itemView.findViewById(R.id.form_curve_list_arrow);
		}
	}

	public static class PieHolder extends RecyclerView.ViewHolder {
		private JZImageView icon;
		private TextView nameView, percentView, moneyView;

		PieHolder(View itemView) {
			super(itemView);

			icon = (JZImageView)itemView.findViewById(R.id.type_icon);
			nameView = (TextView)itemView.findViewById(R.id.type_name);
			percentView = (TextView)itemView.findViewById(R.id.type_percent);
			moneyView = (TextView)itemView.findViewById(R.id.type_money);
		}
	}

	public static class EmptyHolder extends RecyclerView.ViewHolder {
		TextView hintView;

		public EmptyHolder(View itemView) {
			super(itemView);

			hintView = (TextView)itemView.findViewById(R.id.empty_hint);
		}
	}

	/**
	 * One entry of rows: data is null for the header, a CurveGroup for a group, a CurveItem for
	 * pie and member rows, and a group key String for an empty row.
	 */
	private static final class Row {
		final int type;
		final Object data;

		Row(int type, Object data) {
			this.type = type;
			this.data = data;
		}
	}
}
