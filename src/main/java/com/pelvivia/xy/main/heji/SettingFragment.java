/*
 * Shows the account page of the app: login state, phone binding, purchased-book count and two
 * red-dot badges, and sends each row tap to the matching screen. refresh() redraws everything from
 * the locally cached current user and the values stored through AppConfig and PrefsUtil, without
 * any network call. refreshFromServer() logs in again with the stored account and password, writes
 * the returned user flag and object id back through AppConfig, and only then calls refresh(),
 * because refresh() decrypts that flag. Events from EventDispatcher and any RESULT_OK from a
 * started screen also lead to refresh() and MainActivity.updateBadge(). showPurchasedBooks() turns
 * the decrypted flag into book ids and lists the matching Book rows from the local database.
 */
package com.pelvivia.xy.main.heji;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.LoginListener;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.activity.AboutActivity;
import com.pelvivia.xy.main.activity.BindPhoneActivity;
import com.pelvivia.xy.main.activity.FeedbackActivity;
import com.pelvivia.xy.main.activity.HelpActivity;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.activity.ModPasswordActivity;
import com.pelvivia.xy.main.activity.ModPhoneActivity;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.activity.ShareActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.EventDispatcher;
import com.pelvivia.xy.main.util.EventListener;
import com.pelvivia.xy.main.util.HuanXinHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;

public class SettingFragment extends Fragment implements View.OnClickListener,
        EventListener {

    /**
     * Username row text: the logged-in user's name, or the login/register prompt when nobody is
     * logged in.
     */
    private TextView tvUsername;
    private TextView tvUsernameModpwd;
    /**
     * Phone row text: the formatted number only when it is verified; otherwise the bind-phone
     * prompt.
     */
    private TextView tvPhoneNumber;
    private TextView tvPhoneNumberMod;
    /**
     * Purchased-book summary: the all-unlocked text, a count followed by "本", or empty when logged
     * out.
     */
    private TextView tvHasBooks;
    private TextView tvRating;
    private TextView tvBuyBook;
    private TextView tvFeedback;
    /**
     * The two arrows are shown in the logged-out or unbound state and hidden when the matching
     * "modify" label is shown instead.
     */
    private ImageView ivUsernameArrow;
    private ImageView ivPhoneNumberArrow;
    /**
     * Both badges are built in onCreateView before initViews, since initViews attaches ratingBadge
     * to its target view.
     */
    private BadgeView feedbackBadge;
    private BadgeView ratingBadge;
    /**
     * '$'-separated purchase data decrypted in refresh's logged-in branch, which is the only place
     * that writes it; showPurchasedBooks parses it.
     */
    private String purchasedBookIds = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_setting, container,
                false);

        // Must come before initViews, which calls setTargetView and the size setters on
        // ratingBadge.
        feedbackBadge = new BadgeView(getActivity());
        ratingBadge = new BadgeView(getActivity());

        initViews(view);
        // The first refresh runs only after initViews, because refresh returns early while
        // tvUsername is still null.
        refresh();
        // Registered here and removed in onDestroyView, so events only reach this fragment while
        // its views exist.
        EventDispatcher.getInstance().addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener before the views go away stops onEvent from redrawing views that
        // no longer exist.
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onEvent(String key, Object object) {
        // 更新是否有新留言回复和是否评价的通知红点

        try {
            // Any exception here is dropped, including a ClassCastException if the host activity
            // is not a MainActivity.
            refresh();
            ((MainActivity) getActivity()).updateBadge();
        } catch (Exception e) {

        }

    }

    private void initViews(View view) {
        // The shared title bar is reused: the left icon is hidden, the right text is made
        // INVISIBLE so it still takes its space, and the right image becomes the refresh button
        // handled by the iv_right case in onClick.
        ImageView ivLeft = (ImageView) view.findViewById(R.id.iv_left);
        ivLeft.setVisibility(View.GONE);
        TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
        tvRight.setVisibility(View.INVISIBLE);
        ImageView ivRight = (ImageView) view.findViewById(R.id.iv_right);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.refresh);
        ivRight.setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText("我的");

        // Every row sends its clicks to onClick, which picks the action by view id.
        view.findViewById(R.id.row_about).setOnClickListener(this);
        view.findViewById(R.id.row_help).setOnClickListener(this);
        view.findViewById(R.id.row_feedback).setOnClickListener(this);
        view.findViewById(R.id.row_exit).setOnClickListener(this);
        view.findViewById(R.id.row_delete_user).setOnClickListener(this);
        view.findViewById(R.id.row_username).setOnClickListener(this);
        view.findViewById(R.id.row_phoneNumber).setOnClickListener(this);
        view.findViewById(R.id.row_hasBooks).setOnClickListener(this);
        view.findViewById(R.id.row_rating).setOnClickListener(this);
        view.findViewById(R.id.tv_buy_book).setOnClickListener(this);

        tvRating = (TextView) view.findViewById(R.id.tv_rating);
        tvRating.setText("推荐有奖");
        // The badge is an empty-text dot, 10dp by 10dp, drawn at the vertical center of the right
        // edge of the rating row.
        ratingBadge.setTargetView(tvRating);
        ratingBadge.setText("");
        ratingBadge.setBadgeGravity(Gravity.CENTER_VERTICAL
                | Gravity.RIGHT);
        ratingBadge.setHeight(AppInfoUtils.dip2px(
                getActivity().getApplicationContext(), 10.0F));
        ratingBadge
                .setWidth(AppInfoUtils.dip2px(getActivity().getApplicationContext(), 10.0F));
        ratingBadge.setBackground(5, ContextCompat.getColor(getActivity().getApplicationContext(),
                R.color.badge_red));

        tvFeedback = (TextView) view.findViewById(R.id.tv_feedback);
        tvUsername = (TextView) view.findViewById(R.id.tv_username);
        tvPhoneNumber = (TextView) view.findViewById(R.id.tv_phoneNumber);
        tvHasBooks = (TextView) view.findViewById(R.id.tv_hasBooks);
        tvBuyBook = (TextView) view.findViewById(R.id.tv_buy_book);
        tvUsernameModpwd = (TextView) view.findViewById(R.id.tv_username_modpwd);
        tvPhoneNumberMod = (TextView) view.findViewById(R.id.tv_phoneNumber_mod);

        ivUsernameArrow = (ImageView) view.findViewById(R.id.iv_username_arrow);
        ivPhoneNumberArrow = (ImageView) view
                .findViewById(R.id.iv_phoneNumber_arrow);

    }



    /**
     * Redraws all rows from cached data only. It is safe to call often: onCreateView, onEvent,
     * onActivityResult, and after login, logout and account deletion all call it.
     */
    public void refresh() {

        LogUtil.log("bmob", "refreshUI");

        // Returns when the fragment is detached or before initViews has set the views, for example
        // when an event arrives early.
        if (getActivity() == null || tvUsername == null) {
            return;
        }

        // The rating dot stays visible until IS_RATING becomes true, which happens only in the
        // row_rating case of onClick.
        ratingBadge
                .setVisibility(PrefsUtil.getBoolean(getActivity().getApplicationContext(),
                        "IS_RATING", false) ? View.GONE : View.VISIBLE);

        // 环信未读反馈
        HuanXinHelper.getInstance().updateBadge(getActivity(), feedbackBadge, tvFeedback,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

        // The user comes from the SDK's local cache, so a null here means nobody is logged in on
        // this device.
        final UserC bmobUser = CmobUser.getCurrentUser(
                getActivity().getApplicationContext(), UserC.class);
        if (bmobUser != null) {

            tvUsername.setText(bmobUser
                    .getUsername());
            ivUsernameArrow.setVisibility(View.GONE);
            tvUsernameModpwd.setVisibility(View.VISIBLE);
            // Three cases for the phone row: an empty number or a number that is not verified both
            // show the bind prompt, and a null verified flag counts as not verified.
            if (!StringUtils.isEmpty(bmobUser
                    .getMobilePhoneNumber())) {
                // 是否绑定手机号码
                if (bmobUser
                        .getMobilePhoneNumberVerified() != null
                        && bmobUser
                        .getMobilePhoneNumberVerified()) {
                    tvPhoneNumber.setText(StringUtils.formatPhoneNumber(bmobUser
                            .getMobilePhoneNumber()));
                    ivPhoneNumberArrow.setVisibility(View.GONE);
                    tvPhoneNumberMod.setVisibility(View.VISIBLE);
                } else {
                    tvPhoneNumber.setText("绑定手机号");
                    ivPhoneNumberArrow.setVisibility(View.VISIBLE);
                    tvPhoneNumberMod.setVisibility(View.GONE);
                }
            } else {
                tvPhoneNumber.setText("绑定手机号");
                ivPhoneNumberArrow.setVisibility(View.VISIBLE);
                tvPhoneNumberMod.setVisibility(View.GONE);
            }
            // Passes the stored account and the stored user flag to AesUtil.decryptWithDefaultIv;
            // refreshFromServer stores a fresh flag before calling refresh, so this reads the
            // newest value.
            purchasedBookIds = AesUtil.decryptWithDefaultIv(
                    AppConfig.getAccount(getActivity().getApplicationContext()),
                    AppConfig.getUserFlag(getActivity().getApplicationContext()));

            // 显示已购书本数量
            if (StringUtils.contains(purchasedBookIds, "1!examplevendor2@"))
                tvHasBooks.setText("您已全部解锁");
            else
                tvHasBooks.setText(StringUtils
                        .countMatches(purchasedBookIds, "$") + "本");
        } else {
            // Logged-out state resets every row to its prompt and clears the book count.
            tvUsername.setText("我要登录/注册");
            ivUsernameArrow.setVisibility(View.VISIBLE);
            tvUsernameModpwd.setVisibility(View.GONE);
            tvPhoneNumber.setText("绑定手机号");
            ivPhoneNumberArrow.setVisibility(View.VISIBLE);
            tvPhoneNumberMod.setVisibility(View.GONE);
            tvHasBooks.setText("");
        }
    }

    /**
     * Logs in again with the stored credentials and applies the result. auto only decides whether
     * the success toast shows; onClick always passes false. Trial mode ends at once with a success
     * toast and no network call.
     */
    private void refreshFromServer(final boolean auto) {
        if (AppConfig.isTrialMode(getActivity().getApplicationContext())) {
            if (!auto)
                ToastUtil.show(
                        getActivity().getApplicationContext(), "刷新成功1");

            return;
        }

        // Needs both a stored account and a stored password; if either is empty the login screen
        // opens with request code 5, so its RESULT_OK leads to refresh().
        if (StringUtils.isEmpty(AppConfig.getAccount(getActivity().getApplicationContext()))
                || StringUtils.isEmpty(AppConfig.getPassword(getActivity().getApplicationContext()))) {

            ToastUtil.show(getActivity().getApplicationContext(),
                    "请先登录");
            Intent intent = new Intent(getActivity(),
                    LoginActivity.class);
            startActivityForResult(intent, 5);
        } else {

            // The listener runs after the request finishes, so the fragment may be detached by
            // then, which handleLoginResult checks first.
            CmobUser.loginByAccount(getActivity().getApplicationContext(),
                    AppConfig.getAccount(getActivity().getApplicationContext()),
                    AppConfig.getPassword(getActivity().getApplicationContext()), new LoginListener() {
                        @Override
                        public void done(Object o, CmobException e) {
                            UserC user = (UserC) o;
                            handleLoginResult(user, e);
                        }

                        // Sorts the login result into one of three outcomes: device limit reached,
                        // success, or an error handled by its code.
                        public void handleLoginResult(final UserC user, CmobException e) {
                            // The fragment may have lost its activity while the login ran.
                            if (getActivity() == null) {
                                return;
                            }
                            // Device limit rule: logout happens only when all three hold. Example:
                            // with a maximum of 2 and deviceNum 3, a device whose id is not in
                            // getDeviceIds and a false getNLDN is logged out; the same counts on a
                            // listed device go on to the success branch.
                            if (e == null) {
                                // 已绑定设备超过限制
                                if (user.getDeviceNum() > ConfigC
                                        .getBindDeviceNumMax(getActivity()
                                                .getApplicationContext())
                                        && !StringUtils.contains(
                                        user.getDeviceIds(),
                                        DeviceInfo
                                                .getDeviceId())
                                        && !user
                                        .getNLDN()) {
                                    ToastUtil
                                            .showLong(getActivity()
                                                            .getApplicationContext(),
                                                    getString(R.string.login_device_num_limit_tip));
                                    MyApplication.getInstance()
                                            .logout();
                                } else {
                                    // The user flag has to be stored before refresh() below, since
                                    // refresh decrypts AppConfig's user flag to rebuild the
                                    // purchase data.
                                    ConfigC.setLastRefreshDateUser(
                                            getActivity().getApplicationContext(),
                                            DateUtils.getCurrentDate());
                                    AppConfig.setUserFlag(getActivity().getApplicationContext(), user
                                            .getNwoolfflagNew());
                                    AppConfig.setObjectId(getActivity().getApplicationContext(), user
                                            .getObjectId());

                                    if (!auto)
                                        ToastUtil.show(getActivity().getApplicationContext(),
                                                "刷新成功");

                                    //用户已登录
                                    MyApplication.getInstance()
                                            .refreshDeviceId(user.getObjectId(),
                                                    user.getCurDeviceId());

                                    MyApplication
                                            .getInstance()
                                            .refreshUserData(user);
                                    refresh();
                                }

                            } else {
                                // Codes 9010 and 9016 only show a network toast, 101 and 205 log
                                // out and open the login screen, 403 ends the process, and any
                                // other code is shown with its message.
                                switch (e.getErrorCode()) {
                                    case 9010:
                                    case 9016:
                                        ToastUtil
                                                .show(getActivity().getApplicationContext(),
                                                        "请检查您的网络连接");
                                        break;

                                    case 101:
                                    case 205:
                                        ToastUtil
                                                .showLong(getActivity()
                                                                .getApplicationContext(),
                                                        "密码可能被修改，请重新登录");
                                        // Logout happens before the login screen opens, so a later
                                        // refresh() shows the logged-out state if the user backs
                                        // out.
                                        MyApplication
                                                .getInstance().logout();

                                        Intent intent = new Intent(
                                                getActivity(),
                                                LoginActivity.class);
                                        startActivityForResult(intent, 5);
                                        break;
                                    case 403:
                                        System.exit(0);
                                        Process.killProcess(Process.myPid());
                                        break;
                                    default:
                                        ToastUtil
                                                .show(getActivity()
                                                                .getApplicationContext(),
                                                        "刷新失败："
                                                                + "code="
                                                                + e.getErrorCode()
                                                                + "，错误描述："
                                                                + e.getLocalizedMessage());
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Any request code counts: a RESULT_OK from the code-5 screens or from PageActivity (code 1)
     * redraws the rows and the badges in MainActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 更新是否有新留言回复和是否评价的通知红点
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            ((MainActivity) getActivity()).updateBadge();
        }

    }

    @Override
    public void onClick(View root) {

        // The current user is read again on every click, so each branch acts on the state at click
        // time rather than at the last refresh.
        final UserC bmobUser = CmobUser.getCurrentUser(getActivity().getApplicationContext(),
                UserC.class);
        Intent intent;

        switch (root.getId()) {
            case R.id.iv_right:// 刷新
                // Refreshing needs a logged-in user; otherwise the login screen opens.
                if (bmobUser != null)
                    refreshFromServer(false);
                else {
                    intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivityForResult(intent, 5);
                }
                break;
            case R.id.row_about:
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.row_help:
                intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.row_feedback:// "留言反馈"
                // Started for a result so that returning with RESULT_OK can clear the feedback
                // badge through refresh().
                intent = new Intent((MainActivity) getActivity(),
                        FeedbackActivity.class);
                startActivityForResult(intent, 5);
                break;
            // The same row changes the password when logged in and opens login or register
            // otherwise, matching the text refresh() gives it.
            case R.id.row_username: {
                // "我要登录/注册"、"修改密码"
                if (bmobUser != null) {
                    intent = new Intent(getActivity(),
                            ModPasswordActivity.class);
                    startActivityForResult(intent, 5);
                } else {
                    intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivityForResult(intent, 5);
                }
            }
            break;
            case R.id.row_phoneNumber:// "绑定手机号"、"修改手机号"
                // ModPhoneActivity opens only when the number is non-null, passes
                // StringUtils.isMobileNumber, and has a non-null, true verified flag. Any other
                // logged-in user goes to BindPhoneActivity, and a logged-out user gets a toast.
                if (bmobUser != null
                        && bmobUser.getMobilePhoneNumber() != null
                        && bmobUser
                        .getMobilePhoneNumberVerified() != null
                        && StringUtils
                        .isMobileNumber(bmobUser
                                .getMobilePhoneNumber())
                        && bmobUser
                        .getMobilePhoneNumberVerified()) {
                    intent = new Intent(getActivity(),
                            ModPhoneActivity.class);
                    startActivityForResult(intent, 5);
                } else if (bmobUser != null) {
                    intent = new Intent(getActivity(),
                            BindPhoneActivity.class);
                    startActivityForResult(intent, 5);
                } else {
                    ToastUtil.show(
                            getActivity().getApplicationContext(),
                            "请先登录账号");
                }
                break;
            case R.id.row_hasBooks: {
                if (bmobUser != null) {
                    showPurchasedBooks();
                } else {
                    ToastUtil.show(
                            getActivity().getApplicationContext(),
                            "请先登录账号");
                }
            }
            break;
            case R.id.row_rating:// "推荐有奖"
                // Checks the phone number stored through AppConfig, not the cached user's number.
                // Bind-phone is started without a result, so returning from it does not trigger
                // the redraw in onActivityResult.
                if (bmobUser != null) {
                    if (StringUtils.isEmpty(AppConfig
                            .getPhoneNumber(getActivity()
                                    .getApplicationContext()))) {
                        ToastUtil.show(
                                getActivity().getApplicationContext(),
                                "为方便联系，开通推广代理需要先绑定手机号");
                        Intent bindPhoneIntent = new Intent(getActivity(),
                                BindPhoneActivity.class);
                        startActivity(bindPhoneIntent);
                    } else {
                        intent = new Intent(getActivity(),
                                ShareActivity.class);
                        startActivityForResult(intent, 5);

                        // RATING_DATE is written only on the first visit, while IS_RATING is still
                        // false; later visits keep the first date. IS_RATING then hides the rating
                        // dot on the next refresh.
                        if (!PrefsUtil.getBoolean(
                                getActivity(),
                                "IS_RATING", false)) {
                            PrefsUtil.putString2(
                                    getActivity(),
                                    "RATING_DATE",
                                    DateUtils.getCurrentDate());
                        }
                        PrefsUtil.putBoolean2(getActivity(), "IS_RATING", true);
                    }
                } else {
                    intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivityForResult(intent, 5);
                }
                break;
            // When logged out there is nothing to confirm, so the rows are only redrawn.
            case R.id.row_exit:// "退出登录"
                if (bmobUser != null) {
                    AlertDialogWrapper.Builder dialogBuilder = new AlertDialogWrapper.Builder(
                            getActivity());
                    dialogBuilder.setMessage(getString(R.string.exit_confirm_tip));
                    // Confirming logs out, redraws the rows in the logged-out state, and opens the
                    // login screen with code 5.
                    dialogBuilder.setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // 注销当前账号并重新登录

                                    MyApplication.getInstance()
                                            .logout();
                                    refresh();

                                    Intent intent = new Intent(
                                            getActivity(),
                                            LoginActivity.class);
                                    startActivityForResult(intent, 5);

                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });

                    Dialog dialog = dialogBuilder.create();
                    // Only the two buttons close the dialog; touching outside it does nothing.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    refresh();
                }
                break;
            case R.id.row_delete_user: {
                // 注销用户

                if (bmobUser != null) {
                    // Confirming deletes the account, then logs out, then redraws the rows. A
                    // logged-out click does nothing at all.
                    new MaterialDialog.Builder(getActivity())
                            .content("您确定要注销当前账号吗？注销后账号被永久性删除，所有购买权益将消失（不可恢复）")
                            .negativeColorRes(R.color.red_dark).negativeText(R.string.cancel)
                            .positiveText(R.string.confirm)
                            .positiveColorRes(R.color.red_dark)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog,
                                                    @NonNull DialogAction which) {

                                    MyApplication.getInstance().deleteAccount();
                                    MyApplication.getInstance().logout();
                                    refresh();
                                }
                            }).show();

                }
            }
            break;
            case R.id.tv_buy_book:

                // Buying needs a logged-in user; otherwise the login screen opens instead of
                // PayActivity.
                if (bmobUser != null) {
                    intent = new Intent(getActivity(),
                            PayActivity.class);
                    startActivityForResult(intent, 5);
                } else {
                    intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivityForResult(intent, 5);
                }

                break;
        }
    }



    /**
     * 显示已购买的书
     */
    private void showPurchasedBooks() {
        // The all-books marker is checked before any parsing, so users who have every book get a
        // plain message instead of a list.
        if (StringUtils.contains(purchasedBookIds, "1!examplevendor2@")) {
            new MaterialDialog.Builder(getActivity()).title("恭喜您")
                    .content("您已经购买了我们的所有课本（包括未来更新的喔）")
                    .show();
            return;
        }

        // A null or empty split result shows nothing at all.
        final String[] result = StringUtils.split(purchasedBookIds, "$");
        if (result != null && result.length > 0) {

            // The array has one slot per segment. Empty segments are skipped and keep the default
            // 0, so id 0 also ends up in the query.
            int[] bookIds = new int[result.length];
            int bookId;
            for (int k = 0; k < result.length; k++) {
                if (StringUtils.isEmpty(result[k]))
                    continue;
                // Each segment has the part returned by StringUtils.getTail cut off its end, and
                // the rest is read as the numeric book id.
                bookId = StringUtils.toInt(StringUtils.removeTail(result[k], StringUtils.getTail(result[k])));
                bookIds[k] = bookId;
            }

            // Only local Book rows whose id is in the list are shown, ordered by id; ids with no
            // local row are left out of the list.
            try {
                // 查询已购书本数据
                final List<Book> books = MyApplication.getInstance()
                        .getDb()
                        .selector(Book.class)
                        .where("id", "in", bookIds)
                        .orderBy("id")
                        .findAll();

                // Names are added in the same order as books, so a list position picked in the
                // dialog indexes books directly.
                List<String> StrBookList = new ArrayList<String>();

                for (Book item : books) {
                    StrBookList.add(item.getName());
                }

                new MaterialDialog.Builder(getActivity())
                        .title("您已永久购买的课本列表")
                        .items(StrBookList.toArray(new String[StrBookList
                                .size()]))
                        .itemsColor(Color
                                .parseColor("#ff33b5e5"))
                        .itemsCallback(new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog,
                                                    View itemView, int position, CharSequence itemText) {
                                try {

                                    // A book opens only when its folder under the app's file dir
                                    // exists and holds the file "zu.l"; otherwise the user is
                                    // asked to download it first.
                                    if (FileUtil
                                            .isDirectory(
                                                    FileUtil.getFileDir(getActivity()
                                                            .getApplicationContext()) +
                                                            books.get(position)
                                                                    .getLocalPathFlag())
                                            && FileUtil
                                            .isFileExists(
                                                    FileUtil.getFileDir(getActivity()
                                                            .getApplicationContext())
                                                            + books.get(position)
                                                            .getLocalPathFlag() + "/zu.l")) {
                                        Intent intent = new Intent(
                                                getActivity(), PageActivity.class);
                                        // PageActivity gets the book id and the last page read,
                                        // and is started with request code 1, whose RESULT_OK also
                                        // leads to a redraw.
                                        intent.putExtra("BookID",
                                                books.get(position)
                                                        .getId());
                                        intent.putExtra(
                                                "LastPage",
                                                books.get(position)
                                                        .getLastPage());

                                        startActivityForResult(intent, 1);
                                    } else {

                                        ToastUtil
                                                .show(getActivity().getApplicationContext(),
                                                        "该课本尚未下载，请到书城里先下载该课本再打开");
                                    }
                                } catch (Exception ee) {
                                    // Any failure while opening a book is only logged, and the
                                    // dialog stays as it is.
                                    LogUtil.log("bmob",
                                            ee.getMessage());
                                }
                            }
                        })
                        .show();

            } catch (DbException e) {
                // A database failure prints the stack trace and shows no dialog.
                e.printStackTrace();
            }
        }
    }

}
