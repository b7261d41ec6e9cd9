/*
 * Exercises the SDK's query, save, user, payment and SMS calls against Backend, as the app makes
 * them. Each call takes an asynchronous listener whose callbacks fill an Answer, and the test then
 * blocks on that Answer. setUp starts Backend and initializes Cmob before every test, so each
 * helper can assume a ready SDK. Most helpers wrap one SDK call and return the whole Answer, so a
 * test can check either the value or the error code; save instead asserts success itself. Tests
 * create their own rows through the SDK, with nanoTime-based names so each run's rows stay
 * distinct.
 */
package cn.bmob.minisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.DeleteListener;
import cn.bmob.minisdk.listener.FindCallback;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.GetListener;
import cn.bmob.minisdk.listener.LoginListener;
import cn.bmob.minisdk.listener.SaveListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.requestmanager.InitConfig;
import cn.bmob.minisdk.util.AesUtils;
import cn.bmob.minisdk.util.CommonUtils;

import com.google.gson.JsonElement;
import com.pelvivia.xy.main.bean.BookC;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.ShareAgentOrder;
import com.pelvivia.xy.main.bean.UserC;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.Backend;

/** The SDK's calls, made as the app makes them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CmobBackendTest {
    /**
     * Application context from Robolectric, set in setUp and handed to every SDK call below.
     */
    private Context context;

    /** What a callback handed over: a value or an error code. */
    static class Answer<T> {
        /**
         * Success result; it stays null when the call failed, which tests such as the
         * missing-config check rely on.
         */
        final AtomicReference<T> value = new AtomicReference<T>();
        /**
         * Null unless onFailure ran, so assertNull on code means the call succeeded.
         */
        volatile Integer code;
        /**
         * Flag that Backend.await polls; volatile so a write from the callback's thread is seen by
         * the waiting test thread.
         */
        volatile boolean done;

        void succeed(T result) {
            value.set(result);
            // done is written after value, so once await sees it set, the result is already
            // stored.
            done = true;
        }

        void fail(int errorCode) {
            // Written after code for the same reason as in succeed: the code is visible once done
            // reads true.
            code = errorCode;
            done = true;
        }

        /**
         * Blocks until one callback has run, then returns the value, which is null after a
         * failure.
         */
        T await() {
            Backend.await(() -> done);
            return value.get();
        }
    }

    @Before
    public void setUp() {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        // Every helper and test below calls the SDK and needs it initialized here first.
        Cmob.init(context, "test-app-key");
    }

    /**
     * Runs the cloud function named by function with a JSON body through queryNormal. It returns
     * the finished Answer, so callers read either value or code. The success result must be a JSON
     * object, because getAsJsonObject throws on anything else.
     */
    private Answer<JsonObject> call(String function, JSONObject body) {
        final Answer<JsonObject> answer = new Answer<JsonObject>();
        CmobQuery.queryNormal(context, body, function, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                answer.succeed(result.getAsJsonObject());
            }

            @Override
            public void onFailure(int code, String msg) {
                answer.fail(code);
            }
        });
        // Waiting here means the Answer is complete when it is returned.
        answer.await();
        return answer;
    }

    /**
     * Saves through the SDK and fails the test unless the save succeeded and the SDK filled in an
     * objectId, which callers can then use.
     */
    private <T extends CmobObject> void save(T object) {
        final Answer<Boolean> answer = new Answer<Boolean>();
        object.save(context, new SaveListener() {
            @Override
            public void onSuccess() {
                answer.succeed(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                answer.fail(code);
            }
        });
        // await returns null after a failure, so this assertion fails with the object unsaved.
        assertEquals(Boolean.TRUE, answer.await());
        assertNotNull(object.getObjectId());
    }

    /**
     * Unlike save, this asserts nothing, so a test can check a failing sign-up's code, such as a
     * second sign-up of the same user.
     */
    private Answer<Boolean> signUp(UserC user) {
        final Answer<Boolean> answer = new Answer<Boolean>();
        user.signUp(context, new SaveListener() {
            @Override
            public void onSuccess() {
                answer.succeed(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                answer.fail(code);
            }
        });
        answer.await();
        return answer;
    }

    /**
     * LoginListener has a single done callback: a null exception means success, and otherwise the
     * exception's error code is recorded.
     */
    private Answer<Object> login(String account, String password) {
        final Answer<Object> answer = new Answer<Object>();
        CmobUser.loginByAccount(context, account, password, new LoginListener() {
            @Override
            public void done(Object user, CmobException e) {
                if (e == null) {
                    answer.succeed(user);
                } else {
                    answer.fail(e.getErrorCode());
                }
            }
        });
        answer.await();
        return answer;
    }

    @Test
    public void classQueryFiltersAndOrders() {
        // Three conditions: isAllowDown true, id above 1, sorted by id descending ("-id"), with a
        // limit high enough to return every match.
        CmobQuery<BookC> query = new CmobQuery<BookC>();
        query.addWhereEqualTo("isAllowDown", true);
        query.addWhereGreaterThan("id", 1);
        query.order("-id");
        query.setLimit(1000);
        List<Integer> ids = new ArrayList<Integer>();
        for (BookC book : findBooks(query)) {
            ids.add(book.getId());
        }
        // Of the seeded books, only ids 3 and 2 pass both filters, and the descending order puts 3
        // first.
        assertEquals("[3, 2]", ids.toString());
    }

    @Test
    public void oneQueryLooksUpAnObjectThenFindsAllAndACallbackQueryReadsItsNamedTable() {
        final boolean[] started = new boolean[1];
        final Answer<BookC> book = new Answer<BookC>();
        // An unfiltered query returns every seeded book; its first objectId is then looked up.
        List<BookC> all = findBooks(new CmobQuery<BookC>());
        CmobQuery<BookC> query = new CmobQuery<BookC>();
        query.getObject(context, all.get(0).getObjectId(), new GetListener<BookC>() {
            @Override
            public void onStart() {
                started[0] = true;
            }

            @Override
            public void onSuccess(BookC object) {
                book.succeed(object);
            }

            @Override
            public void onFailure(int code, String msg) {
                book.fail(code);
            }
        });
        // The object comes back by the objectId that findObjects reported.
        assertNotNull(book.await());
        assertTrue("onStart runs for a call made on the main thread", started[0]);
        // The query object used for getObject then finds every book, so the lookup did not narrow
        // it.
        assertEquals(all.size(), findBooks(query).size());

        final Answer<JSONArray> rows = new Answer<JSONArray>();
        // This form names the table as a string and gets the rows as a raw JSONArray rather than
        // as BookC objects.
        new CmobQuery<BookC>("BookC").findObjects(context, new FindCallback() {
            @Override
            public void onSuccess(JSONArray results) {
                rows.succeed(results);
            }

            @Override
            public void onFailure(int code, String msg) {
                rows.fail(code);
            }
        });
        assertEquals(all.size(), rows.await().length());
    }

    /**
     * Returns null if the query reported an error, since await yields the value only.
     */
    private List<BookC> findBooks(CmobQuery<BookC> query) {
        final Answer<List<BookC>> answer = new Answer<List<BookC>>();
        query.findObjects(context, new FindListener<BookC>() {
            @Override
            public void onSuccess(List<BookC> list) {
                answer.succeed(list);
            }

            @Override
            public void onError(int code, String msg) {
                answer.fail(code);
            }
        });
        return answer.await();
    }

    @Test
    public void sdkHelpersFinishOnTheMainThreadDecryptTheirOwnTextStripHttpsHostsAndRejectAnInitWithoutConfig() {
        final boolean[] finished = new boolean[1];
        new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        }.internalFinish();
        assertTrue(finished[0]);
        // Encrypting and then decrypting with the same key must give the text back.
        assertEquals("课本", AesUtils.decrypt(AesUtils.encrypt("课本", "key"), "key"));
        assertEquals("/1/classes", CommonUtils.stripHost("https://backend.example/1/classes"));
        try {
            // This reply carries only a code and no config, so parse must throw a JSONException.
            InitConfig.parse("{\"code\":500}");
            // AssertionError is not a JSONException, so it escapes the catch below and fails the
            // test.
            throw new AssertionError("an init reply without config parsed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void getObjectReadsSeededConfigAndReports101ForMissingId() {
        final Answer<ConfigC> config = new Answer<ConfigC>();
        final Answer<ConfigC> missing = new Answer<ConfigC>();
        // Both lookups are started before either is awaited, so the two calls are in flight
        // together.
        for (final Answer<ConfigC> answer : new Answer[] { config, missing }) {
            // The identity check picks the id: the seeded config for one Answer and an id with no
            // row for the other.
            new CmobQuery<ConfigC>().getObject(context, answer == config ? "123456789" : "nosuchid", new GetListener<ConfigC>() {
                @Override
                public void onSuccess(ConfigC object) {
                    answer.succeed(object);
                }

                @Override
                public void onFailure(int code, String msg) {
                    answer.fail(code);
                }
            });
        }
        // The seeded config 123456789 carries bindDeviceNumMax 6.
        assertEquals(6, config.await().getBindDeviceNumMax().intValue());
        assertNotNull(config.value.get().getFeedbackQuestion());
        // The failed lookup leaves value null and records code 101.
        assertNull(missing.await());
        assertEquals(Integer.valueOf(101), missing.code);
    }

    @Test
    public void sqlQueryCountsAndSums() {
        String agent = "agent" + System.nanoTime();
        // Each pair is {orderKind, realFee}. Only kinds 1 and 2 pass orderKind > 0, so the query
        // counts 2 and sums 12.5 + 8 = 20.5; the kind-0 order's 30 is left out.
        float[][] orders = { { 1, 12.5f }, { 2, 8f }, { 0, 30f } };
        for (float[] values : orders) {
            ShareAgentOrder order = new ShareAgentOrder();
            order.setAgentName(agent);
            order.setOrderKind((int) values[0]);
            order.setRealFee(values[1]);
            order.setValid(true);
            save(order);
        }
        final Answer<JsonObject> answer = new Answer<JsonObject>();
        // The query keeps valid orders of this agent with a positive kind, created today: DateDiff
        // in days from createdAt to now equals 0.
        new CmobQuery<ShareAgentOrder>().doSQLQuery(context,
                "select count(*) AS countNum, sum(realFee) as sumValue from ShareAgentOrder where isValid=1 AND orderKind > 0 AND agentName='"
                        + agent + "' AND DateDiff(dd,createdAt,getdate())=0",
                new XListener() {
                    @Override
                    public void onSuccess(JsonElement result) {
                        // The reply holds a results array; its first row carries the countNum and
                        // sumValue aliases.
                        answer.succeed(result.getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        answer.fail(code);
                    }
                });
        JsonObject row = answer.await();
        assertEquals(2, row.get("countNum").getAsInt());
        assertEquals(20.5, row.get("sumValue").getAsDouble(), 0.001);
    }

    @Test
    public void orderQueryAnswersUnpaidUntilThePaymentArrives() throws Exception {
        JSONObject sign = new JSONObject();
        sign.put("subject", "全部课本");
        sign.put("body", "解锁");
        sign.put("total_amount", "12");
        // ali_sign returns the outTradeNo under which the order is later queried.
        String outTradeNo = call("ali_sign", sign).value.get().get("outTradeNo").getAsString();

        JSONObject query = new JSONObject();
        query.put("out_trade_no", outTradeNo);
        // Before payment, the order exists but reports real_fee 0.
        assertEquals(0, call("order_query", query).value.get().get("real_fee").getAsDouble(), 0);
        Backend.markOrderPaid(outTradeNo);
        // After Backend marks it paid, real_fee equals the signed total_amount of 12.
        assertEquals(12, call("order_query", query).value.get().get("real_fee").getAsDouble(), 0);

        query.put("out_trade_no", "unknown");
        // An unknown trade number is rejected with code 101 instead of a zero fee.
        assertEquals(Integer.valueOf(101), call("order_query", query).code);
    }

    @Test
    public void userSignsUpLogsInUpdatesAndIsDeleted() {
        String name = "user" + System.nanoTime();
        // The flow starts with no signed-in user.
        assertNull(CmobUser.getCurrentUser(context, UserC.class));
        UserC user = new UserC();
        user.setUsername(name);
        user.setPassword("secret1");
        assertNull(signUp(user).code);
        String objectId = user.getObjectId();
        // Signing up the same user again fails with 202, and the objectId from the first sign-up
        // stays current.
        assertEquals(Integer.valueOf(202), signUp(user).code);
        // A successful sign-up makes the new user the current user.
        assertEquals(objectId, CmobUser.getCurrentUser(context, UserC.class).getObjectId());

        CmobUser.logOut(context);
        assertNull(CmobUser.getCurrentUser(context, UserC.class));
        // A wrong password gives 205, while the right one returns the same objectId.
        assertEquals(Integer.valueOf(205), login(name, "wrong").code);
        UserC loggedIn = (UserC) login(name, "secret1").value.get();
        assertEquals(objectId, loggedIn.getObjectId());

        UserC changes = new UserC();
        changes.setCurDeviceId("device-2");
        final Answer<Boolean> update = new Answer<Boolean>();
        // Only curDeviceId is set on changes, and the update targets the existing objectId; the
        // next login reads the new value back.
        changes.update(context, objectId, new UpdateListener() {
            @Override
            public void onSuccess() {
                update.succeed(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                update.fail(code);
            }
        });
        assertEquals(Boolean.TRUE, update.await());
        assertEquals("device-2", ((UserC) login(name, "secret1").value.get()).getCurDeviceId());

        // The wrong old password comes first: it must fail with 210 and leave the password
        // unchanged, so the second attempt, with secret1, succeeds.
        for (String oldPassword : new String[] { "wrong", "secret1" }) {
            final Answer<Boolean> change = new Answer<Boolean>();
            CmobUser.requestUpdatePwd(context, objectId, oldPassword, "secret2", new UpdateListener() {
                @Override
                public void onSuccess() {
                    change.succeed(true);
                }

                @Override
                public void onFailure(int code, String msg) {
                    change.fail(code);
                }
            });
            change.await();
            // A null code means the change succeeded.
            assertEquals("wrong".equals(oldPassword) ? Integer.valueOf(210) : null, change.code);
        }
        // The password is now secret2.
        assertEquals(objectId, ((UserC) login(name, "secret2").value.get()).getObjectId());

        final Answer<Boolean> delete = new Answer<Boolean>();
        loggedIn.delete(context, objectId, new DeleteListener() {
            @Override
            public void onSuccess() {
                delete.succeed(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                delete.fail(code);
            }
        });
        assertEquals(Boolean.TRUE, delete.await());
        // After deletion, logging in with valid credentials reports 101.
        assertEquals(Integer.valueOf(101), login(name, "secret2").code);
    }

    @Test
    public void smsCodeVerifiesOnlyWithTheCodeSent() throws Exception {
        // 139 followed by the first 8 digits of nanoTime gives an 11-digit number.
        String phone = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
        final Answer<JsonObject> sent = new Answer<JsonObject>();
        CmobQuery.requestSMSCode(context, phone, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                sent.succeed(result.getAsJsonObject());
            }

            @Override
            public void onFailure(int code, String msg) {
                sent.fail(code);
            }
        });
        // exp and token from the send reply must be handed back to verifySmsCode together with the
        // code.
        String exp = sent.await().get("exp").getAsString();
        String token = sent.value.get().get("token").getAsString();
        String code = Backend.lastSmsCode(phone);
        // The wrong code is chosen so that it can never equal the one sent.
        String wrong = code.equals("000000") ? "111111" : "000000";

        List<Answer<JsonObject>> answers = new ArrayList<Answer<JsonObject>>();
        // The wrong code is tried first and must fail with 207; the real code then returns the
        // user's phone number.
        for (String tried : new String[] { wrong, code }) {
            final Answer<JsonObject> answer = new Answer<JsonObject>();
            CmobQuery.verifySmsCode(context, phone, tried, exp, token, new XListener() {
                @Override
                public void onSuccess(JsonElement result) {
                    answer.succeed(result.getAsJsonObject());
                }

                @Override
                public void onFailure(int code, String msg) {
                    answer.fail(code);
                }
            });
            answer.await();
            answers.add(answer);
        }
        assertEquals(Integer.valueOf(207), answers.get(0).code);
        assertEquals(phone, answers.get(1).value.get().get("mobilePhoneNumber").getAsString());
    }
}
