/*
 * Shows the user's bank cards in a pull-to-refresh list, lets each card be removed after a
 * confirmation, and opens AddBankcardActivity from the header button. onLoadData fetches cards
 * through getBankCardList, clearing the list on a refresh and appending otherwise. Every change to
 * bankcards is followed by notifyDataSetChanged on cardAdapter. Both a removal and a successful
 * add reload the list from the first page.
 */
package com.renlario.hyapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.BankCard;
import com.renlario.hyapp.model.BankCardsR;
import com.renlario.hyapp.model.Response;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *我的银行卡
 *
 */
public class BankCardActivity extends BaseActivity {

	private List<BankCard> bankcards = new ArrayList<BankCard>();
	private SimpleListAdapter cardAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card);
		setTitle(R.string.my_card);
		initHead(R.mipmap.head_back, R.mipmap.head_add);
		InjectUtils.injectViews(this, R.id.class);
		cardAdapter = new SimpleListAdapter(BankCardActivity.this, bankcards, cardinitor);
		SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
		// Pull-to-refresh reloads from the first page, and load-more requests the next page.
		lvp = new ListViewWarp(this, cardAdapter, new ListViewWarp.WarpHandler() {
			@Override
			public boolean onRefresh() {
				onLoadData(true);
				return true;
			}

			@Override
			public boolean onLoadMore() {
				onLoadData(false);
				return true;
			}
		}, srl);
		lvp.getRootView();
		onLoadData(true);
	}

	// 银行卡背景色
	private int[] colorlist = { R.color.red, R.color.theme_color_blue };

	private SimpleViewInitor cardinitor = new SimpleViewInitor() {

		@SuppressLint("InflateParams")
		@Override
		public View initView(Context context, int position, View convertView,
				ViewGroup parent, Object item) {
			final BankCard card = (BankCard) item;
			if (convertView == null) {
				convertView = LinearLayout.inflate(context, R.layout.item_bankcard, null);
			}
			// Backgrounds alternate through colorlist by position: even rows get red and odd rows
			// the theme blue.
			convertView.findViewById(R.id.ll_item).setBackgroundColor(getResources().getColor(colorlist[position % colorlist.length]));
			getViewRender().renderView(convertView, card);
			convertView.findViewById(R.id.tv_remove_bankcard).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On confirmation, sends this card's id as ids to delBankCard. Success reloads
					// the whole list and shows a toast, while failure leaves the list as it was.
					createMessageDialog(R.string.tips, R.string.query_remove_bankcard, R.string.tips_ok, R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("ids", String.valueOf(card.id));
							getRequestContext().add("delBankCard",
									new com.renlario.hyapp.net.Callback<Response>(){

										@Override
										public boolean callback(Response result) {
											// result is null on a network error.
											if(result != null && result.isSuccess()){
												onLoadData(true);
												BankCardActivity.this.showToast(R.string.remove_success);
											}
											return false;
										}
										
									}, Response.class, params);
						}
					}, null, null).show();
				}
			});
			return convertView;
		}
	};
	ListViewWarp lvp = null;

	/**
	 * 获得银行卡的数据
	 */
	void onLoadData(final boolean refresh) {
		// Paging parameters come from ParamUtils.pageParam, given the current list and the refresh
		// flag.
		getRequestContext().add(
				"getBankCardList",
				new com.renlario.hyapp.net.Callback<BankCardsR>() {

					@Override
					public boolean callback(BankCardsR result) {
						if (result != null && result.isSuccess()) {
							if (refresh) {
								bankcards.clear();
							}
							bankcards.addAll(result.data.items);
							cardAdapter.notifyDataSetChanged();
							// Every successful load marks the list as finished and shows the
							// no-data text only when no cards remain. Failures only stop the
							// refresh indicator.
							if (bankcards.size() > 0) {
								lvp.setNoMoreText("");
								lvp.setNoMore(true);
							} else {
								lvp.setNoMoreText(getString(R.string.nodata));
								lvp.setNoMore(true);
							}
						}
						lvp.setRefreshing(false);
						return false;
					}
				}, BankCardsR.class,
				ParamUtils.freeParam(ParamUtils.pageParam(bankcards, refresh)));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_head_right:
			Intent intent = new Intent(getBaseContext(), AddBankcardActivity.class);
			startActivityForResult(intent, Tags.CODE_EDIT);
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CODE_EDIT matches the request code used to open AddBankcardActivity. A successful add reloads
		// the list from the first page.
		if (requestCode == Tags.CODE_EDIT
				&& resultCode == RESULT_OK) {
			onLoadData(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
