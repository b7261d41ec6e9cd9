/*
 * Lets the user tick textbooks to buy, grouped by source, and shows a running total before passing
 * the chosen ids to PayConfirmActivity. onCreate runs initViews, which first calls loadBooks to
 * query the xUtils database, fill the expandable check list and record where the book from the
 * "bookId" extra landed, then pre-checks and expands that entry. Each selection change recomputes
 * the total through PayManager. A result code of 100 from the confirm screen is passed back to
 * this screen's caller and closes it.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.pay.gateway.PayManager;
import com.pelvivia.xy.main.util.expandablechecklist.BookChild;
import com.pelvivia.xy.main.util.expandablechecklist.BookGroup;
import com.pelvivia.xy.main.util.expandablechecklist.ExpandableCheckAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;

public class PayActivity extends BaseActivity {
	private TextView totalTextView;
	private ExpandableCheckAdapter checkAdapter;
	/**
	 * Group and child position of the book named by the "bookId" extra; both stay -1 unless
	 * loadBooks finds it, so they are only meaningful after loadBooks has run.
	 */
	private int groupIndex = -1;
	private int childIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarDrawable(R.drawable.bg_statusbar);
		setContentView(R.layout.activity_pay);
		this.initViews();
	}

	@Override
	public void onResume() {
		super.onResume(); 
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		TextView priceStringTextView = (TextView) findViewById(R.id.remark_tv);
		priceStringTextView.setText("注：1本" + ConfigC.getBooPri(this.getApplicationContext()) + "元，一次购买越多，优惠越大，所购课本永久使用");

		ImageView backImageView = (ImageView) findViewById(R.id.back_iv);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.totalTextView = (TextView) this.findViewById(R.id.total_tv);

		// Must run before the childIndex check below, because loadBooks is what sets groupIndex
		// and childIndex.
		ArrayList<BookGroup> groups = this.loadBooks();

		ExpandableListView expandableListView = (ExpandableListView) this.findViewById(R.id.expandablelistview);
		checkAdapter = new ExpandableCheckAdapter(this, groups);
		expandableListView.setAdapter(checkAdapter);
		expandableListView.setOnChildClickListener(this.checkAdapter);
		// The count arguments are ignored; updateTotal rereads the selected count from the
		// adapter.
		checkAdapter.setOnSelectionChangedListener(new ExpandableCheckAdapter.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(int count, int totalCount) {
				updateTotal();
			}
		});
		if (childIndex >= 0) {
			this.checkAdapter.setChildChecked(groupIndex, childIndex, true);
			expandableListView.expandGroup(groupIndex);
		}

		// Debug builds always open the first group as well.
		if (AppConfig.isDebugBuild()) {
			expandableListView.expandGroup(0);
		}

		View payBtn = this.findViewById(R.id.pay_btn);
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one book must be ticked; the ids travel as an Integer ArrayList extra
				// that PayConfirmActivity reads back under the same "bookIds" key.
				if (checkAdapter.getSelectedCount() <= 0) {
					ToastUtil.showShortToastText(getApplicationContext(), "请先勾选需要购买的课本~");
					return;
				}
				Intent intent = new Intent(PayActivity.this, PayConfirmActivity.class);
				intent.putIntegerArrayListExtra("bookIds", checkAdapter.getSelectedIds());
				// onActivityResult does not check request code 3; only the result code matters.
				startActivityForResult(intent, 3);
			}
		});
	}

	/**
	 * 更新总价
	 */
	private void updateTotal() {
		int selectedCount = this.checkAdapter.getSelectedCount();
		// The total comes from PayManager with the count minus one, the same call
		// PayConfirmActivity makes, so both screens show the same figure.
		int total = PayManager.calcInstallmentTotal(this.getApplicationContext(), selectedCount - 1);
		// Discount is list price minus charged total: with a unit price of "10", 3 books and a
		// total of 25 it is 30 - 25 = 5; the product is truncated to int before subtracting.
		int discount = (int) (StringUtils.parseDouble(ConfigC.getBooPri(this.getApplicationContext())) * selectedCount) - total;
		if (selectedCount > 0) {
			this.totalTextView.setText("合计：" + selectedCount + "本" + total + "元，优惠" + discount + "元");

			View payBtn = this.findViewById(R.id.pay_btn);
			payBtn.setEnabled(true);
		} else {
			this.totalTextView.setText("合计：0元");
		}
	}

	/**
	 * 从数据包加载课本数据
	 */
	public ArrayList<BookGroup> loadBooks() {
		// Debug builds list books whose localPathFlag starts with "b5", release builds list
		// published books; both keep only ids below 900 and otherwise build the groups the same
		// way.
		if (AppConfig.isDebugBuild()) {
			int targetBookId = getIntent().getIntExtra("bookId", 0);
			ArrayList<BookGroup> groups = new ArrayList<BookGroup>();
			DbManager mDb = MyApplication.getInstance().getDb();
			try {
				// One row per distinct source, ordered by source; each row becomes a group whose
				// id is its row index.
				List<DbModel> dbs = mDb
						.selector(Book.class).groupBy("source").select("source", "count(source) as count")
						.where("id", "<", 900)
						.and("localPathFlag", "like", "b5%")
						.orderBy("source", false).findAll();

				if (dbs != null) {
					for (int i = 0; i < dbs.size(); i++) {
						DbModel model = dbs.get(i);
						BookGroup group = new BookGroup(i, model.getString("source"));

						List<Book> books = new ArrayList<Book>();
						books = mDb
								.selector(Book.class)
								.where("source", "=", model.getString("source"))
								.and("localPathFlag", "like", "b5%")
								.and("id", "<", 900)
								.orderBy("id")
								.findAll();
						for (int j = 0; j < books.size(); j++) {
							Book book = books.get(j);

							// Books for which FileUtil.isBookAvailable returns true are skipped,
							// so they get no child row and cannot become the pre-selected target.
							if (FileUtil.isBookAvailable(this, book)) continue;

							// Positions are taken before adding: groups.size() is this group's
							// index once it is added, and getChildCount() is the index the new
							// child will get.
							if (book.getId() == targetBookId) {
								this.groupIndex = groups.size();
								this.childIndex = group.getChildCount();
								LogUtil.log("error", "danke bookId:" + targetBookId + " iDefGroupIndex:" + this.groupIndex + " iDefChildIndex:" + this.childIndex);
							}

							group.addChild(new BookChild(book.getId(), book.getName(), book.getCover1(this.getApplicationContext())));
						}

						// Groups are added even when every book was skipped, which keeps
						// groups.size() equal to the row index i.
						groups.add(group);
					}
				}
			} catch (DbException e) {
				// A database error is only printed; the groups built so far are returned.
				e.printStackTrace();
			}
			return groups;
		} else {
			int targetBookId = getIntent().getIntExtra("bookId", 0);
			ArrayList<BookGroup> groups = new ArrayList<BookGroup>();
			DbManager mDb = MyApplication.getInstance().getDb();
			try {
				List<DbModel> dbs = mDb
						.selector(Book.class).groupBy("source").select("source", "count(source) as count")
						.where("id", "<", 900)
						.and("isPublish", "=", true)
						.orderBy("source", false).findAll();

				if (dbs != null) {
					for (int i = 0; i < dbs.size(); i++) {
						DbModel model = dbs.get(i);
						BookGroup group = new BookGroup(i, model.getString("source"));

						List<Book> books = new ArrayList<Book>();
						books = mDb
								.selector(Book.class)
								.where("source", "=", model.getString("source"))
								.and("id", "<", 900)
								.and("isPublish", "=", true)
								.orderBy("id")
								.findAll();
						for (int j = 0; j < books.size(); j++) {
							Book book = books.get(j);

							if (FileUtil.isBookAvailable(this, book)) continue;

							if (book.getId() == targetBookId) {
								this.groupIndex = groups.size();
								this.childIndex = group.getChildCount();
								LogUtil.log("error", "danke bookId:" + targetBookId + " iDefGroupIndex:" + this.groupIndex + " iDefChildIndex:" + this.childIndex);
							}

							group.addChild(new BookChild(book.getId(), book.getName(), book.getCover1(this.getApplicationContext())));
						}

						groups.add(group);
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			return groups;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the success code PayConfirmActivity returns; relaying it lets this screen's
		// caller see the purchase too.
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}
}
