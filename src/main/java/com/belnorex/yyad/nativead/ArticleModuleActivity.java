/*
 * Shows the articles of one plate, whose id comes from the "param_id" extra, in a paging list with
 * a header view. onCreate fetches page 1, and the list's load-more listener fetches later pages
 * through the same loadArticles. Each request cancels the loader before it, and the response fills
 * ArticleAdapter with page info and items; the header is bound only for page 1. onDestroy cancels
 * any loader still running.
 */
package com.belnorex.yyad.nativead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.inner.RecyclerViewHolder;
import com.belnorex.yyad.inner.recyclerview.BaseRecyclerAdapter;
import com.belnorex.yyad.inner.recyclerview.PagingRecyclerView;
import com.belnorex.yyad.model.ApiResponse;
import com.belnorex.yyad.model.PageInfo;
import com.belnorex.yyad.model.PlateArticles;
import com.belnorex.yyad.utils.JsonRequestTask;
import com.belnorex.yyad.utils.ParallelAsyncTask;
import com.belnorex.yyad.utils.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class ArticleModuleActivity extends BaseAdActivity {

	/**
	 * Sent as the plateId request parameter; it is null when the extra is missing.
	 */
	private String plateId;
	/**
	 * At most one request is kept here, so a new request and onDestroy can cancel it.
	 */
	ParallelAsyncTask<?, ?, ?> loader;
	private PagingRecyclerView recyclerView;
	private View headView;
	private ArticleAdapter adapter;

	/**
	 * A null plate leaves the header unbound and not attached to the adapter.
	 */
	private void bindHeader(PlateArticles.Plate header) {
		if (header != null) {
			TextView title = (TextView) headView.findViewById(R.id.title);
			TextView desc = (TextView) headView.findViewById(R.id.desc);
			TextView info = (TextView) headView.findViewById(R.id.info);
			ImageView bg = (ImageView) headView.findViewById(R.id.iv_bg);

			title.setText(header.getTitle());
			desc.setText(header.getDescription());
			info.setText(header.getInfo());
			String imageUrl = header.getImageUrl();
			AdManager.getModuleAdapter().loadImageToView(imageUrl, bg, 0, this, 0, null);
			adapter.setHeaderView(headView);
		}
	}

	/**
	 * Page 1 is the first load: it shows the loading view, binds the header and plays the layout
	 * animation, and passes false to setData. Any other page passes true and shows no loading
	 * view. Each request asks for 10 items. Example: onLoadMore(3) sends pageNow 3 and pageSize
	 * 10.
	 */
	private void loadArticles(final int pageNow) {

		boolean isLoadMore = pageNow != 1;
		if (!isLoadMore) {
			showLoading();
		}
		if (loader != null) {
			// Cancels the earlier request so its result cannot arrive after this one.
			loader.cancel(true);
		}

		String url = AdManager.getDomain() + "/api/article/queryPlateAllArticle";
		HashMap<String, Object> params = new HashMap<>();
		int pageSize = 10;
		params.put("pageSize", pageSize);
		params.put("plateId", plateId);
		params.put("pageNow", pageNow);
		Type type = new TypeToken<ApiResponse<PlateArticles>>() {
		}.getType();
		final boolean finalIsLoadMore = isLoadMore;
		loader = new JsonRequestTask<ApiResponse<PlateArticles>>(type, url, params) {
			@Override
			protected void onPostExecute(ApiResponse<PlateArticles> data) {
				hideLoading();
				if (data.isSuccess()) {
					recyclerView.setVisibility(View.VISIBLE);
					PlateArticles body = data.getData();
					if (body != null) {
						if (!finalIsLoadMore && headView != null) {
							bindHeader(body.getPlate());
						}
						PageInfo info = new PageInfo();
						info.setPageNow(body.getPageNow());
						info.setTotalCount(body.getTotalCount());
						info.setTotalPage(body.getTotalPage());
						adapter.setPageInfo(info);
						List<PlateArticles.Plate.Article> list = body.getPlate() == null ? null : body.getPlate().getArticles();
						// A null or empty list leaves the items unchanged, but the page info above
						// is still updated.
						if (list != null && list.size() > 0) {
							adapter.setData(list, finalIsLoadMore);
						}
						if (!finalIsLoadMore) {
							recyclerView.startLayoutAnimation();
						}
					}
				} else {
					// An unsuccessful response hides the whole list.
					recyclerView.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onError(Throwable e) {
				hideLoading();
				super.onError(e);
			}
		};
		loader.execute();
	}

	private void initViews() {

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Intent intent = getIntent();
		String title = intent.getStringExtra("param_title");
		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		setTitle(title);
		headView = findViewById(R.id.fl_head);
		// A view can have only one parent, so the head view is detached from the layout before the
		// adapter can host it as a header.
		if (headView.getParent() != null) {
			ViewGroup parent = (ViewGroup) headView.getParent();
			parent.removeView(headView);
		}
		recyclerView = (PagingRecyclerView) findViewById(R.id.rv_articles);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		PagingRecyclerView.OnLoadMoreListener onLoadMoreListener = new PagingRecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int page) {
				loadArticles(page);
			}
		};
		recyclerView.setOnLoadMoreListener(onLoadMoreListener);
		adapter = new ArticleAdapter(this);
		adapter.enableLoadMore();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity_article_module);
		Intent intent = getIntent();
		plateId = intent.getStringExtra("param_id");
		initViews();
		loadArticles(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loader != null) {
			loader.cancel(true);
		}
	}

	/**
	 * Binds an article's text fields, opens its URL in a web intent on click, and loads its image
	 * with 8 dp corners.
	 */
	private static class ArticleAdapter extends BaseRecyclerAdapter<PlateArticles.Plate.Article> {

		public ArticleAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemLayoutId(int viewType) {
			return R.layout.ad_view_article;
		}

		@Override
		public void convert(RecyclerViewHolder holder, final PlateArticles.Plate.Article item, int position) {

			holder.setText(R.id.title, item.getTitle());
			holder.setText(R.id.desc, item.getDescription());
			// String concatenation turns the count into text.
			holder.setText(R.id.view_count, "" + item.getViewCount());
			holder.setText(R.id.date, item.getDate());
			View itemView = holder.itemView;
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = AdManager.getModuleAdapter()
							.getOpenWebIntent(context, item.getUrl(), item.getTitle(), null, null, false, null);
					context.startActivity(intent);
				}
			};
			itemView.setOnClickListener(onClickListener);

			ImageView image = (ImageView) holder.getView(R.id.image);
			// Cancels any earlier load into this recycled ImageView before starting the one for
			// this item.
			AdManager.getModuleAdapter().cancelLoadImage(image);
			int cornerRadius = AdUtils.dip2px(context, 8);
			String imageUrl = item.getImageUrl();
			AdManager.getModuleAdapter().loadImageToView(imageUrl, image, 0, this,
					cornerRadius, null);
		}
	}
}
